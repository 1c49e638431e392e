/*
 * Stores a chat-account bearer token encrypted at rest and uses it to forward a WebView page's GET
 * requests to one fixed host. It also runs a password login that encrypts its JSON body with a
 * fresh AES key, wraps that key with RSA-OAEP, posts it, and saves the returned token through
 * setToken. The token, its IV and a device id share one SharedPreferences file, and the token is
 * sealed with one Android Keystore AES-GCM key under the class lock. Results for the page's
 * requests go back through deliver, which moves to the main thread and calls a JavaScript callback
 * with the request id and a status/body envelope. A 401 or 403, or an invalidation marker in a
 * response, deletes the stored token.
 */
package com.dorvevex.dschat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * DeepSeek 官方账号登录：
 * 密码登录（RSA-OAEP/SHA-256 包裹 + AES-128-CBC 加密请求体）拿 user_token 保存
 * （Android Keystore 保护），前端只能请求 /api/v0/ 路径，由本地注入 Authorization。
 * 返回 401/403 或 INVALID_TOKEN 等失效标记时清除本地 token。
 */
public final class OfficialAccount {
    /**
     * Every request path is appended to this base, so a path must start with "/" to form a valid
     * URL.
     */
    static final String HOST = "https://chat.deepseek.com";
    /**
     * One private preferences file holds the token ciphertext, its IV and device_id.
     */
    private static final String PREFS = "official_account";
    private static final String PREF_DATA = "token_data";
    private static final String PREF_IV = "token_iv";
    /**
     * If this alias changes, key() makes a new key, the old ciphertext no longer decrypts, and
     * getToken returns null until the user logs in again.
     */
    private static final String KEY_ALIAS = "ds_official_token";
    private static final String UA = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36"
            + " (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36";

    // 用于 RSA-OAEP(SHA-256) 包裹本次请求体用的 AES-128 密钥（k16||iv16 拼接共 32 字节）。
    private static final String LOGIN_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0RLAhx1TOJhAQBHS1LHXlnkfOg86"
            + "O+uhsmKWNNkmugVrRqO6cl13SnjBs2otRYZGJd50xpBG4We2i6/oCJCwxA/49YZfIwaeDmTx"
            + "+WBIN7qrwhwP7vGCi6Osesmn/Ddgdye6mifYkRpRMonQjGY6VPaUMTw1jjOAIKph5YZn0bDV"
            + "mGLvs5eH6CoQYHM5/Z1Nfhj36VL28eZi3elJHoz/L6Tzi2wY1rCYqYHfepq3Ysy8y5Y5BeFJ"
            + "XN60RYLlbs+MRC+2kyJqcfApUnn1O/W2om9dhxc6Rc5dqas1YB4X4CWCttrKk/suhpIx9zpQ"
            + "Y9kqtotbe5zweYaKv0rCVeqx8wIDAQAB";

    // 加密登录请求附带的客户端标识头。
    private static final String CLIENT_VERSION = "2.8.0";
    private static final String CLIENT_BUNDLE_ID = "com.deepseek.chat";

