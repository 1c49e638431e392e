/*
 * Stand-in for the outside hosts the app talks to: the DeepSeek API (DeepSeekApi and the page),
 * OfficialAccount.HOST, and WorkBuddyAccount.AUTH_BASE and CHAT_BASE. One HTTP server on
 * 127.0.0.1 with its state in memory; start() also routes every https URL of this JVM to it, so the
 * app's constants stay as they are. Sign-in and billing are not rebuilt: each answer is worked out
 * from what was sent and what the server issued before.
 */
package com.dorvevex.dschat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
    static final int DAILY_CREDIT = 50;
    private static StubServer running;

    private final HttpServer server;
    private final Set<String> apiKeys = ConcurrentHashMap.newKeySet();
    private final Set<String> officialTokens = ConcurrentHashMap.newKeySet();
    private volatile boolean refuseNextLogin;
    private final Map<String, Boolean> states = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Wallet> wallets = new ConcurrentHashMap<>();
    private final AtomicInteger users = new AtomicInteger();

    /** One WorkBuddy account's credit packages and check-in streak. */
    static final class Wallet {
        final List<JSONObject> packages = new ArrayList<>();
        LocalDate lastCheckin;
        int streak;
        int claimed;
    }

    private StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "{\"code\":500,\"msg\":" + JSONObject.quote(String.valueOf(e)) + "}");
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** Starts the server once for this class loader and points every https URL at it. */
    static synchronized StubServer start() throws IOException {
        if (running == null) running = new StubServer();
        System.setProperty("dschat.stub.port", String.valueOf(running.server.getAddress().getPort()));
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL url) throws IOException {
                    URLConnection connection = new URL("http", "127.0.0.1", Integer.getInteger("dschat.stub.port"), url.getFile()).openConnection();
                    connection.setRequestProperty("X-Stub-Host", url.getHost());
                    return connection;
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier sandbox of this JVM; it reads the port on every connection
        }
        return running;
    }

    void acceptApiKey(String key) { apiKeys.add(key); }
    void refuseNextLogin() { refuseNextLogin = true; }
    void revokeOfficial(String token) { officialTokens.remove(token); }

    /** Issues an official token, as a finished web sign-in leaves one in the page's storage. */
    String issueOfficialToken() {
        String token = UUID.randomUUID().toString().replace("-", "");
        officialTokens.add(token);
        return token;
    }

    /** The account's wallet, for a test that adds a package of its own. */
    Wallet wallet(String uid) { return wallets.computeIfAbsent(uid, id -> new Wallet()); }

    static JSONObject creditPackage(String name, int credits, long expiresAtMs, boolean monthly) throws Exception {
        return new JSONObject().put("PackageName", name).put("CapacitySize", credits).put("CapacityRemain", credits)
                .put("CapacityType", monthly ? 4 : 0)
                .put("ExpiredTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(expiresAtMs));
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String bearer = header(exchange, "Authorization").replaceFirst("^Bearer ", "");
        byte[] body = read(exchange.getRequestBody());
        switch (path) {
            case "/user/balance":
                if (!apiKeys.contains(bearer)) { send(exchange, 401, apiError()); return; }
                // The DeepSeek API lists a balance for each currency in balance_infos; here the
                // list is always empty.
                send(exchange, 200, new JSONObject().put("is_available", true).put("balance_infos", new JSONArray()));
                return;
            case "/chat/completions":
                if (!apiKeys.contains(bearer)) { send(exchange, 401, apiError()); return; }
                stream(exchange, body);
                return;
            case "/api/v0/users/login":
                officialLogin(exchange, body);
                return;
            case "/api/v0/users/current":
                if (!officialTokens.contains(bearer)) {
                    send(exchange, 401, new JSONObject().put("code", 40003).put("msg", "INVALID_TOKEN"));
                    return;
                }
                send(exchange, 200, new JSONObject().put("code", 0).put("data", new JSONObject().put("biz_code", 0)
                        .put("biz_data", new JSONObject().put("id", Integer.toHexString(bearer.hashCode())).put("email", "user@example.com"))));
                return;
            case "/v2/plugin/auth/state":
                String state = UUID.randomUUID().toString();
                states.put(state, false);
                String authUrl = "https://" + header(exchange, "X-Stub-Host") + "/v2/plugin/auth/signin?state=" + state;
                send(exchange, 200, ok(new JSONObject().put("state", state).put("authUrl", authUrl)));
                return;
            case "/v2/plugin/auth/signin":
                states.replace(param(query, "state"), true);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                send(exchange, 200, "<p>已登录，可以返回应用</p>");
                return;
            case "/v2/plugin/auth/token":
                String polled = param(query, "state");
                if (!Boolean.TRUE.equals(states.get(polled))) { send(exchange, 200, new JSONObject().put("code", 11217).put("msg", "waiting for sign-in")); return; }
                states.remove(polled);
                send(exchange, 200, ok(issueTokens("wb-" + users.incrementAndGet())));
                return;
            case "/v2/plugin/auth/token/refresh":
                String uid = refreshTokens.remove(header(exchange, "X-Refresh-Token"));
                if (uid == null) { send(exchange, 401, new JSONObject().put("code", 401).put("msg", "invalid refresh token")); return; }
                accessTokens.values().remove(uid);
                send(exchange, 200, ok(issueTokens(uid)));
                return;
            default:
        }
        String uid = accessTokens.get(bearer);
        if (uid == null) { send(exchange, 401, new JSONObject().put("code", 401).put("msg", "invalid access token")); return; }
        switch (path) {
            case "/v2/plugin/account":
                send(exchange, 200, ok(new JSONObject().put("uid", uid).put("nickname", "用户 " + uid).put("enterpriseId", "personal-" + uid)));
                return;
            case "/v2/chat/completions":
                stream(exchange, body);
                return;
            default:
                billing(exchange, path, wallet(uid));
        }
    }

    private JSONObject issueTokens(String uid) throws Exception {
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        accessTokens.put(access, uid);
        refreshTokens.put(refresh, uid);
        return new JSONObject().put("accessToken", access).put("refreshToken", refresh).put("expiresIn", 3600).put("domain", "www.workbuddy.cn");
    }

    /** Checks that the body came encrypted (a key header, whole AES blocks); it cannot read it. */
    private void officialLogin(HttpExchange exchange, byte[] body) throws Exception {
        if (header(exchange, "x-request-encryption-key").isEmpty() || body.length == 0 || body.length % 16 != 0) {
            send(exchange, 400, new JSONObject().put("code", 40000).put("msg", "request not encrypted"));
            return;
        }
        if (refuseNextLogin) {
            refuseNextLogin = false;
            send(exchange, 200, new JSONObject().put("code", 0).put("data", new JSONObject().put("biz_code", 2).put("biz_msg", "")));
            return;
        }
        JSONObject user = new JSONObject().put("token", issueOfficialToken());
        send(exchange, 200, new JSONObject().put("code", 0)
                .put("data", new JSONObject().put("biz_code", 0).put("biz_data", new JSONObject().put("user", user))));
    }

    private void billing(HttpExchange exchange, String path, Wallet wallet) throws Exception {
        synchronized (wallet) {
            LocalDate today = LocalDate.now();
            boolean checkedIn = today.equals(wallet.lastCheckin);
            int total = 0;
            for (JSONObject pkg : wallet.packages) total += pkg.getInt("CapacityRemain");
            switch (path) {
                case "/v2/billing/meter/get-user-resource":
                    send(exchange, 200, ok(new JSONObject().put("Response", new JSONObject()
                            .put("Data", new JSONObject().put("Accounts", new JSONArray(wallet.packages))))));
                    return;
                case "/billing/meter/get-user-resource-summary":
                    send(exchange, 200, ok(new JSONObject().put("TotalCredits", total)));
                    return;
                case "/v2/billing/meter/checkin-activity-status":
                    send(exchange, 200, ok(new JSONObject().put("active", true).put("today_checked_in", checkedIn)
                            .put("streak_days", wallet.streak).put("daily_credit", DAILY_CREDIT)
                            .put("today_credit", checkedIn ? DAILY_CREDIT : 0).put("total_credits", wallet.claimed)
                            .put("claim_button_text", checkedIn ? "今日已签到" : "签到领积分").put("end_time", "")));
                    return;
                case "/v2/billing/meter/daily-checkin":
                    if (checkedIn) { send(exchange, 200, new JSONObject().put("code", 40010).put("msg", "今日已签到")); return; }
                    wallet.streak = today.minusDays(1).equals(wallet.lastCheckin) ? wallet.streak + 1 : 1;
                    wallet.lastCheckin = today;
                    wallet.claimed += DAILY_CREDIT;
                    wallet.packages.add(creditPackage("每日签到 " + today, DAILY_CREDIT, System.currentTimeMillis() + 7L * 86_400_000, false));
                    send(exchange, 200, ok(new JSONObject().put("credit", DAILY_CREDIT).put("streak_days", wallet.streak)
                            .put("is_streak_day", wallet.streak > 1)));
                    return;
                default:
                    send(exchange, 404, new JSONObject().put("code", 404).put("msg", "no such path " + path));
            }
        }
    }

    /** Streams an OpenAI-style reply built from the last user message, a few characters a chunk. */
    private static void stream(HttpExchange exchange, byte[] body) throws Exception {
        // Unlike the DeepSeek API, this ignores model and the stream flag and always streams. It
        // echoes the last user message instead of generating text. Each chunk carries only
        // choices, without the id, created, model and finish_reason fields that real chunks have.
        JSONArray messages = new JSONObject(new String(body, StandardCharsets.UTF_8)).optJSONArray("messages");
        Object content = "";
        for (int i = 0; messages != null && i < messages.length(); i++) {
            if ("user".equals(messages.getJSONObject(i).optString("role"))) content = messages.getJSONObject(i).opt("content");
        }
        StringBuilder question = new StringBuilder();
        if (content instanceof JSONArray) {
            JSONArray parts = (JSONArray) content;
            for (int i = 0; i < parts.length(); i++) question.append(parts.getJSONObject(i).optString("text"));
        } else {
            question.append(content);
        }
        String reply = "你说：" + question;
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        OutputStream output = exchange.getResponseBody();
        try {
            for (int at = 0; at < reply.length(); at += 4) {
                JSONObject delta = new JSONObject().put("content", reply.substring(at, Math.min(reply.length(), at + 4)));
                JSONObject chunk = new JSONObject().put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("delta", delta)));
                output.write(("data: " + chunk + "\n\n").getBytes(StandardCharsets.UTF_8));
                output.flush();
                Thread.sleep(20);
            }
            output.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        } catch (IOException closedByClient) {
            // the app cancelled the stream
        }
    }

    private static JSONObject ok(JSONObject data) throws Exception { return new JSONObject().put("code", 0).put("data", data); }
    private static JSONObject apiError() throws Exception {
        return new JSONObject().put("error", new JSONObject().put("message", "Authentication Fails, Your api key is invalid").put("type", "authentication_error"));
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    private static String param(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) return java.net.URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    private static byte[] read(InputStream input) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        input.transferTo(buffer);
        return buffer.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        if (!exchange.getResponseHeaders().containsKey("Content-Type")) exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
