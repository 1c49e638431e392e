package com.dorvevex.dschat;

import android.app.Activity;
import android.webkit.WebView;

/** JavaScript bridge registered as AvatarAndroid; the page's calls to it are yet to be defined. */
public final class AvatarBridge {
    private final Activity activity;
    private final WebView webView;
    public AvatarBridge(Activity activity, WebView webView) { this.activity = activity; this.webView = webView; }
}
