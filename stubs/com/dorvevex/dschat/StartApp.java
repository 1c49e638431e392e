/*
 * The app's start on this machine: Robolectric stands in for the device. It registers the device
 * stand-ins, launches MainActivity as the launcher would, and prints what the screen shows.
 * Run it with the start command in README.md.
 */
package com.dorvevex.dschat;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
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
    @Test public void start() {
        AndroidKeyStoreStub.register();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView());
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
