/*
 * The app's start on this machine: Robolectric stands in for the device. It registers the device
 * stand-ins, launches MainActivity as the launcher would, and prints what the screen shows. Given
 * -DapiKey=KEY it also starts StubServer, which accepts that key, types the key into the key screen,
 * presses its button and prints the chat screen that follows. Run it as README.md says.
 */
package com.dorvevex.dschat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        AndroidKeyStoreStub.register();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView());
        String key = System.getProperty("apiKey");
        if (key == null || activity.bridgeWebView() != null) return;
        StubServer.start().acceptApiKey(key);
        System.out.println("== typed the key, pressed the button ==");
        find(activity.getWindow().getDecorView(), EditText.class).setText(key);
        find(activity.getWindow().getDecorView(), Button.class).performClick();
        for (int i = 0; i < 500 && activity.bridgeWebView() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print(activity.getWindow().getDecorView());
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) {
            Map<String, Object> bridges = ReflectionHelpers.getField(shadowOf((WebView) view), "javascriptInterfaces");
            System.out.println("WebView " + shadowOf((WebView) view).getLastLoadedUrl());
            System.out.println("  bridges: " + String.join(", ", new TreeMap<>(bridges).keySet()));
        } else if (view instanceof EditText) {
            System.out.println("[" + ((EditText) view).getHint() + "]");
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