    /**
     * At most three network calls run at once; further request or passwordLogin tasks wait in the
     * pool's queue.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(3);
    /**
     * Bound to the main looper because WebView.evaluateJavascript must be called on the UI thread;
     * deliver posts through it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private OfficialAccount() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns the AES key stored under KEY_ALIAS, or creates a 256-bit one on first use. The key
     * is not synchronized itself, but its only callers, setToken and getToken, hold the class
     * lock, so two threads cannot both generate a key.
     */
    private static SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        java.security.Key existing = keyStore.getKey(KEY_ALIAS, null);
        if (existing instanceof SecretKey) {
            return (SecretKey) existing;
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // GCM with no padding must match the "AES/GCM/NoPadding" transformation used in setToken
        // and getToken, or Cipher.init rejects the key. Keystore keys require randomized
        // encryption by default, which is why setToken lets the cipher choose the IV.
        generator.init(new KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return generator.generateKey();
    }

    /**
     * Trims the token first, so " abc " is stored as "abc". It returns false for null or blank
     * input and for any crypto or storage failure, and in those cases the previous stored value is
     * left untouched.
     */
    static synchronized boolean setToken(Context context, String token) {
        if (token == null) {
            return false;
        }
        String value = token.trim();
        if (value.isEmpty()) {
            return false;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so each call gets a fresh one from the provider; it is read back
            // with getIV and saved next to the ciphertext, which carries the GCM tag at its end.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Both strings are written in one commit so data and IV always change together. commit
            // writes synchronously and returns true only if the write succeeded.
            return prefs(context).edit()
                .putString(PREF_DATA, Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .putString(PREF_IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .commit();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns null when either preference is missing or when decryption throws, for example on bad
     * Base64, a changed key or altered ciphertext. A null result is the "not logged in" signal
     * used by request and hasToken.
     */
    static synchronized String getToken(Context context) {
        SharedPreferences storage = prefs(context);
        String data = storage.getString(PREF_DATA, null);
        String vector = storage.getString(PREF_IV, null);
        if (data == null || vector == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag length matches the Keystore GCM default used when the token was
            // encrypted.
            cipher.init(
                Cipher.DECRYPT_MODE,
                key(),
                new GCMParameterSpec(128, Base64.decode(vector, Base64.NO_WRAP))
            );
            byte[] plain = cipher.doFinal(Base64.decode(data, Base64.NO_WRAP));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return null;
        }
    }

    static synchronized void clear(Context context) {
        // Only the token entries are removed; device_id stays, so later logins reuse the same id.
        prefs(context).edit().remove(PREF_DATA).remove(PREF_IV).commit();
    }

    /**
     * Decrypts the token on every call; nothing is cached.
     */
    static boolean hasToken(Context context) {
        String token = getToken(context);
        return token != null && !token.isEmpty();
    }

    static void startLogin(android.app.Activity activity) {
        activity.startActivity(new Intent(activity, LoginActivity.class));
    }

    /** 前端只能请求 /api/v0/ 路径；Authorization 由本地自动附加。
     *  token 过期/失效（401/403、INVALID_TOKEN 等）：自动清本地 token。 */
    static void request(final WebView view, final String id, final String path) {
        final Context context = view.getContext();
        // The prefix check runs on the calling thread. A rejected path is answered through deliver
        // with status -1 instead of an exception, so the page always gets a reply for its id.
        if (path == null || !path.startsWith("/api/v0/")) {
            deliver(view, id, error("\u53ea\u5141\u8bb8 /api/v0/ \u4e0b\u7684\u8def\u5f84"), -1);
            return;
        }
        // The token is read before switching threads, so a missing token is reported without using
        // a pool thread.
        final String token = getToken(context);
        if (token == null || token.isEmpty()) {
            deliver(view, id, error("\u672a\u767b\u5f55\u5b98\u65b9\u8d26\u53f7"), -1);
            return;
        }
        IO.execute(() -> {
            // 诊断用埋点（logcat DSOFFICIAL）
            long t0 = System.currentTimeMillis();
            // Remains -1 if the failure comes before a response code. If the code is already
            // known, for example 200 followed by a read timeout, the error body is delivered with
            // that status.
            int status = -1;
            String body;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(HOST + path);
                connection = (HttpURLConnection) url.openConnection();
                status = open(connection, token);
                // Success codes read the normal stream and all others read the error stream. The
                // error stream can be null, in which case the body becomes empty.
                InputStream stream = status >= 200 && status < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
                body = stream == null ? "" : readAll(stream);
                // The log records only the path, status, elapsed time and body length, not the
                // token or the body text.
                android.util.Log.d("DSOFFICIAL", "REQ " + path + " status=" + status
                        + " took=" + (System.currentTimeMillis() - t0) + "ms len=" + body.length());
                // The token is cleared before delivery, so when the page receives the 401 or
                // marker body, hasToken already reports false. The body itself is still delivered
                // unchanged.
                if (status == 401 || status == 403 || isInvalidToken(body)) {
                    // 401/403 或 body code 40001/40003（Authorization Failed/INVALID_TOKEN）：token 失效，清除本地 token。
                    clear(context);
                }
            } catch (Exception ex) {
                deliver(view, id, error(ex.getClass().getSimpleName() + ": " + ex.getMessage()), status);
                return;
            } finally {
                // Runs on both the success and exception paths, including the early return in the
                // catch block.
                if (connection != null) connection.disconnect();
            }
            deliver(view, id, body, status);
        });
    }

    /**
     * Looks only at the body's own top-level code and msg, so a marker inside the content (chat
     * history text, for example) doesn't count. A body that is not a JSON object is no marker.
     */
    private static boolean isInvalidToken(String body) {
        JSONObject json;
        try { json = new JSONObject(body); } catch (Exception e) { return false; }
        // optInt gives 0 when code is missing or not numeric, and optString gives "" when msg is
        // missing, so {"code":40003} counts as a marker and {"code":0,"msg":"ok"} does not.
        int code = json.optInt("code");
        String msg = json.optString("msg");
        return msg.contains("INVALID_TOKEN") || code == 40003 || code == 40001
            || msg.contains("Authorization Failed");
    }

    /**
     * Sets up the authenticated GET shared by request and syncGet, with a 15 s connect and 30 s
     * read timeout. getResponseCode sends the request and blocks until the status line arrives.
     */
    private static int open(HttpURLConnection connection, String token) throws Exception {
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Accept", "*/*");
        connection.setRequestProperty("User-Agent", UA);
        connection.setRequestProperty("x-client-platform", "web");
        connection.setRequestProperty("x-client-locale", "zh_CN");
        connection.setRequestProperty("Connection", "close");
        return connection.getResponseCode();
    }

    /** 带 token GET HOST+path，返回 "status body"。 */
    static String syncGet(String path, String token) throws Exception {
        // Blocks the calling thread and, unlike request, never clears the token on 401 or 403.
        // Callers split the result at the first space to recover the status.
        URL url = new URL(HOST + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            int status = open(connection, token);
            InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            String body = stream == null ? "" : readAll(stream);
            return status + " " + body;
        } finally {
            connection.disconnect();
        }
    }

    /** 生成/复用一个稳定 device_id，先 commit 落盘再返回。 */
    private static synchronized String deviceId(Context context) {
        // synchronized so that two concurrent logins on a fresh install end up with the same id. A
        // saved value of 8 or more characters is reused; otherwise 16 lowercase hex characters are
        // generated.
        SharedPreferences prefs = prefs(context);
        String saved = prefs.getString("device_id", null);
        if (saved != null && saved.length() >= 8) {
            return saved;
        }
        StringBuilder sb = new StringBuilder();
        java.util.Random random = new java.util.Random();
        String hex = "0123456789abcdef";
        for (int i = 0; i < 16; i++) {
            sb.append(hex.charAt(random.nextInt(hex.length())));
        }
        String generated = sb.toString();
        // Committed before returning, so the id sent in this login is the one later calls will
        // read back.
        prefs.edit().putString("device_id", generated).commit();
        return generated;
    }

    /**
     * A plain JSON POST that adds a bearer header only when one is given. It returns "status body"
     * in the same form as syncGet and postEncrypted.
     */
    private static String post(String path, String body, String bearer) throws Exception {
        URL url = new URL(HOST + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "*/*");
        connection.setRequestProperty("User-Agent", UA);
        connection.setRequestProperty("x-client-platform", "web");
        if (bearer != null) {
            connection.setRequestProperty("Authorization", "Bearer " + bearer);
        }
        try {
            // The body has to be fully written and closed before getResponseCode, which is what
            // sends the request and reads the reply.
            OutputStream output = connection.getOutputStream();
            output.write(body.getBytes(StandardCharsets.UTF_8));
            output.flush();
            output.close();
            int status = connection.getResponseCode();
            InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            String result = stream == null ? "" : readAll(stream);
            return status + " " + result;
        } finally {
            connection.disconnect();
        }
    }

    private static String wrapEncryptionKey(byte[] aesKeyAndIv) throws Exception {
        // Decodes the Base64 X.509 SubjectPublicKeyInfo on each call. The 32-byte input is far
        // below the size limit for OAEP with SHA-256 on an RSA key.
        PublicKey publicKey = KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(Base64.decode(LOGIN_PUBLIC_KEY, Base64.NO_WRAP)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        // The explicit spec sets SHA-256 for both the OAEP digest and MGF1. Android's plain
        // "OAEPPadding" defaults to SHA-1, so without it the receiver could not unwrap the key.
        cipher.init(Cipher.ENCRYPT_MODE, publicKey, new OAEPParameterSpec(
            "SHA-256",
            "MGF1",
            MGF1ParameterSpec.SHA256,
            PSource.PSpecified.DEFAULT
        ));
        return Base64.encodeToString(cipher.doFinal(aesKeyAndIv), Base64.NO_WRAP);
    }

    /** 加密请求体后 POST：AES-128-CBC(PKCS5Padding) 加密 body，
     *  RSA-OAEP(SHA-256) 包裹 k16||iv16 后放在 x-request-encryption-key 头中。 */
    private static String postEncrypted(String path, String plainBody) throws Exception {
        // A new AES key and IV come from SecureRandom on every call; nothing is reused between
        // logins.
        byte[] content = plainBody.getBytes(StandardCharsets.UTF_8);
        byte[] contentKey = new byte[16];
        byte[] contentIv = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(contentKey);
        random.nextBytes(contentIv);

        // Layout is bytes 0–15 key and 16–31 IV. The receiver must split the unwrapped block in
        // this order.
        byte[] contentKeyAndIv = new byte[32];
        System.arraycopy(contentKey, 0, contentKeyAndIv, 0, 16);
        System.arraycopy(contentIv, 0, contentKeyAndIv, 16, 16);
        String wrappedKey = wrapEncryptionKey(contentKeyAndIv);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(contentKey, "AES"), new IvParameterSpec(contentIv));
        // PKCS5 padding always adds 1 to 16 bytes: a 100-byte body becomes 112 bytes, and a
        // 96-byte body also becomes 112 because a full padding block is appended.
        byte[] encrypted = cipher.doFinal(content);

        URL url = new URL(HOST + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "*/*");
        connection.setRequestProperty("User-Agent", UA);
        // These headers differ from open and post: platform "android" plus version and bundle-id
        // headers. The body is raw ciphertext even though Content-Type says JSON.
        connection.setRequestProperty("x-client-platform", "android");
        connection.setRequestProperty("x-client-version", CLIENT_VERSION);
        connection.setRequestProperty("x-client-bundle-id", CLIENT_BUNDLE_ID);
        // The wrapped key is the only way the receiver gets the AES key and IV for this body.
        connection.setRequestProperty("x-request-encryption-key", wrappedKey);

        try {
            OutputStream output = connection.getOutputStream();
            output.write(encrypted);
            output.flush();
            output.close();

            int status = connection.getResponseCode();
            InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            String result = stream == null ? "" : readAll(stream);
            return status + " " + result;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Parses one JSON value from the tokener and walks it, appending candidate tokens to found.
     * Malformed input is swallowed and leaves found as it was.
     */
    static void collectTokens(JSONTokener tokener, List<String> found, int depth) {
        if (depth > 8) {
            return;
        }
        try {
            Object root = tokener.nextValue();
            collectTokens(root, found, depth);
        } catch (Exception ex) {
            // ignore malformed sources
        }
    }

    /**
     * Objects are scanned key by key. String values under the listed keys, compared
     * case-insensitively, are added when they are at least 20 characters after trimming and
     * contain no space; every other value is walked at depth + 1.
     */
    private static void collectTokens(Object node, List<String> found, int depth) {
        if (depth > 8 || node == null) {
            return;
        }
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            java.util.Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = object.opt(key);
                String lower = key.toLowerCase();
                // A listed key with a non-string value is walked, so {"token":{"value":"<20+
                // chars>"}} still yields the inner string. A listed key with a short string is
                // dropped and not walked.
                if (value instanceof String
                    && (lower.equals("token") || lower.equals("value")
                    || lower.equals("access_token") || lower.equals("user_token")
                    || lower.equals("auth_token") || lower.equals("usertoken"))) {
                    String token = ((String) value).trim();
                    if (token.length() >= 20 && token.indexOf(' ') < 0) {
                        // No de-duplication: the same token found under two keys is added twice.
                        found.add(token);
                    }
                } else {
                    collectTokens(value, found, depth + 1);
                }
            }
            return;
        }
        if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            // Array elements also count one level deeper, so anything nested more than 8 levels
            // below the root is skipped.
            for (int i = 0; i < array.length(); i++) {
                collectTokens(array.opt(i), found, depth + 1);
            }
        }
    }

    /** 用官方账号密码登录：成功则直接把 token 加密入库，回调 {"ok":true}；
     *  失败时回调 {code,data:{biz_code,biz_msg}}。 */
    static void passwordLogin(final WebView view, final String id, final String account, final String password) {
        final Context context = view.getContext();
        IO.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                String userName = account == null ? "" : account.trim();
                // An account containing '@' is sent as email; anything else, including an empty
                // string from a null account, is sent as a mobile number with the fixed area code.
                if (userName.indexOf('@') >= 0) {
                    body.put("email", userName);
                } else {
                    body.put("mobile", userName);
                    body.put("area_code", "+86");
                }
                body.put("password", password == null ? "" : password);
                body.put("device_id", deviceId(context));
                body.put("os", "android");

                // The request runs synchronously on this pool thread. The reply has the form
                // "status body", which the next lines split at the first space.
                String response = postEncrypted("/api/v0/users/login", body.toString());
                int firstSpace = response.indexOf(' ');
                int status = firstSpace > 0 ? Integer.parseInt(response.substring(0, firstSpace)) : -1;
                String json = firstSpace > 0 ? response.substring(firstSpace + 1) : response;
                JSONObject root = null;
                JSONObject data = null;
                // A body that is not a JSON object leaves root and data null, so bizCode becomes
                // -1 and no token is found.
                try {
                    root = new JSONObject(json);
                    data = root.optJSONObject("data");
                } catch (Exception ignored) {
                }
                int bizCode = data == null ? -1 : data.optInt("biz_code", -1);
                JSONObject bizData = data == null ? null : data.optJSONObject("biz_data");
                JSONObject user = bizData == null ? null : bizData.optJSONObject("user");
                String token = user == null ? null : user.optString("token", "");
                // Success requires biz_code 0 and a non-empty data.biz_data.user.token. Only then
                // is the token stored and the page sent {"ok":true}.
                if (bizCode == 0 && token != null && !token.isEmpty()) {
                    setToken(context, token);
                    deliver(view, id, "{\"ok\":true}", 200);
                    return;
                }
                // A business failure is rebuilt as {code, data:{biz_code, biz_msg}} and delivered
                // as status 200 whatever the HTTP status was. root cannot be null here because
                // data came from it.
                if (data != null) {
                    String msg = data.optString("biz_msg", "");
                    if (bizCode == 2 && msg.isEmpty()) {
                        msg = "PASSWORD_OR_USER_NAME_IS_WRONG";
                    }
                    JSONObject resultBody = new JSONObject();
                    resultBody.put("code", root.optInt("code", 0));
                    resultBody.put("data", new JSONObject().put("biz_code", bizCode).put("biz_msg", msg));
                    deliver(view, id, resultBody.toString(), 200);
                    return;
                }
                // With no data object, the raw body is passed through with the HTTP status.
                deliver(view, id, json, status < 0 ? 200 : status);
            } catch (Exception ex) {
                // Any failure in building, encrypting, posting or parsing is reported as an error
                // JSON with status -1.
                deliver(view, id, error(ex.getClass().getSimpleName() + ": " + ex.getMessage()), -1);
            }
        });
    }

    private static void deliver(WebView view, String id, String body, int status) {
        // Always posts to the main thread, so callers on pool threads can use it directly.
        MAIN.post(() -> {
            String envelope;
            try {
                // The body is stored as a JSON string, not as nested JSON, so the page must parse
                // envelope.body itself.
                envelope = new JSONObject().put("status", status).put("body", body).toString();
            } catch (Exception ex) {
                envelope = "{\"status\":" + status + ",\"body\":\"\"}";
            }
            // JSONObject.quote turns the id and envelope into JavaScript string literals, so
            // quotes or newlines in a response body cannot break the script. The window guard
            // makes the call a no-op when the page has not defined the callback.
            view.evaluateJavascript(
                "window.__officialBridgeDeliver && window.__officialBridgeDeliver("
                    + JSONObject.quote(id) + "," + JSONObject.quote(envelope) + ")",
                null
            );
        });
    }

    /**
     * Produces {"error": message}; if building it throws, an empty error string is returned
     * instead.
     */
    private static String error(String message) {
        try {
            return new JSONObject().put("error", message).toString();
        } catch (Exception ex) {
            return "{\"error\":\"\"}";
        }
    }

    /**
     * Reads in 8 KiB chunks until end of stream and closes the stream even when a read throws. It
     * decodes UTF-8 once at the end, so a multibyte character split across two chunks still
     * decodes correctly.
     */
    private static String readAll(InputStream stream) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[8192];
        int length;
        try {
            while ((length = stream.read(data)) != -1) {
                buffer.write(data, 0, length);
            }
        } finally {
            stream.close();
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
