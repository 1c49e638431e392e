package com.dorvevex.dschat;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Official account web sign-in: after each page load it looks for a token in the page's localStorage. */
public final class LoginActivity extends Activity {
    private static final String READ_STORAGE = "(function(){var o={};for(var i=0;i<localStorage.length;i++){"
            + "var k=localStorage.key(i);o[k]=localStorage.getItem(k);}return JSON.stringify(o);})()";
    private WebView webView;
    private TextView status;
    /** Volatile because onDestroy sets it on the main thread while a check thread reads it. */
    private volatile boolean cancelled;
    private volatile boolean saved;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xffffffff);
        status = new TextView(this); status.setText("请在页面中登录 DeepSeek 账号"); status.setTextSize(13); status.setTextColor(0xff666666);
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        status.setPadding(padding, padding, padding, padding);
        root.addView(status, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        webView = new WebView(this);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setDatabaseEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                if (!cancelled && !saved) view.evaluateJavascript(READ_STORAGE, LoginActivity.this::checkStorage);
            }
        });
        root.addView(webView, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(root);
        webView.loadUrl(OfficialAccount.HOST + "/sign_in");
    }

    /** Collects token candidates from each stored value and saves the first the server accepts. */
    private void checkStorage(String result) {
        List<String> candidates = new ArrayList<>();
        try {
            Object text = new JSONTokener(result).nextValue();
            if (!(text instanceof String)) return;
            JSONObject storage = new JSONObject((String) text);
            for (Iterator<String> keys = storage.keys(); keys.hasNext(); ) {
                OfficialAccount.collectTokens(new JSONTokener(storage.optString(keys.next())), candidates, 0);
            }
        } catch (Exception ignored) {
            return;
        }
        if (candidates.isEmpty()) return;
        new Thread(() -> {
            for (String token : candidates) {
                if (cancelled || saved) return;
                try {
                    if (!OfficialAccount.syncGet("/api/v0/users/current", token).startsWith("200 ")) continue;
                } catch (Exception e) {
                    continue;
                }
                if (!OfficialAccount.setToken(this, token)) continue;
                saved = true;
                runOnUiThread(() -> { if (!cancelled) { setResult(RESULT_OK, new Intent()); finish(); } });
                return;
            }
        }).start();
    }

    @Override protected void onDestroy() {
        cancelled = true;
        if (webView != null) { webView.stopLoading(); webView.destroy(); webView = null; }
        super.onDestroy();
    }
}
