package com.dorvevex.dschat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before public void keystore() { AndroidKeyStoreStub.register(); }

    @Test public void withoutKeyShowsKeyScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        assertEquals("sk-...", Page.find(root, EditText.class).getHint().toString());
        assertNull(activity.bridgeWebView());
    }

    @Test public void withKeyOpensChatWithBridges() {
        new ApiKeyStore(RuntimeEnvironment.getApplication()).set("sk-stored");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.bridgeWebView();
        assertEquals("file:///android_asset/chat/index.html", shadowOf(web).getLastLoadedUrl());
        for (String name : new String[] { "DeepSeekAndroid", "WorkBuddyAndroid", "CustomAndroid", "BackupAndroid",
                "FontAndroid", "ScreenAndroid", "AvatarAndroid" }) {
            assertNotNull(name, shadowOf(web).getJavascriptInterface(name));
        }
    }
}
