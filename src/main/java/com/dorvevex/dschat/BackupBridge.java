package com.dorvevex.dschat;

import android.app.Activity;
import android.webkit.WebView;

/** JavaScript bridge registered as BackupAndroid; the page's calls to it are yet to be defined. */
public final class BackupBridge {
    private final Activity activity;
    private final WebView webView;
    public BackupBridge(Activity activity, WebView webView) { this.activity = activity; this.webView = webView; }
}
