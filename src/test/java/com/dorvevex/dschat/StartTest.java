/*
 * Checks which first screen MainActivity shows under Robolectric, with Page installed as a shadow.
 * Without a stored key it shows the key field (hint sk-...) and has no bridge WebView. With a key
 * it loads chat/index.html from the assets, registers the seven listed JavaScript interfaces and
 * turns off file-URL access. It also runs the script that sets --ds-safe-top, and the test checks
 * that the page asset contains each listed handler name.
 */
package com.dorvevex.dschat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class StartTest {
    /**
     * Each test starts with a newly registered in-memory keystore provider, whose register() also
     * clears its keys, and an empty Page.SCRIPTS. Keys and scripts left by one test therefore
     * cannot satisfy another test's checks.
     */
    @Before public void keystore() {
        AndroidKeyStoreStub.register();
        Page.SCRIPTS.clear();
    }

    @Test public void withoutKeyShowsKeyScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        assertEquals("sk-...", Page.find(root, EditText.class).getHint().toString());
        assertNull(activity.bridgeWebView());
    }

    @Test public void withKeyOpensChatWithBridges() throws Exception {
        // The key is stored before buildActivity, so the activity finds it once set up. The first
        // test is the same launch without this line.
        new ApiKeyStore(RuntimeEnvironment.getApplication()).set("sk-stored");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.bridgeWebView();
        assertEquals("file:///android_asset/chat/index.html", shadowOf(web).getLastLoadedUrl());
        for (String name : new String[] { "DeepSeekAndroid", "WorkBuddyAndroid", "CustomAndroid", "BackupAndroid",
                "FontAndroid", "ScreenAndroid", "AvatarAndroid" }) {
            assertNotNull(name, shadowOf(web).getJavascriptInterface(name));
        }
        // Script in the page reads no other file and no other origin's answers.
        assertFalse(web.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
        // Polls until one of the scripts Page has recorded sets the --ds-safe-top property.
        Page.until(() -> Page.SCRIPTS.stream().anyMatch(script -> script.contains("r.setProperty('--ds-safe-top'")));
        String page;
        try (InputStream asset = activity.getAssets().open("chat/index.html")) { page = new String(asset.readAllBytes(), StandardCharsets.UTF_8); }
        for (String handler : new String[] { "window.DeepSeekHandleBack", "window.__workbuddyBridgeDeliver", "window.__officialBridgeDeliver",
                "window.__recentMediaDeliver", "'app-resume'", "'deepseek-system-theme'" }) {
            assertTrue(handler, page.contains(handler));
        }
    }
}
