/*
 * Covers WebView events the activity handles: the page's microphone requests answered through the
 * runtime permission flow, cited sources shown in a dialog or shared out, back presses, and links
 * and new windows sent to the browser. A back press first asks the page, then uses history, and
 * only exits on a second press within a short window. setUp launches the chat page and keeps its
 * WebView, and each test raises events by calling the WebView's clients directly.
 */
package com.dorvevex.dschat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Microphone requests, cited sources, back, and links. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class PageEventsTest {
    private MainActivity activity;
    private WebView web;

    @Before public void setUp() {
        activity = Page.launchChat().get();
        web = activity.bridgeWebView();
    }

    /** A page's permission request that remembers how it was answered. */
    private static final class Request extends PermissionRequest {
        final String[] resources;
        /**
         * Stays null until grant is called, so a null here means the request was never granted.
         */
        String[] granted;
        boolean denied;
        Request(String... resources) { this.resources = resources; }
        @Override public Uri getOrigin() { return Uri.parse("file:///android_asset/"); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test public void microphoneIsGrantedOnlyForAudioWithThePermission() {
        String[] audio = { PermissionRequest.RESOURCE_AUDIO_CAPTURE };
        Request asked = new Request(audio);
        // The first audio request makes the app ask for RECORD_AUDIO. Denying it denies the page's
        // request and shows the microphone toast.
        shadowOf(web).getWebChromeClient().onPermissionRequest(asked);
        assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        Page.answerPermissions(activity, PackageManager.PERMISSION_DENIED);
        assertTrue(asked.denied);
        assertEquals("语音输入需要麦克风权限", ShadowToast.getTextOfLatestToast());

        // This time the runtime request is granted, so the same resources are granted to the page.
        Request again = new Request(audio);
        shadowOf(web).getWebChromeClient().onPermissionRequest(again);
        Page.answerPermissions(activity, PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(audio, again.granted);

        // answerPermissions granted RECORD_AUDIO to the application, so a new request is granted
        // at once, with no further runtime request.
        Request held = new Request(audio);
        shadowOf(web).getWebChromeClient().onPermissionRequest(held);
        assertArrayEquals(audio, held.granted);

        // A camera request is denied without asking.
        Request camera = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        shadowOf(web).getWebChromeClient().onPermissionRequest(camera);
        assertTrue(camera.denied);
    }

    @Test public void sourcesShowInTheAppOrGoToAnotherApp() {
        MainActivity.AndroidBridge bridge = Page.bridge(activity);
        // With share false, the source opens in a dialog titled with its name, and the quote is
        // selectable.
        assertTrue(bridge.openSource("notes.txt", "被引用的一段话", false));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("notes.txt", shadowOf(dialog).getTitle().toString());
        TextView quote = Page.text(dialog.getWindow().getDecorView(), "被引用的一段话");
        assertTrue(quote.isTextSelectable());

        // With share true, openSource returns false while nothing handles ACTION_SEND text/plain.
        // Once a handler is registered it returns true, and the chooser wraps a send intent
        // carrying the quote.
        assertFalse(bridge.openSource("notes.txt", "被引用的一段话", true));
        ResolveInfo reader = new ResolveInfo();
        reader.activityInfo = new android.content.pm.ActivityInfo();
        reader.activityInfo.packageName = "com.example.reader";
        reader.activityInfo.name = "Reader";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), reader);
        assertTrue(bridge.openSource("notes.txt", "被引用的一段话", true));
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("被引用的一段话", shared.getStringExtra(Intent.EXTRA_TEXT));

        // A blank name or an empty quote is refused.
        assertFalse(bridge.openSource(" ", "被引用的一段话", false));
        assertFalse(bridge.openSource("notes.txt", "", false));
    }

    /**
     * Presses back, then answers the script the app evaluated, as the page's handler would, with
     * its result string.
     */
    private void back(String pageAnswer) {
        activity.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }

    @Test public void backAsksThePageThenHistoryThenConfirmsExit() {
        SystemClock.sleep(60_000); // a device has been up a while
        // When the page reports it handled back, neither history nor exit is used.
        back("true");
        assertEquals("window.DeepSeekHandleBack?.() === true", shadowOf(web).getLastEvaluatedJavascript());
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(true);
        // The page declines and history exists, so goBack is called once.
        back("false");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        // With nothing left, the first press only shows the exit hint.
        back("false");
        assertEquals(activity.getString(R.string.exit_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // 2100 ms later the hint has lapsed, so this press shows it again instead of exiting; the
        // press right after it finishes the activity.
        SystemClock.sleep(2100);
        back("false");
        assertFalse(activity.isFinishing());
        back("false");
        assertTrue(activity.isFinishing());
    }

    /**
     * Without a stored key the activity shows the key screen with no WebView, and back still needs
     * two presses to exit.
     */
    @Test public void backOnTheKeyScreenConfirmsExitToo() {
        SystemClock.sleep(60_000);
        new ApiKeyStore(activity).clear();
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(fresh.bridgeWebView());
        fresh.onBackPressed();
        assertEquals(fresh.getString(R.string.exit_hint), ShadowToast.getTextOfLatestToast());
        fresh.onBackPressed();
        assertTrue(fresh.isFinishing());
    }

    /**
     * A main-frame GET with a user gesture, so the URL is the only thing that varies between
     * calls.
     */
    private static WebResourceRequest link(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test public void webLinksAndNewWindowsOpenInTheBrowser() {
        // An https link is handed to another app and not loaded. The local asset page loads in the
        // WebView and starts nothing.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link("https://example.com/a")));
        assertEquals("https://example.com/a", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link("file:///android_asset/chat/index.html")));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A new-window request is given a WebView through the transport in the message. A link
        // loaded in that window is also sent out as ACTION_VIEW.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, message));
        WebView window = transport.getWebView();
        assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, link("http://example.com/b")));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/b", browser.getDataString());
    }
}
