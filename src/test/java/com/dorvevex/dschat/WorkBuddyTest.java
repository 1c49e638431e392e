/*
 * Drives WorkBuddyBridge, the object the chat WebView registers as WorkBuddyAndroid, against
 * StubServer. Sign-in calls WorkBuddyAccount's OAuth start, fetches the returned auth URL, polls
 * for the token and saves it with saveOAuth; later bridge calls use that saved account. Results
 * arrive as events passed to the page's __workbuddyBridgeDeliver function. Page.await and
 * Page.delivered read those events back by request id, which is why every call in the file uses
 * its own id.
 */
package com.dorvevex.dschat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** WorkBuddy sign-in, chat, credits and check-in, against the WorkBuddy stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class WorkBuddyTest {
    private static final String DELIVER = "__workbuddyBridgeDeliver";
    private StubServer server;
    private MainActivity activity;
    private WorkBuddyBridge bridge;

    @Before public void setUp() throws Exception {
        server = StubServer.start();
        activity = Page.launchChat().get();
        bridge = (WorkBuddyBridge) shadowOf(activity.bridgeWebView()).getJavascriptInterface("WorkBuddyAndroid");
    }

    /**
     * Fetching the auth page is what StubServer's signin path treats as a finished sign-in: it
     * marks the state as signed in. The page body is read and thrown away.
     */
    private static void signIn(String authUrl) throws Exception {
        try (InputStream page = new URL(authUrl).openStream()) { page.readAllBytes(); }
    }

    /** Signs in through the app's OAuth calls, the token given this lifetime in seconds. */
    private void signedIn(long expiresIn) throws Exception {
        JSONObject start = WorkBuddyAccount.oauthStart();
        signIn(start.getString("authUrl"));
        // One poll is enough because signIn already marked the state; before that, the server
        // answers code 11217. The server always issues expiresIn 3600, so overwriting it before
        // saving lets a test store a short-lived token, for example 60 s.
        JSONObject token = WorkBuddyAccount.oauthPoll(start.getString("state")).put("expiresIn", expiresIn);
        WorkBuddyAccount.saveOAuth(activity, token, WorkBuddyAccount.oauthProfile(token.getString("accessToken"), ""));
    }

    /**
     * A streamed request with a single user message; the server echoes the last user message back.
     */
    private static String payload(String text) throws Exception {
        return new JSONObject().put("model", "hunyuan").put("stream", true)
                .put("messages", new JSONArray().put(new JSONObject().put("role", "user").put("content", text))).toString();
    }

    /**
     * Joins the delta content of every chunk event delivered for the id, in order, and skips the
     * other event types. Each chunk's data field is itself a JSON string in OpenAI form.
     */
    private static String reply(String id) throws Exception {
        StringBuilder text = new StringBuilder();
        for (String event : Page.delivered(DELIVER, id)) {
            JSONObject parsed = new JSONObject(event);
            if ("chunk".equals(parsed.getString("type"))) {
                text.append(new JSONObject(parsed.getString("data")).getJSONArray("choices").getJSONObject(0).getJSONObject("delta").getString("content"));
            }
        }
        return text.toString();
    }

    @Test public void loginScreenSavesTheAccountOnceThePageIsSignedIn() throws Exception {
        assertFalse(bridge.hasToken());
        bridge.login();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WorkBuddyLoginActivity.class.getName(), started.getComponent().getClassName());
        WorkBuddyLoginActivity login = Robolectric.buildActivity(WorkBuddyLoginActivity.class, started).setup().get();
        WebView page = Page.find(login.getWindow().getDecorView(), WebView.class);
        Page.until(() -> shadowOf(page).getLastLoadedUrl() != null);
        String authUrl = shadowOf(page).getLastLoadedUrl();
        assertTrue(authUrl, authUrl.startsWith(WorkBuddyAccount.AUTH_BASE + "/"));

        signIn(authUrl);
        Page.until(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(bridge.hasToken());
        JSONObject account = new JSONObject(bridge.account());
        assertTrue(account.getString("uid").startsWith("wb-"));
        assertEquals("用户 " + account.getString("uid"), account.getString("nickname"));
        assertFalse(account.toString(), account.toString().toLowerCase().contains("token"));

        bridge.logout();
        assertFalse(bridge.hasToken());
        assertEquals("", bridge.account());
    }

    @Test public void chatStreamsChunksThenDone() throws Exception {
        signedIn(3600);
        bridge.chat("c1", payload("你好"));
        Page.await(DELIVER, "c1", "\"done\"");
        // The server sends 你说： plus the question in pieces of four characters, here 你说：你 then 好,
        // and reply() joins them back together.
        assertEquals("你说：你好", reply("c1"));
    }

    @Test public void cancelStopsTheStreamWithoutAnError() throws Exception {
        signedIn(3600);
        // The question is 500 characters, so the reply is 503 characters, or 126 chunks sent about
        // 20 ms apart. This is long enough to cancel mid-stream and to make the check below of
        // fewer than 100 events meaningful.
        bridge.chat("c2", payload("很长的问题".repeat(100)));
        Page.await(DELIVER, "c2", "\"chunk\"");
        bridge.cancel("c2");
        // The two counts, taken 300 ms apart, must match, which shows that no events arrived after
        // the cancel took effect.
        Thread.sleep(300);
        Page.until(() -> true);
        int chunks = Page.delivered(DELIVER, "c2").size();
        Thread.sleep(300);
        Page.until(() -> true);
        List<String> events = Page.delivered(DELIVER, "c2");
        assertEquals(chunks, events.size());
        assertTrue(events.size() < 100);
        assertFalse(events.toString(), events.toString().contains("\"error\""));
    }

    @Test public void tokenNearExpiryIsRefreshedBeforeChat() throws Exception {
        signedIn(60);
        bridge.chat("c3", payload("刷新"));
        Page.await(DELIVER, "c3", "\"done\"");
        assertEquals("你说：刷新", reply("c3"));
        // A refreshed token gets expiresAt of about now + 3600 s, well above the 30-minute bound.
        // The saved 60 s token would have stayed below it, so passing shows a refresh happened.
        assertTrue(new JSONObject(bridge.account()).getLong("expiresAt") > System.currentTimeMillis() + 30 * 60_000);
    }

    @Test public void chatWithoutSignInDeliversAnError() {
        bridge.chat("c4", "{}");
        assertTrue(Page.await(DELIVER, "c4", "\"error\"").contains("401"));
    }

    @Test public void billingAndDailyCheckin() throws Exception {
        signedIn(3600);
        String uid = new JSONObject(bridge.account()).getString("uid");
        bridge.billing("b1");
        JSONObject before = new JSONObject(Page.await(DELIVER, "b1", "billing")).getJSONObject("data");
        // Each signedIn creates a new uid with an empty wallet, so the total starts at 0 and today
        // is not yet checked in.
        assertEquals(0, before.getJSONObject("credits").getDouble("total"), 0);
        assertFalse(before.getJSONObject("checkin").getBoolean("todayCheckedIn"));

        bridge.claimCheckin("k1");
        JSONObject claimed = new JSONObject(Page.await(DELIVER, "k1", "checkin")).getJSONObject("data");
        // A check-in adds one 7-day package of DAILY_CREDIT (50), so the claim and the total are
        // both 50.
        assertEquals(StubServer.DAILY_CREDIT, claimed.getJSONObject("claim").getInt("credit"));
        assertEquals(StubServer.DAILY_CREDIT, claimed.getJSONObject("credits").getDouble("total"), 0);
        assertTrue(claimed.getJSONObject("checkin").getBoolean("todayCheckedIn"));

        bridge.claimCheckin("k2");
        assertTrue(Page.await(DELIVER, "k2", "\"error\"").contains("签到失败"));

        // A paid package that expires in 60 days counts in the total but not as expiring soon.
        StubServer.Wallet wallet = server.wallet(uid);
        // Locks the wallet just as the server's billing handler does, because that handler runs on
        // the server's own threads.
        synchronized (wallet) {
            wallet.packages.add(StubServer.creditPackage("专业版", 1000, System.currentTimeMillis() + 60L * 86_400_000, false));
        }
        // Expected result: total 1000 + 50 = 1050. Only the 50-credit check-in package, which
        // expires in 7 days, counts as expiring soon, and the wallet now holds two packages.
        bridge.billing("b2");
        JSONObject credits = new JSONObject(Page.await(DELIVER, "b2", "billing")).getJSONObject("data").getJSONObject("credits");
        assertEquals(1000 + StubServer.DAILY_CREDIT, credits.getDouble("total"), 0);
        assertEquals(StubServer.DAILY_CREDIT, credits.getDouble("expiringSoon"), 0);
        assertEquals(2, credits.getJSONArray("packages").length());

        bridge.setAutoCheckin(true);
        bridge.setLastAutoCheckin("2026-12-16");
        assertTrue(bridge.autoCheckin());
        assertEquals("2026-12-16", bridge.lastAutoCheckin());
    }
}
