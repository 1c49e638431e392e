/*
 * Drives the official account through the bridge against StubServer: password login,
 * token-carrying requests, revocation, and the WebView sign-in activity that reads a token out of
 * the site's localStorage. Bridge calls answer with a JSON envelope, delivered to
 * __officialBridgeDeliver under the caller's id, that carries a status and a body. setUp starts
 * the server before launching the activity, and envelope waits for each reply by id.
 */
package com.dorvevex.dschat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The official account's password and web sign-ins and its requests, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class OfficialAccountTest {
    private static final String DELIVER = "__officialBridgeDeliver";
    private StubServer server;
    private MainActivity activity;
    private MainActivity.AndroidBridge bridge;

    @Before public void setUp() throws Exception {
        server = StubServer.start();
        activity = Page.launchChat().get();
        bridge = Page.bridge(activity);
    }

    /**
     * Waits for a delivery under this id that contains "status", then parses it. Ids stay unique
     * within a test so an earlier reply cannot match.
     */
    private static JSONObject envelope(String id) throws Exception {
        return new JSONObject(Page.await(DELIVER, id, "status"));
    }

    @Test public void passwordLoginSavesTheTokenAndRequestsCarryIt() throws Exception {
        bridge.officialPasswordLogin("p1", "user@example.com", "secret");
        // A successful login answers with body {"ok":true} and leaves a stored token.
        assertEquals("{\"ok\":true}", envelope("p1").getString("body"));
        assertTrue(bridge.officialHasToken());

        bridge.officialRequest("r1", "/api/v0/users/current");
        JSONObject current = envelope("r1");
        assertEquals(200, current.getInt("status"));
        assertEquals(0, new JSONObject(current.getString("body")).getJSONObject("data").getInt("biz_code"));

        // A path outside the /api/v0 requests used here comes back with status -1 and an error
        // field in its body.
        bridge.officialRequest("r2", "/admin/users");
        JSONObject refused = envelope("r2");
        assertEquals(-1, refused.getInt("status"));
        assertTrue(new JSONObject(refused.getString("body")).has("error"));

        // Revoking the token on the server makes the next request return 401, and that 401 also
        // drops the stored token.
        server.revokeOfficial(OfficialAccount.getToken(activity));
        bridge.officialRequest("r3", "/api/v0/users/current");
        assertEquals(401, envelope("r3").getInt("status"));
        assertFalse(bridge.officialHasToken());

        // With no token left, the request ends with -1, the same status as the refused path.
        bridge.officialRequest("r4", "/api/v0/users/current");
        assertEquals(-1, envelope("r4").getInt("status"));
    }

    @Test public void refusedPasswordLoginDeliversBizCode2() throws Exception {
        // The server's refusal is passed through to the page as data with biz_code 2 and its
        // message, and no token is stored.
        server.refuseNextLogin();
        bridge.officialPasswordLogin("p2", "13800000000", "wrong");
        JSONObject data = new JSONObject(envelope("p2").getString("body")).getJSONObject("data");
        assertEquals(2, data.getInt("biz_code"));
        assertEquals("PASSWORD_OR_USER_NAME_IS_WRONG", data.getString("biz_msg"));
        assertFalse(bridge.officialHasToken());

        // Logging out while holding no token still leaves none.
        bridge.officialLogout();
        assertFalse(bridge.officialHasToken());
    }

    /**
     * Opens the sign-in activity from the intent that officialLogin starts, and checks it loads
     * HOST plus /sign_in. It then plays the page finishing and the script callback returning
     * localStorage. userToken is itself a JSON string nested inside the storage JSON, which is
     * quoted once more because evaluateJavascript returns string results JSON-encoded.
     */
    private LoginActivity webSignIn(String storedToken) throws Exception {
        bridge.officialLogin();
        Intent started = shadowOf(activity).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        WebView page = Page.find(login.getWindow().getDecorView(), WebView.class);
        assertEquals(OfficialAccount.HOST + "/sign_in", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, OfficialAccount.HOST + "/sign_in");
        // The page answers with its localStorage as a JSON string, values as the site stores them.
        JSONObject storage = new JSONObject().put("theme", "dark")
                .put("userToken", new JSONObject().put("value", storedToken).put("__version", "0").toString());
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(storage.toString()));
        return login;
    }

    @Test public void webSignInSavesATokenTheServerAccepts() throws Exception {
        String token = server.issueOfficialToken();
        LoginActivity login = webSignIn(token);
        // A token the server accepts ends the activity with RESULT_OK and is saved unchanged.
        Page.until(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(token, OfficialAccount.getToken(activity));
    }

    @Test public void webSignInIgnoresARefusedToken() throws Exception {
        String token = server.issueOfficialToken();
        server.revokeOfficial(token);
        LoginActivity login = webSignIn(token);
        // The sleep and one looper pass give any background check time to complete; the activity
        // must then still be open, with nothing stored.
        Thread.sleep(500);
        Page.until(() -> true);
        assertFalse(login.isFinishing());
        assertNull(OfficialAccount.getToken(activity));
    }
}
