package com.dorvevex.dschat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The page's side of the WebView: records every script the app sends, and finds views and deliveries. */
@Implements(WebView.class)
public class Page extends ShadowWebView {
    static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

    @Implementation protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        SCRIPTS.add(script);
    }

    /** Starts the app with a stored key, as the key screen leaves it, on a page with no scripts yet. */
    static ActivityController<MainActivity> launchChat() {
        AndroidKeyStoreStub.register();
        SCRIPTS.clear();
        new ApiKeyStore(RuntimeEnvironment.getApplication()).set("sk-stored");
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static MainActivity.AndroidBridge bridge(MainActivity activity) {
        return (MainActivity.AndroidBridge) shadowOf(activity.bridgeWebView()).getJavascriptInterface("DeepSeekAndroid");
    }

    /** Answers the activity's last permission request as the system does, with one result for all. */
    static void answerPermissions(Activity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The second arguments of each call to window[function] whose first argument is first, in order. */
    static List<String> delivered(String function, String first) {
        List<String> out = new ArrayList<>();
        for (String script : SCRIPTS) {
            int at = script.lastIndexOf(function + "(");
            if (at < 0) continue;
            try {
                JSONTokener tokener = new JSONTokener(script.substring(at + function.length() + 1));
                if (!first.equals(tokener.nextValue())) continue;
                tokener.nextClean();
                out.add((String) tokener.nextValue());
            } catch (Exception e) {
                throw new AssertionError(script, e);
            }
        }
        return out;
    }

    /** Waits for a delivery to window[function] under first that contains the text, and gives it. */
    static String await(String function, String first, String contains) {
        String[] found = new String[1];
        until(() -> {
            for (String payload : delivered(function, first)) if (payload.contains(contains)) { found[0] = payload; return true; }
            return false;
        });
        return found[0];
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The visible TextView (or Button) showing exactly this text, or null. */
    static TextView text(View view, CharSequence text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.toString().equals(((TextView) view).getText().toString())) return (TextView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = text(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
