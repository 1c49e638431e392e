package com.dorvevex.dschat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The API key screen and the key change, checked against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class KeyScreenTest {
    private StubServer server;

    @Before public void setUp() throws Exception {
        AndroidKeyStoreStub.register();
        server = StubServer.start();
        Page.SCRIPTS.clear();
    }

    @Test public void keyScreenRefusesEmptyAndBadKeysAndOpensChatOnAGoodOne() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        EditText input = Page.find(root, EditText.class);
        Button save = (Button) Page.text(root, "验证并开始使用");

        save.performClick();
        assertNotNull(Page.text(root, activity.getString(R.string.api_key_required)));

        input.setText("sk-refused");
        save.performClick();
        Page.until(() -> Page.text(root, "API Key 无效，请检查后重试") != null);
        assertNull(new ApiKeyStore(activity).get());

        server.acceptApiKey("sk-accepted");
        input.setText(" sk-accepted ");
        save.performClick();
        Page.until(() -> activity.bridgeWebView() != null);
        assertEquals("sk-accepted", new ApiKeyStore(activity).get());
        String stored = activity.getSharedPreferences("api_key", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(stored, stored.contains("sk-accepted"));
    }

    @Test public void secondButtonOpensTheKeyPageInABrowser() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Page.text(activity.getWindow().getDecorView(), activity.getString(R.string.open_platform)).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://platform.deepseek.com/api_keys", browser.getDataString());
    }

    @Test public void pageChangesTheKeyOnlyForAnAcceptedOne() {
        new ApiKeyStore(RuntimeEnvironment.getApplication()).set("sk-old");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.AndroidBridge bridge = (MainActivity.AndroidBridge) shadowOf(activity.bridgeWebView()).getJavascriptInterface("DeepSeekAndroid");
        assertEquals("sk-old", bridge.getApiKey());

        bridge.changeApiKey();
        Page.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText input = Page.find(dialog.getWindow().getDecorView(), EditText.class);
        Button change = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        input.setText("sk-refused");
        change.performClick();
        Page.until(() -> input.getError() != null);
        assertEquals("API Key 无效，请检查后重试", input.getError().toString());
        assertEquals("sk-old", bridge.getApiKey());

        server.acceptApiKey("sk-new");
        input.setText("sk-new");
        change.performClick();
        Page.until(() -> !dialog.isShowing());
        assertEquals("sk-new", bridge.getApiKey());
        assertEquals(1, shadowOf(activity.bridgeWebView()).getReloadInvocations());

        bridge.clearApiKey();
        assertEquals("", bridge.getApiKey());
        assertFalse(bridge.setApiKey("  "));
    }
}
