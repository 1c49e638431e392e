/*
 * Keeps one signed-in account for a remote chat and billing service and connects it to a WebView
 * page. The login flow (oauthStart, oauthPoll, then saveOAuth) stores the tokens as one JSON
 * object, encrypted with an Android Keystore AES-GCM key. Every later call reads that object
 * through account(), passes it through ensureFresh() to renew the access token when it is close to
 * expiry, and then makes HTTP requests on a background pool. Results reach the page as JSON events
 * sent through deliver() and keyed by the caller's bridgeId. A running chat stream can be stopped
 * with cancel(), which shares the CONNECTIONS map and the CANCELLED set with the worker thread.
 */
package com.dorvevex.dschat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native account bridge for WorkBuddy/CodeBuddy OAuth, chat and billing.
 *
 * The refresh/access tokens are kept encrypted in SharedPreferences and are
 * never handed to the WebView.
 */
public final class WorkBuddyAccount {
  /**
   * Name of the SharedPreferences file. It holds the encrypted account blob, its GCM IV, and the
   * plain auto-checkin settings.
   */
  private static final String PREFS = "workbuddy_account";
  private static final String PREF_DATA = "account_data";
  /**
   * Alias of the Keystore AES key that encrypts the account blob. If the key is deleted, the
   * stored blob can no longer be decrypted, and account() then returns null.
   */
  private static final String KEY_ALIAS = "ds_workbuddy_token";

  // 两个独立线程池：聊天流可能长时间占用，计费查询用独立池避免被挤住。
  private static final ExecutorService IO = Executors.newFixedThreadPool(2);
  private static final ExecutorService BILLING_IO = Executors.newFixedThreadPool(2);
  /**
   * Maps a bridgeId to its open chat connection, so cancel() on another thread can disconnect a
   * stream that is blocked in a read.
   */
  private static final Map<String, HttpURLConnection> CONNECTIONS = new ConcurrentHashMap<>();
  /**
   * Holds the bridgeIds that cancel() has marked. The chat worker checks this set before opening a
   * connection, after opening one, and on every streamed line.
   */
  private static final Set<String> CANCELLED = ConcurrentHashMap.newKeySet();
  /**
   * Serializes token refreshes, so that concurrent callers with an expiring token send only one
   * refresh request to the server.
   */
  private static final Object REFRESH_LOCK = new Object();

  static final String AUTH_BASE = "https://www.codebuddy.cn";
  static final String CHAT_BASE = "https://copilot.tencent.com";
  private static final String API_PREFIX = "/v2/plugin";
  private static final String APP_VERSION = "5.8.3";
  private static final String CLIENT_UA = "CLI/2.63.2 CodeBuddy/2.63.2";
  private static final String ACCEPT = "application/json, text/plain, */*";

  private WorkBuddyAccount() {}

  static void startLogin(Activity activity) {
    activity.startActivity(new Intent(activity, WorkBuddyLoginActivity.class));
  }

  /**
   * Asks the auth service for a new login state and returns its data object, which the login
   * screen then polls with oauthPoll. A reply without data is treated as a failure.
   */
  static JSONObject oauthStart() throws Exception {
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/json");
    headers.put("Accept", "application/json");
    JSONObject response = requestJson(AUTH_BASE + API_PREFIX + "/auth/state?platform=workbuddy", "POST", headers, "{}");
    JSONObject data = response.optJSONObject("data");
    if (data == null) throw new Exception("登录服务没有返回 data");
    return data;
  }

  /**
   * Polls once for the outcome of a login state. It returns null while the login is pending and
   * returns the token data once an access token appears under any of the three accepted key
   * spellings.
   */
  static JSONObject oauthPoll(String state) throws Exception {
    Map<String, String> headers = new HashMap<>();
    headers.put("Accept", "application/json");
    String url = AUTH_BASE + API_PREFIX + "/auth/token?state=" + urlEncode(state);
    JSONObject response = requestJson(url, "GET", headers, null);
    // requestJson already throws on a non-2xx HTTP status, so the keep-waiting result below
    // applies only to replies that succeeded at the HTTP level. A missing code defaults to -1 and
    // also counts as waiting.
    int code = response.optInt("code", -1);
    // Any code other than 0/200 means "keep waiting".
    if (code != 0 && code != 200) return null;
    JSONObject data = response.optJSONObject("data");
    if (data == null) return null;
    return firstString(data, "accessToken", "access_token", "AccessToken").isEmpty() ? null : data;
  }

  /**
   * Returns an empty object instead of null, so callers can read fields with opt methods without
   * checking for null first.
   */
  static JSONObject oauthProfile(String accessToken, String ignoredDomain) {
    // Identity fields come from the account endpoint rather than the token response.
    JSONObject data = fetchAccountProfile(accessToken);
    return data == null ? new JSONObject() : data;
  }

