/*
 * Checks the bridge's display options. setUiOption accepts only listed keys with allowed values,
 * getUiOption gives "" for unknown keys and for stored values it would refuse, and every
 * font-catalogue id is an accepted typeface. The other tests cover auto-read, theme colours on the
 * window and WebView, a night-mode change reported to the page, and the event sent on resume.
 * setUp keeps the controller so tests can drive configuration and lifecycle changes.
 */
package com.dorvevex.dschat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The page's options, themes, and the resume event. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class OptionsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MainActivity.AndroidBridge bridge;

    @Before public void setUp() {
        controller = Page.launchChat();
        activity = controller.get();
        bridge = Page.bridge(activity);
    }

    @Test public void uiOptionsKeepAllowedValuesOnly() {
        // Each row is a key, an allowed value and a refused one. After the refusal the allowed
        // value must still read back, so a rejected set leaves the stored value alone.
        String[][] cases = { // key, allowed, refused
            { "theme", "dark", "blue" }, { "locale", "en-US", "fr-FR" }, { "voice", "zh-CN-Xiaoxiao", "-bad" },
            { "font", "4", "10" }, { "typeface", "serif", "Serif" }, { "collapse", "1", "2" },
            { "provider", "workbuddy", "openai" }, { "workbuddyModel", "hunyuan-2.0", "../x" },
        };
        for (String[] c : cases) {
            assertTrue(c[0], bridge.setUiOption(c[0], c[1]));
            assertFalse(c[0], bridge.setUiOption(c[0], c[2]));
            assertEquals(c[0], c[1], bridge.getUiOption(c[0]));
        }
        // Keys outside the list are neither stored nor read; they give false and "".
        assertFalse(bridge.setUiOption("unlisted", "x"));
        assertEquals("", bridge.getUiOption("unlisted"));
        // A font value written straight into chat_display, bypassing the setter, reads back as "",
        // so getUiOption checks stored values too, not only setUiOption.
        activity.getSharedPreferences("chat_display", Context.MODE_PRIVATE).edit().putString("font", "9").commit();
        assertEquals("", bridge.getUiOption("font"));
    }

    @Test public void fontCatalogIdsAreAcceptedTypefaces() throws Exception {
        // The first entry must be "system", and every id must pass the typeface check and have a
        // non-empty family.
        JSONArray fonts = new JSONArray(bridge.getFontCatalog());
        assertEquals("system", fonts.getJSONObject(0).getString("id"));
        for (int i = 0; i < fonts.length(); i++) {
            assertTrue(bridge.setUiOption("typeface", fonts.getJSONObject(i).getString("id")));
            assertFalse(fonts.getJSONObject(i).getString("family").isEmpty());
        }
    }

    @Test public void autoReadIsKept() {
        assertFalse(bridge.getAutoReadEnabled());
        assertTrue(bridge.setAutoReadEnabled(true));
        assertTrue(bridge.getAutoReadEnabled());
    }

    @Test public void themesFollowTheSystemAndThePage() {
        assertEquals("light", bridge.getSystemTheme());
        bridge.setTheme("dark");
        // One looper pass lets work queued by setTheme run before the colours are checked.
        Page.until(() -> true);
        assertEquals(SystemUi.backgroundColor(true), ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(SystemUi.backgroundColor(true), shadowOf(activity.bridgeWebView()).getBackgroundColor());

        // Moving to night qualifiers and delivering the configuration change must make
        // getSystemTheme report dark and send the page a script carrying the system-theme event
        // name.
        RuntimeEnvironment.setQualifiers("+night");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertEquals("dark", bridge.getSystemTheme());
        assertTrue(Page.SCRIPTS.toString(), Page.SCRIPTS.stream().anyMatch(s -> s.contains("'deepseek-system-theme'")));
    }

    @Test public void resumeTellsThePage() {
        // Clearing first means the first script after pause and resume must be the app-resume
        // event itself.
        Page.SCRIPTS.clear();
        controller.pause().resume();
        assertEquals("window.dispatchEvent(new Event('app-resume'))", Page.SCRIPTS.get(0));
    }
}
