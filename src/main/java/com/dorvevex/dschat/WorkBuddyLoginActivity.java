/*
 * Shows a sign-in screen with a header, a close button, a status line and a WebView for WorkBuddy
 * OAuth login. onCreate builds the views and then starts startOAuth. On a background thread,
 * startOAuth fetches a state and an authorization URL, loads the URL and polls with the state
 * until a token arrives. It then fetches the profile, saves both and finishes with RESULT_OK.
 * onDestroy sets the cancelled flag, which stops polling and stops any queued UI updates from
 * touching destroyed views.
 */
package com.dorvevex.dschat;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final class WorkBuddyLoginActivity extends Activity {
    /**
     * A fixed mobile Chrome user agent sent by the login WebView.
     */
    private static final String UA = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36";
    private WebView webView;
    private TextView status;
    /**
     * Volatile because onDestroy writes it on the main thread while the polling thread reads it.
     */
    private volatile boolean cancelled;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(0xffffffff);
        getWindow().setNavigationBarColor(0xffffffff);
        // The bars are white, so the light flags switch their icons to dark to keep them visible.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xffffffff);
        FrameLayout header = new FrameLayout(this); header.setBackgroundColor(0xffffffff);
        TextView title = new TextView(this); title.setText("登录 WorkBuddy"); title.setTextSize(17); title.setTypeface(null, android.graphics.Typeface.BOLD); title.setTextColor(0xff17181a);
        header.addView(title, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        TextView close = new TextView(this); close.setText("✕"); close.setTextSize(15); close.setGravity(Gravity.CENTER); close.setTextColor(0xff17181a);
        GradientDrawable b = new GradientDrawable(); b.setShape(GradientDrawable.OVAL); b.setColor(0xffeeeeee); close.setBackground(b);
        // Finishing here sets no result, so the caller receives the default RESULT_CANCELED. The
        // resulting onDestroy also stops the polling thread.
        close.setOnClickListener(v -> finish());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER_VERTICAL|Gravity.START); lp.leftMargin = dp(14); header.addView(close, lp);
        root.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)));
        status = new TextView(this); status.setText("正在打开 WorkBuddy 登录…"); status.setTextSize(13); status.setTextColor(0xff666666); status.setPadding(dp(16), dp(8), dp(16), dp(8));
        root.addView(status, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        webView = new WebView(this);
        WebSettings s = webView.getSettings();
        // Turning off multiple windows makes window.open navigations load in this same WebView
        // instead of a new window.
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setDatabaseEnabled(true); s.setJavaScriptCanOpenWindowsAutomatically(true); s.setSupportMultipleWindows(false);
        s.setUserAgentString(UA); s.setSupportZoom(false); s.setBuiltInZoomControls(false); s.setDisplayZoomControls(false); s.setUseWideViewPort(false); s.setLoadWithOverviewMode(false); s.setTextZoom(100);
        // Third-party cookies are accepted for this WebView only, alongside first-party cookies.
        CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        // A plain WebViewClient keeps redirects inside this WebView instead of handing them to an
        // external browser.
        webView.setWebViewClient(new WebViewClient());
        // Zero height with weight 1 lets the WebView fill all space below the header and status
        // line.
        root.addView(webView, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(root);
        startOAuth();
    }

    private void startOAuth() {
        new Thread(() -> {
            try {
                JSONObject start = WorkBuddyAccount.oauthStart();
                String st = start.optString("state"), url = start.optString("authUrl");
                // Thrown errors reach the outer catch, which shows the failure message in the
                // status line.
                if (st.isEmpty() || url.isEmpty()) throw new Exception("登录服务没有返回授权地址");
                // Checked again on the UI thread because the activity may have been destroyed
                // since the background work began.
                runOnUiThread(() -> { if (!cancelled) { status.setText("请在页面中完成登录"); webView.loadUrl(url); } });
                // Poll for the token every 1.5 s, up to 400 attempts; poll errors just count as a miss.
                for (int i=0;i<400&&!cancelled;i++) {
                    // Sleeps before each poll. 400 polls × 1.5 s gives at most about 600 s of
                    // waiting.
                    Thread.sleep(1500);
                    JSONObject tok;
                    try {
                        // A null result means sign-in is not finished yet, so the loop tries
                        // again.
                        tok = WorkBuddyAccount.oauthPoll(st); if (tok==null) continue;
                    } catch (Exception ignored) { continue; }
                    // Unlike poll errors, a failure here or in saveOAuth ends the login through
                    // the outer catch.
                    JSONObject prof = WorkBuddyAccount.oauthProfile(tok.optString("accessToken"), tok.optString("domain"));
                    WorkBuddyAccount.saveOAuth(this, tok, prof);
                    runOnUiThread(() -> { if (!cancelled) { setResult(RESULT_OK, new Intent()); finish(); } });
                    return;
                }
                // Reached on timeout, or when cancelled, in which case nothing is shown.
                if (!cancelled) runOnUiThread(() -> status.setText("登录超时，请返回重试"));
            } catch (Exception e) { if (!cancelled) runOnUiThread(() -> status.setText("登录失败：" + e.getMessage())); }
        }).start();
    }

    /**
     * Converts dp to pixels. At density 2.75, dp(32) = round(88.0) = 88 px.
     */
    private int dp(int v){ return Math.round(v*getResources().getDisplayMetrics().density); }
    /**
     * The WebView is stopped and destroyed after cancelled is set. Setting it to null guards
     * against a second cleanup.
     */
    @Override protected void onDestroy(){ cancelled=true; if(webView!=null){ webView.stopLoading(); webView.destroy(); webView=null; } super.onDestroy(); }
}