  /**
   * Tries the account endpoint first. If that request throws or returns no data object, it tries
   * the login/account endpoint. It returns null only when neither gives data.
   */
  static JSONObject fetchAccountProfile(String accessToken) {
    Map<String, String> headers = new HashMap<>();
    headers.put("Authorization", "Bearer " + accessToken);
    headers.put("Accept", "application/json");
    try {
      JSONObject data = requestJson(AUTH_BASE + API_PREFIX + "/account", "GET", headers, null)
        .optJSONObject("data");
      if (data != null) return data;
    } catch (Exception ignored) {
      // Fall through to the login/account endpoint.
    }
    try {
      return requestJson(AUTH_BASE + API_PREFIX + "/login/account", "GET", headers, null)
        .optJSONObject("data");
    } catch (Exception ignored) {
    }
    return null;
  }

  /**
   * Runs on the IO pool and fills in the stored identity fields from the account endpoint. It may
   * refresh the token first, which persists the new token before the profile is fetched.
   */
  static void refreshProfile(Context context) {
    IO.execute(() -> {
      try {
        JSONObject stored = account(context);
        if (stored == null) return;
        stored = ensureFresh(context, stored);
        String token = firstString(stored, "accessToken");
        JSONObject profile = fetchAccountProfile(token);
        if (profile == null) return;

        // Re-read after the network round-trip so a token refresh or logout in
        // the meantime cannot be overwritten by this background task.
        JSONObject current = account(context);
        if (current == null || !firstString(current, "accessToken").equals(token)) return;
        // Each identity field accepts several key spellings. A field the profile leaves blank does
        // not overwrite the value already saved below.
        String uid = firstString(profile, "uid", "Uid", "userId", "UserID");
        String nickname = firstString(profile, "nickname", "NickName", "ScreenName");
        String uin = firstString(profile, "uin", "Uin");
        String type = firstString(profile, "type", "Type");
        String enterpriseId = firstString(profile, "enterpriseId", "EnterpriseId");
        if (!uid.isEmpty()) current.put("uid", uid);
        if (!nickname.isEmpty()) current.put("nickname", nickname);
        if (!uin.isEmpty()) current.put("uin", uin);
        if (!type.isEmpty()) current.put("type", type);
        if (!enterpriseId.isEmpty()) current.put("enterpriseId", enterpriseId);
        setAccountJson(context, current.toString());
      } catch (Exception ignored) {
        // Profile enrichment must not break the already persisted login.
      }
    });
  }

  /**
   * Builds a new account record from the token reply and the profile reply, replacing any previous
   * record in full. The domain comes from the token reply, then from the profile, then from a
   * fixed default.
   */
  static void saveOAuth(Context context, JSONObject accessData, JSONObject accountData) throws Exception {
    JSONObject merged = new JSONObject();
    merged.put("accessToken", firstString(accessData, "accessToken", "access_token", "AccessToken"));
    merged.put("refreshToken", firstString(accessData, "refreshToken", "refresh_token", "RefreshToken"));
    // The expiry is stored as absolute epoch milliseconds, so later freshness checks need only
    // compare it with the current time.
    merged.put("expiresAtMs", expiryOf(accessData));
    String domain = firstString(accessData, "domain", "Domain");
    if (domain.isEmpty()) domain = firstString(accountData, "domain", "Domain");
    merged.put("domain", domain.isEmpty() ? "www.workbuddy.cn" : domain);

    String uid = firstString(accountData, "uid", "Uid", "userId", "UserID");
    String nick = firstString(accountData, "nickname", "NickName", "ScreenName");
    merged.put("uid", uid);
    merged.put("nickname", nick);
    setAccountJson(context, merged.toString());
  }

  /**
   * Checks only that an access token is stored. An expired token still counts, because renewal
   * happens later in ensureFresh.
   */
  static boolean hasToken(Context context) {
    JSONObject data = account(context);
    return data != null && !firstString(data, "accessToken").isEmpty();
  }

  /**
   * Removes only the encrypted blob. account() requires both the blob and the IV, so it returns
   * null from then on.
   */
  static void clear(Context context) {
    prefs(context).edit().remove(PREF_DATA).commit();
  }

