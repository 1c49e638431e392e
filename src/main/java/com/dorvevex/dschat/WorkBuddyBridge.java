/*
 * Exposes WorkBuddyAccount operations to JavaScript in a WebView, one annotated method per
 * operation. Getters return their values directly. billing, claimCheckin and chat take a
 * callbackId and pass the WebView along, so results can be delivered back to the page under that
 * id, and cancel takes the same id. These methods are called on the WebView's JavaScript thread,
 * not the UI thread.
 */
package com.dorvevex.dschat;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/** JavaScript bridge that forwards WorkBuddy account, check-in and chat calls to WorkBuddyAccount. */
public final class WorkBuddyBridge {
    /**
     * Used as the Context for account storage and as the starting point for the login screen.
     */
    private final Activity activity;
    private final WebView webView;
    public WorkBuddyBridge(Activity activity, WebView webView) { this.activity = activity; this.webView = webView; }

    @JavascriptInterface public void login() { WorkBuddyAccount.startLogin(activity); }
    @JavascriptInterface public boolean hasToken() { return WorkBuddyAccount.hasToken(activity); }
    @JavascriptInterface public void logout() { WorkBuddyAccount.clear(activity); }
    @JavascriptInterface public String account() { return WorkBuddyAccount.accountJson(activity); }
    @JavascriptInterface public void refreshAccount() { WorkBuddyAccount.refreshProfile(activity); }
    /**
     * Receives the WebView rather than the activity, since the outcome is reported back to the
     * page by callbackId.
     */
    @JavascriptInterface public void billing(String callbackId) { WorkBuddyAccount.billing(webView, callbackId); }
    @JavascriptInterface public void claimCheckin(String callbackId) { WorkBuddyAccount.claimCheckin(webView, callbackId); }
    @JavascriptInterface public boolean autoCheckin() { return WorkBuddyAccount.autoCheckin(activity); }
    @JavascriptInterface public void setAutoCheckin(boolean enabled) { WorkBuddyAccount.setAutoCheckin(activity, enabled); }
    @JavascriptInterface public String lastAutoCheckin() { return WorkBuddyAccount.lastAutoCheckinDate(activity); }
    @JavascriptInterface public void setLastAutoCheckin(String date) { WorkBuddyAccount.setLastAutoCheckinDate(activity, date); }
    @JavascriptInterface public void chat(String callbackId, String payload) { WorkBuddyAccount.chat(webView, callbackId, payload); }
    /**
     * Only the callbackId is passed, which identifies the request started by chat.
     */
    @JavascriptInterface public void cancel(String callbackId) { WorkBuddyAccount.cancel(callbackId); }
}