  /**
   * Builds the account view for the page from four fields only, so neither token ever leaves this
   * class. Any failure, or having no account, gives an empty string.
   */
  static String accountJson(Context context) {
    JSONObject data = account(context);
    if (data == null) return "";
    try {
      JSONObject safe = new JSONObject();
      safe.put("nickname", firstString(data, "nickname"));
      safe.put("uid", firstString(data, "uid"));
      safe.put("domain", firstString(data, "domain"));
      safe.put("expiresAt", data.optLong("expiresAtMs", 0));
      return safe.toString();
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Streams one chat completion to the page, with events tagged by bridgeId: zero or more chunk
   * events, then done, or else a single error. It runs on the IO pool, so one long stream holds
   * one of its two threads.
   */
  static void chat(WebView view, String bridgeId, String body) {
    Context context = view.getContext();
    IO.execute(() -> {
      HttpURLConnection connection = null;
      try {
        // cancel() 可能在排队期间就触发了，先查取消标记
        if (CANCELLED.remove(bridgeId)) return;

        JSONObject stored = account(context);
        if (stored == null) {
          deliverError(view, bridgeId, 401, "还没有登录 WorkBuddy");
          return;
        }
        // Can block on REFRESH_LOCK and a network refresh. If the refresh fails, the catch below
        // reports the failure as an error event.
        stored = ensureFresh(context, stored);
        connection = openChat(stored, body);
        // Registered only after the request body has been written. A cancel() that runs before
        // this line finds no connection to disconnect, which is why the next line checks the flag.
        CONNECTIONS.put(bridgeId, connection);
        if (CANCELLED.contains(bridgeId)) return; // openChat 期间 cancel 过
        int code = connection.getResponseCode();
        if (code != 200) {
          deliverError(view, bridgeId, code, clip(readAll(connection.getErrorStream()), 500));
          return;
        }
        // 这里只做 data:/[DONE] 过滤。
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
          String line;
          // The loop also ends when the id is cancelled. If it ends that way without an exception,
          // the done event below is still delivered.
          while ((line = reader.readLine()) != null && !CANCELLED.contains(bridgeId)) {
            if (line.isEmpty()) continue;
            if (!line.startsWith("data:")) continue;
            // Strips the five-character data: prefix. For example, the line "data: {\"a\":1}"
            // becomes {"a":1}, which is forwarded as raw text without being parsed.
            String data = line.substring(5).trim();
            if (data.isEmpty()) continue;
            if ("[DONE]".equals(data)) break;
            JSONObject event = new JSONObject();
            event.put("type", "chunk");
            event.put("data", data);
            deliver(view, bridgeId, event);
          }
        }
        JSONObject done = new JSONObject();
        done.put("type", "done");
        done.put("status", 200);
        deliver(view, bridgeId, done);
      } catch (Exception e) {
        // A cancel() disconnect makes the blocked read throw. Removing the flag here tells that
        // case apart, so a cancelled stream gets no error event.
        if (!CANCELLED.remove(bridgeId)) {
          deliverError(view, bridgeId, 0, "WorkBuddy 请求失败：" + e.getMessage());
        }
      } finally {
        // Clears the flag and the map entry on every exit path, so a later request cannot be
        // stopped by a mark left over from this one.
        CANCELLED.remove(bridgeId);
        CONNECTIONS.remove(bridgeId);
        if (connection != null) connection.disconnect();
      }
    });
  }

  /**
   * May run before, during or after the worker. The flag covers the queued and connecting stages,
   * and the disconnect interrupts a stream already running.
   */
  static void cancel(String bridgeId) {
    // 记下取消标记，并断开已建立的连接
    CANCELLED.add(bridgeId);
    HttpURLConnection connection = CONNECTIONS.remove(bridgeId);
    if (connection != null) connection.disconnect();
  }

  /**
   * 拉取积分面板数据：
   * 1. 套餐明细（/v2/billing/meter/get-user-resource）。
   * 2. 总积分（/billing/meter/get-user-resource-summary）；失败则用套餐求和。
   * 3. 每日签到状态（/v2/billing/meter/checkin-activity-status）。
   */
  static void billing(WebView view, String bridgeId) {
    Context context = view.getContext();
    // Uses the separate billing pool, so long chat streams filling IO cannot hold up this panel.
    BILLING_IO.execute(() -> {
      try {
        JSONObject stored = account(context);
        if (stored == null) {
          deliverError(view, bridgeId, 401, "还没有登录 WorkBuddy");
          return;
        }
        stored = ensureFresh(context, stored);
        JSONObject data = new JSONObject();
        // Keeps the message of the first failing sub-request. The panel still gets a result when
        // only one of credits and checkin fails.
        String warning = null;
        try {
          data.put("credits", fetchCredits(stored));
        } catch (Exception e) {
          warning = String.valueOf(e.getMessage());
        }
        try {
          data.put("checkin", fetchCheckinStatus(stored));
        } catch (Exception e) {
          if (warning == null) warning = String.valueOf(e.getMessage());
        }
        // An error event is sent only when both parts failed. Its message is the credits failure
        // if there was one, otherwise the checkin failure.
        if (!data.has("credits") && !data.has("checkin")) {
          deliverError(view, bridgeId, 0, "读取 WorkBuddy 积分失败：" + warning);
          return;
        }
        if (warning != null) data.put("warning", warning);
        JSONObject event = new JSONObject();
        event.put("type", "billing");
        event.put("data", data);
        deliver(view, bridgeId, event);
      } catch (Exception e) {
        deliverError(view, bridgeId, 0, "读取 WorkBuddy 积分失败：" + e.getMessage());
      }
    });
  }

  /**
   * 领取今日签到积分。随后重新拉一次积分和签到状态，页面就能立刻看到余额变化。
   */
  static void claimCheckin(WebView view, String bridgeId) {
    // Claims the daily checkin on the billing pool. The outcome of the claim decides between error
    // and success; the two reads that follow only add to a success.
    Context context = view.getContext();
    BILLING_IO.execute(() -> {
      JSONObject stored, claim;
      try {
        stored = account(context);
        if (stored == null) {
          deliverError(view, bridgeId, 401, "还没有登录 WorkBuddy");
          return;
        }
        stored = ensureFresh(context, stored);
        // A failure here, including a failed token refresh, is the only case reported as a failed
        // checkin.
        claim = claimDailyCheckin(stored);
      } catch (Exception e) {
        deliverError(view, bridgeId, 0, "签到失败：" + e.getMessage());
        return;
      }
      // 领奖是否成功已经落定，后续两次刷新是纯锦上添花：任何一个失败都得
      // 原样交付 claim，绝不能再谎报领取失败。
      try {
        JSONObject data = new JSONObject();
        data.put("claim", claim);
        try {
          data.put("credits", fetchCredits(stored));
        } catch (Exception ignored) {
        }
        try {
          data.put("checkin", fetchCheckinStatus(stored));
        } catch (Exception ignored) {
        }
        JSONObject event = new JSONObject();
        event.put("type", "checkin");
        event.put("data", data);
        deliver(view, bridgeId, event);
      } catch (Exception e) {
        // Fallback delivery with the claim alone, used if building the full event threw.
        try {
          JSONObject data = new JSONObject();
          data.put("claim", claim);
          JSONObject event = new JSONObject();
          event.put("type", "checkin");
          event.put("data", data);
          deliver(view, bridgeId, event);
        } catch (Exception ignored) {
        }
      }
    });
  }

  /** 计费域请求头：Authorization + 身份头 + 产品标识。 */
  private static Map<String, String> billingHeaders(JSONObject stored) {
    // Identity values come from the stored account. enterpriseId is present only after
    // refreshProfile has saved it.
    Map<String, String> headers = new HashMap<>();
    String uid = firstString(stored, "uid");
    String domain = firstString(stored, "domain");
    String enterpriseId = firstString(stored, "enterpriseId");
    headers.put("Authorization", "Bearer " + firstString(stored, "accessToken"));
    headers.put("Accept", "application/json");
    headers.put("Content-Type", "application/json");
    headers.put("User-Agent", "WorkBuddy/" + APP_VERSION);
    headers.put("X-Requested-With", "XMLHttpRequest");
    headers.put("X-CodeBuddy-Request", "1");
    headers.put("Accept-Language", "zh-CN");
    headers.put("Origin", AUTH_BASE);
    headers.put("Referer", AUTH_BASE + "/");
    headers.put("X-Product", "WorkBuddy");
    headers.put("X-IDE-Name", "WorkBuddy");
    headers.put("X-IDE-Type", "WorkBuddy");
    headers.put("X-IDE-Version", APP_VERSION);
    // 没值的身份头改用对应的 X-No-* 标记。
    if (uid.isEmpty()) headers.put("X-No-User-Id", "1");
    else headers.put("X-User-Id", uid);
    if (domain.isEmpty()) headers.put("X-No-Department-Info", "1");
    else headers.put("X-Domain", domain);
    if (enterpriseId.isEmpty()) headers.put("X-No-Enterprise-Id", "1");
    else headers.put("X-Enterprise-Id", enterpriseId);
    return headers;
  }

  /** 计费 POST：统一的 url 拼装 / JSON 解包 / code!=0 报错。 */
  private static JSONObject postBilling(JSONObject stored, String path, String bodyJson) throws Exception {
    // All billing calls go to AUTH_BASE as POST requests. A null body is sent as an empty JSON
    // object.
    JSONObject response = requestJson(AUTH_BASE + path, "POST", billingHeaders(stored),
      bodyJson == null ? "{}" : bodyJson);
    // The business code must be exactly 0. A missing code becomes -1 and throws, using the server
    // msg as the message when one is present.
    if (response.optInt("code", -1) != 0) {
      throw new Exception(response.optString("msg", "WorkBuddy 返回错误"));
    }
    JSONObject data = response.optJSONObject("data");
    return data != null ? data : new JSONObject();
  }

  private static JSONObject fetchCredits(JSONObject stored) throws Exception {
    // These dates are formatted in the device's default time zone, because no zone is set on the
    // format.
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    Date now = new Date();
    Date rangeEnd = new Date(now.getTime() + 3185136000L);
    JSONArray statuses = new JSONArray();
    statuses.put(0);
    statuses.put(3);
    JSONObject body = new JSONObject();
    body.put("PageNumber", 1);
    body.put("PageSize", 100);
    body.put("ProductCode", "p_tcaca");
    body.put("Status", statuses);
    body.put("PackageEndTimeRangeBegin", df.format(now));
    body.put("PackageEndTimeRangeEnd", df.format(rangeEnd));

    // 套餐列表位于 data.Response.Data.Accounts。
    JSONObject payload = postBilling(stored, "/v2/billing/meter/get-user-resource", body.toString());
    JSONObject responseObj = payload.optJSONObject("Response");
    JSONObject outer = responseObj != null ? responseObj.optJSONObject("Data") : null;
    JSONArray accounts = outer != null ? outer.optJSONArray("Accounts") : null;

    // One current time for the whole loop, so every package is judged against the same instant.
    long nowMs = System.currentTimeMillis();
    JSONArray packages = new JSONArray();
    double total = 0, expiringSoon = 0;
    for (int i = 0; accounts != null && i < accounts.length(); i++) {
      JSONObject account = accounts.optJSONObject(i);
      if (account == null) continue;
      // CapacityType 4 marks a package as monthly here. Monthly packages keep expiresAt at 0 and
      // skip both the empty-balance filter and the expiry filter.
      boolean monthly = account.optInt("CapacityType", 0) == 4;
      double size = precise(account, "CycleCapacitySize");
      if (size <= 0) size = precise(account, "CapacitySize");
      double remain = precise(account, "CycleCapacityRemain");
      if (!account.has("CycleCapacityRemain") && !account.has("CycleCapacityRemainPrecise")) {
        // 没有循环口径的余额字段时回退到 CapacityRemain
        remain = precise(account, "CapacityRemain");
      }
      // Negative balances are clamped to 0, so one package cannot lower the summed total.
      if (remain < 0) remain = 0;
      long cycleEnd = parseBillingDate(account.opt("CycleEndTime"));
      // Zero means no known expiry. Every check below requires expiresAt > 0, so packages without
      // a parseable date are never dropped as expired or counted as expiring soon.
      long expiresAt = 0;
      if (!monthly) {
        long packageEnd = parseBillingDate(account.opt("ExpiredTime"));
        expiresAt = packageEnd != 0 ? packageEnd : cycleEnd;
      }
      // For example, a pay-as-you-go package with remain 0 or an ExpiredTime already past is
      // dropped and adds nothing to the totals.
      if (!monthly && remain <= 0) continue; // 按量耗尽的包无需展示
      if (!monthly && expiresAt > 0 && expiresAt <= nowMs) continue;
      // Every package that passes the filters counts toward total and expiringSoon, including
      // those beyond the 40-entry list cap below.
      total += remain;
      // 30 天内到期的按量包计入临期额度。
      if (!monthly && expiresAt > 0 && expiresAt - nowMs <= 30L * 24 * 60 * 60 * 1000) {
        expiringSoon += remain;
      }
      // The package list is capped at 40 entries, while the totals still cover every package.
      if (packages.length() >= 40) continue;
      JSONObject pkg = new JSONObject();
      pkg.put("name", account.optString("PackageName", ""));
      pkg.put("remain", round2(remain));
      pkg.put("size", round2(size));
      pkg.put("monthly", monthly);
      pkg.put("expiresAt", monthly ? 0 : expiresAt);
      packages.put(pkg);
    }

    JSONObject out = new JSONObject();
    // 权威总额单独取一次，失败（-1）回退到套餐分桶求和
    double authoritative = fetchSummaryTotal(stored);
    out.put("total", round2(authoritative >= 0 ? authoritative : total));
    // The expiring-soon figure is capped by the authoritative total. For example, expiringSoon 150
    // with a summary of 100 gives 100. When the summary fails (-1), the package sum is used
    // unchanged.
    out.put("expiringSoon", round2(Math.min(expiringSoon, authoritative >= 0 ? authoritative : expiringSoon)));
    out.put("packages", packages);
    return out;
  }

  /** 权威总可用额度（/billing/meter/get-user-resource-summary），失败返回 -1。 */
  private static double fetchSummaryTotal(JSONObject stored) {
    // Prefers TotalCredits. Otherwise it sums CycleRemainCapacity over CreditGroups, so an empty
    // or missing group list gives 0 rather than -1.
    try {
      JSONObject data = postBilling(stored, "/billing/meter/get-user-resource-summary", "{}");
      if (data.has("TotalCredits")) return numeric(data, "TotalCredits");
      JSONArray groups = data.optJSONArray("CreditGroups");
      double sum = 0;
      for (int i = 0; groups != null && i < groups.length(); i++) {
        JSONObject group = groups.optJSONObject(i);
        if (group != null) sum += numeric(group, "CycleRemainCapacity");
      }
      return sum;
    } catch (Exception ignored) {
      return -1;
    }
  }

  /**
   * Converts the snake_case checkin status into camelCase fields for the page. Missing values
   * become false, 0 or an empty string.
   */
  private static JSONObject fetchCheckinStatus(JSONObject stored) throws Exception {
    JSONObject data = postBilling(stored, "/v2/billing/meter/checkin-activity-status", "{}");
    JSONObject out = new JSONObject();
    out.put("active", data.optBoolean("active"));
    out.put("todayCheckedIn", data.optBoolean("today_checked_in"));
    out.put("streakDays", data.optInt("streak_days"));
    out.put("dailyCredit", data.optInt("daily_credit"));
    out.put("todayCredit", data.optInt("today_credit"));
    out.put("totalCredits", data.optInt("total_credits"));
    out.put("claimText", data.optString("claim_button_text", ""));
    out.put("endTime", data.optString("end_time", ""));
    return out;
  }

  /**
   * Sends the claim request; any failure throws through postBilling. The claimed credit, streak
   * length and streak-day flag are returned in camelCase.
   */
  private static JSONObject claimDailyCheckin(JSONObject stored) throws Exception {
    JSONObject data = postBilling(stored, "/v2/billing/meter/daily-checkin", "{}");
    JSONObject out = new JSONObject();
    out.put("credit", data.optInt("credit"));
    out.put("streakDays", data.optInt("streak_days"));
    out.put("isStreakDay", data.optBoolean("is_streak_day"));
    return out;
  }

  /**
   * Reads key + "Precise" first, then the plain key. Each may be a number or a numeric string.
   * Anything missing or unparseable gives 0.
   */
  private static double precise(JSONObject object, String key) {
    Object precise = object.opt(key + "Precise");
    if (precise instanceof Number) return ((Number) precise).doubleValue();
    if (precise instanceof String && !((String) precise).isEmpty()) {
      try { return Double.parseDouble((String) precise); } catch (Exception ignored) {}
    }
    Object raw = object.opt(key);
    if (raw instanceof Number) return ((Number) raw).doubleValue();
    if (raw instanceof String && !((String) raw).isEmpty()) {
      try { return Double.parseDouble((String) raw); } catch (Exception ignored) {}
    }
    return 0;
  }

  /**
   * Same number-or-string reading as precise, but for the given key only.
   */
  private static double numeric(JSONObject object, String key) {
    Object raw = object.opt(key);
    if (raw instanceof Number) return ((Number) raw).doubleValue();
    if (raw instanceof String && !((String) raw).isEmpty()) {
      try { return Double.parseDouble((String) raw); } catch (Exception ignored) {}
    }
    return 0;
  }

  /**
   * Returns epoch milliseconds, with 0 meaning unknown. Numbers up to 1e11 are taken as seconds:
   * for example, 5,000,000,000 becomes 5,000,000,000,000.
   */
  private static long parseBillingDate(Object value) {
    if (value instanceof Number) {
      long n = ((Number) value).longValue();
      return n <= 100000000000L ? n * 1000 : n;
    }
    if (!(value instanceof String) || ((String) value).isEmpty()) return 0;
    String text = (String) value;
    // The first pattern has no zone, so it is read in the device's default zone. The next two
    // require an explicit offset.
    try { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(text).getTime(); }
    catch (Exception ignored) {}
    try { return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.CHINA).parse(text).getTime(); }
    catch (Exception ignored) {}
    try { return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.CHINA).parse(text).getTime(); }
    catch (Exception ignored) {}
    // Last attempt: a literal Z suffix parsed as UTC.
    try {
      SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
      utc.setTimeZone(TimeZone.getTimeZone("UTC"));
      return utc.parse(text).getTime();
    } catch (Exception ignored) {}
    return 0;
  }

  /**
   * Rounds to two decimals. For example, 3.14159 becomes 314.159, rounds to 314, and returns 3.14.
   */
  private static double round2(double value) {
    return Math.round(value * 100.0) / 100.0;
  }

  /** 自动签到开关：默认关。 */
  static boolean autoCheckin(Context context) {
    // Stored unencrypted next to the account blob. clear() leaves this setting in place.
    return prefs(context).getBoolean("auto_checkin", false);
  }

  static void setAutoCheckin(Context context, boolean on) {
    prefs(context).edit().putBoolean("auto_checkin", on).commit();
  }

  /** 上次自动签到的日期，未记录时为空串。 */
  static String lastAutoCheckinDate(Context context) {
    return prefs(context).getString("last_auto_checkin", "");
  }

  static void setLastAutoCheckinDate(Context context, String date) {
    prefs(context).edit().putString("last_auto_checkin", date).commit();
  }

  /**
   * Writes the whole request body before returning, so the caller's getResponseCode() sends the
   * request. The 180-second read timeout limits each wait between streamed reads, not the total
   * stream time.
   */
  private static HttpURLConnection openChat(JSONObject stored, String body) throws Exception {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    HttpURLConnection connection =
      (HttpURLConnection) new URL(CHAT_BASE + "/v2/chat/completions").openConnection();
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(180_000);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    // Fixed-length streaming sends the body as it is written, instead of buffering it in the
    // connection to compute a length.
    connection.setFixedLengthStreamingMode(bytes.length);
    String token = firstString(stored, "accessToken");
    String uid = firstString(stored, "uid");
    String domain = firstString(stored, "domain");
    connection.setRequestProperty("Authorization", "Bearer " + token);
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setRequestProperty("Accept", ACCEPT);
    connection.setRequestProperty("User-Agent", CLIENT_UA);
    connection.setRequestProperty("Origin", AUTH_BASE);
    connection.setRequestProperty("Referer", AUTH_BASE + "/");
    connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
    connection.setRequestProperty("X-CodeBuddy-Request", "1");
    connection.setRequestProperty("Accept-Language", "zh-CN");
    // Unlike billingHeaders, an empty domain leaves X-Domain out here instead of sending a marker.
    if (uid.isEmpty()) connection.setRequestProperty("X-No-User-Id", "1");
    else connection.setRequestProperty("X-User-Id", uid);
    connection.setRequestProperty("X-No-Enterprise-Id", "1");
    if (!domain.isEmpty()) connection.setRequestProperty("X-Domain", domain);
    connection.setRequestProperty("X-Agent-Purpose", "conversation");
    connection.setRequestProperty("X-IDE-Name", "WorkBuddy");
    connection.setRequestProperty("X-IDE-Type", "WorkBuddy");
    connection.setRequestProperty("X-IDE-Version", APP_VERSION);
    connection.setRequestProperty("X-Product", "WorkBuddy");
    // New random IDs on every call, so these headers do not link two chat requests.
    connection.setRequestProperty("X-Conversation-ID", UUID.randomUUID().toString());
    connection.setRequestProperty("X-Conversation-Request-ID", UUID.randomUUID().toString());
    connection.setRequestProperty("X-Conversation-Message-ID", UUID.randomUUID().toString());
    try (OutputStream stream = connection.getOutputStream()) {
      stream.write(bytes);
      stream.flush();
    }
    return connection;
  }

  /**
   * Refreshes when fewer than five minutes remain. For example, a token that expires four minutes
   * from now is renewed, while one that expires ten minutes from now is returned unchanged.
   */
  private static JSONObject ensureFresh(Context context, JSONObject stored) throws Exception {
    long expiresAt = stored.optLong("expiresAtMs", 0);
    if (expiresAt > System.currentTimeMillis() + 5 * 60 * 1000) return stored;
    return refresh(context, stored);
  }

  /**
   * Checks again under the lock. A caller that waited while another thread refreshed then finds
   * the new expiry and returns the stored record with no network call.
   */
  private static JSONObject refresh(Context context, JSONObject seen) throws Exception {
    synchronized (REFRESH_LOCK) {
      JSONObject current = account(context);
      long expiresAt = current == null ? 0 : current.optLong("expiresAtMs", 0);
      if (expiresAt > System.currentTimeMillis() + 5 * 60 * 1000) return current;
      // Uses the caller's copy only when nothing is stored anymore.
      String refreshToken = firstString(current != null ? current : seen, "refreshToken");
      if (refreshToken.isEmpty()) throw new Exception("登录已失效，请重新登录 WorkBuddy");

      Map<String, String> headers = new HashMap<>();
      headers.put("Accept", ACCEPT);
      headers.put("X-Requested-With", "XMLHttpRequest");
      headers.put("Origin", AUTH_BASE);
      headers.put("Referer", AUTH_BASE + "/");
      headers.put("User-Agent", CLIENT_UA);
      headers.put("X-Refresh-Token", refreshToken);
      headers.put("X-Auth-Refresh-Source", "workbuddy");
      // The refresh token goes in a header, and the request has no body.
      JSONObject response = requestJson(CHAT_BASE + API_PREFIX + "/auth/token/refresh", "POST", headers, null);
      JSONObject data = response.optJSONObject("data");
      if (data == null) throw new Exception("刷新登录失败");
      String accessToken = firstString(data, "accessToken", "access_token");
      if (accessToken.isEmpty()) throw new Exception("刷新登录没有返回 accessToken");
      JSONObject updated = account(context);
      if (updated == null) throw new Exception("登录状态已变化，请重试");
      // If the stored refresh token changed during the request, because of a re-login or
      // logout-and-login, this reply belongs to an outdated session. The current record is then
      // returned without being changed.
      if (!firstString(updated, "refreshToken").equals(refreshToken)) return updated;
      updated.put("accessToken", accessToken);
      String nextRefresh = firstString(data, "refreshToken", "refresh_token");
      if (!nextRefresh.isEmpty()) updated.put("refreshToken", nextRefresh);
      // expiresIn seconds takes priority. Otherwise an absolute expiresAt is normalized to
      // milliseconds. If neither is given, a 30-minute lifetime is assumed.
      long expiresIn = data.optLong("expiresIn", 0);
      if (expiresIn > 0) updated.put("expiresAtMs", System.currentTimeMillis() + expiresIn * 1000);
      else {
        long exact = data.optLong("expiresAt", 0);
        updated.put("expiresAtMs",
          exact > 0 ? normalizeEpoch(exact) : System.currentTimeMillis() + 30 * 60 * 1000);
      }
      String domain = firstString(data, "domain", "Domain");
      if (!domain.isEmpty()) updated.put("domain", domain);
      setAccountJson(context, updated.toString());
      return updated;
    }
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Loads the Keystore key, or creates a 256-bit AES-GCM key on first use. It is called only from
   * the two synchronized methods below, so two threads cannot both create the key.
   */
  private static SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    Key existing = store.getKey(KEY_ALIAS, null);
    if (existing instanceof SecretKey) return (SecretKey) existing;
    KeyGenerator generator =
      KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
      KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setKeySize(256).build());
    return generator.generateKey();
  }

  /**
   * Encrypts with a fresh cipher-chosen IV on each write. The ciphertext and that IV are committed
   * in one edit so they always match. If encryption or storage fails, the previous record stays.
   */
  private static synchronized void setAccountJson(Context context, String json) {
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, key());
      byte[] encrypted = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
      prefs(context).edit()
        .putString(PREF_DATA, Base64.encodeToString(encrypted, Base64.NO_WRAP))
        .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
        .commit();
    } catch (Exception ignored) {}
  }

  /**
   * Decrypts the stored record with the saved IV and a 128-bit GCM tag. A missing entry, a lost
   * key, an authentication failure or bad JSON all return null, which callers treat as logged out.
   */
  private static synchronized JSONObject account(Context context) {
    SharedPreferences prefs = prefs(context);
    String encoded = prefs.getString(PREF_DATA, null);
    String iv = prefs.getString("iv", null);
    if (encoded == null || iv == null) return null;
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key(),
        new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
      byte[] plain = cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP));
      return new JSONObject(new String(plain, StandardCharsets.UTF_8));
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Sends one request and parses the reply as a JSON object. A non-2xx status throws an exception
   * whose message includes up to 300 characters of the error body. An empty 2xx body also throws.
   */
  private static JSONObject requestJson(
    String url, String method, Map<String, String> headers, String body
  ) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(30_000);
    connection.setRequestMethod(method);
    for (Map.Entry<String, String> header : headers.entrySet()) {
      connection.setRequestProperty(header.getKey(), header.getValue());
    }
    if (body != null) {
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      connection.setDoOutput(true);
      connection.setFixedLengthStreamingMode(bytes.length);
      try (OutputStream stream = connection.getOutputStream()) {
        stream.write(bytes);
      }
    }
    int code = connection.getResponseCode();
    // Error bodies are read from the error stream, because getInputStream throws for error
    // statuses.
    String text = readAll(code >= 200 && code < 300
      ? connection.getInputStream() : connection.getErrorStream());
    connection.disconnect();
    if (code < 200 || code >= 300) {
      throw new Exception("HTTP " + code + "：" + clip(text, 300));
    }
    if (text.isEmpty()) throw new Exception("服务端返回空响应");
    return new JSONObject(text);
  }

  /**
   * Reads the stream to the end as UTF-8 and closes it. A null stream or a read failure gives an
   * empty string.
   */
  private static String readAll(InputStream stream) {
    if (stream == null) return "";
    try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int count;
      while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
      return new String(output.toByteArray(), StandardCharsets.UTF_8);
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Calls the page's delivery function, if one is defined, with the id and the event passed as a
   * JSON text string. post() moves the call onto the view's thread, because evaluateJavascript
   * must run there.
   */
  private static void deliver(WebView view, String bridgeId, JSONObject event) {
    if (view == null) return;
    // JSONObject.quote escapes both values into valid string literals, so content from the server
    // cannot break out of the script.
    String script = "window.__workbuddyBridgeDeliver&&window.__workbuddyBridgeDeliver("
      + JSONObject.quote(bridgeId) + "," + JSONObject.quote(event.toString()) + ")";
    view.post(() -> view.evaluateJavascript(script, null));
  }

  /**
   * A null message is sent as an empty string, so the page always receives a string field.
   */
  private static void deliverError(WebView view, String bridgeId, int status, String message) {
    try {
      JSONObject event = new JSONObject();
      event.put("type", "error");
      event.put("status", status);
      event.put("message", message == null ? "" : message);
      deliver(view, bridgeId, event);
    } catch (Exception ignored) {}
  }

  /**
   * Returns the first non-empty value among the keys, or an empty string. The literal text null is
   * skipped, because optString can return it for a JSON null.
   */
  private static String firstString(JSONObject object, String... keys) {
    for (String key : keys) {
      String value = object.optString(key, "");
      if (!value.isEmpty() && !"null".equals(value)) return value;
    }
    return "";
  }

  /**
   * Returns absolute epoch milliseconds from expiresAt or expires_at, then from expiresIn or
   * expires_in seconds. If none of them is present, it falls back to 30 minutes from now.
   */
  private static long expiryOf(JSONObject data) {
    long expires = data.optLong("expiresAt", 0);
    if (expires <= 0) expires = data.optLong("expires_at", 0);
    if (expires > 0) return normalizeEpoch(expires);
    long seconds = data.optLong("expiresIn", 0);
    if (seconds <= 0) seconds = data.optLong("expires_in", 0);
    return seconds > 0
      ? System.currentTimeMillis() + seconds * 1000
      : System.currentTimeMillis() + 30 * 60 * 1000;
  }

  /**
   * Values below 1e11 are taken as seconds. For example, 2,000,000,000 becomes 2,000,000,000,000
   * ms, while values that are already milliseconds pass through unchanged.
   */
  private static long normalizeEpoch(long value) {
    return value < 100_000_000_000L ? value * 1000 : value;
  }

  /**
   * If encoding fails, the raw value is returned unchanged.
   */
  private static String urlEncode(String value) {
    try { return URLEncoder.encode(value, "UTF-8"); } catch (Exception e) { return value; }
  }

  /**
   * Cuts the text to at most limit characters, so server error bodies stay short in messages.
   */
  private static String clip(String value, int limit) {
    if (value == null) return "";
    return value.length() > limit ? value.substring(0, limit) : value;
  }
}
