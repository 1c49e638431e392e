/*
 * Feeds Android window inset sizes to a WebView as CSS custom properties, so the page can lay
 * itself out edge to edge behind transparent system bars. install makes the window draw behind the
 * bars, registers one instance as both the inset listener and the IME animation callback, and
 * schedules delayed status-bar pushes, font injection and left-edge gesture exclusion. onApply
 * records the latest insets and applies them unless an IME animation is running; during one,
 * onProgress applies each frame and onEnd re-applies the recorded final insets. Each push converts
 * pixels to CSS pixels by display density and runs a script in the first WebView found under the
 * root view.
 */
package com.dorvevex.dschat;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.webkit.WebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ChatWindowInsets extends WindowInsetsAnimation.Callback {

    private final View root;
    /**
     * Set only from onPrepare of an IME animation until its onEnd; while it is set, onApply skips
     * applying, so the per-frame values from onProgress are not overwritten.
     */
    private WindowInsetsAnimation imeAnimation;
    private WindowInsets finalInsets;
    /**
     * Raw status-bar top last sent by pushStatusBar; -1 lets the first call through.
     */
    private int pushedStatusBar = -1;

    public static void install(Activity activity, View contentView) {
        activity.getWindow().setDecorFitsSystemWindows(false);
        forceTransparentBars(activity);

        ChatWindowInsets h = new ChatWindowInsets(contentView);
        contentView.setWindowInsetsAnimationCallback(h);
        contentView.setOnApplyWindowInsetsListener(h::onApply);

        excludeLeftEdgeGesture(contentView);

        // The pushes are delayed and repeated because root insets or the WebView may not exist
        // yet; an unchanged top inset returns early. The second font injection is a no-op in the
        // page once the style element with id ds-system-font exists.
        contentView.postDelayed(() -> h.pushStatusBar(contentView), 600);
        contentView.postDelayed(() -> h.injectSystemFont(contentView), 2600);
        contentView.postDelayed(() -> h.injectSystemFont(contentView), 5000);
        contentView.postDelayed(() -> h.pushStatusBar(contentView), 1800);

    }

    private void pushStatusBar(View any) {
        WindowInsets ins = any.getRootWindowInsets();
        if (ins == null) return;
        int topPx = ins.getInsets(WindowInsets.Type.statusBars()).top;
        if (topPx == pushedStatusBar) return;
        pushedStatusBar = topPx;
        float d = root.getResources().getDisplayMetrics().density;
        if (d <= 0f) d = 1f;
        // Example: a 96 px status bar at density 2.75 gives round(34.9) = 35 CSS px.
        int topCss = Math.round(topPx / d);
        int botCss = Math.round(ins.getInsets(
            WindowInsets.Type.navigationBars()).bottom / d);
        final String js =
            "(function(){var r=document.documentElement.style;"
            + "r.setProperty('--ds-safe-top','" + topCss + "px');"
            + "r.setProperty('--ds-safe-bottom','" + botCss + "px');"
            + "})();";
        root.post(() -> {
            WebView w = findWebView(root);
            if (w != null) w.evaluateJavascript(js, null);
        });
    }

    private void injectSystemFont(View any) {
        String fontPath = findThemeFont();
        // Without a usable font file, nothing is injected.
        if (fontPath == null) return;
        final String js =
            "(function(){"
            // Already injected? Then the font is already in use, nothing to do.
            + "if(document.getElementById('ds-system-font'))return 'already';"
            // Inject a single @font-face pointing to the theme font.
            + "var st=document.createElement('style');"
            + "st.id='ds-system-font';"
            + "st.textContent="
            + "\"@font-face{font-family:'DSSystemFont';src:url('file://"
            + fontPath
            + "') format('truetype');font-weight:400 470;font-style:normal;font-display:swap;}\"+"
            + "\":root,body{--dsw-font-family:'DSSystemFont',system-ui,-apple-system,'Segoe UI',Roboto,'Helvetica Neue',sans-serif!important;font-synthesis-weight:none;}\";"
            + "document.head.appendChild(st);"
            + "return 'ok';"
            + "})()";
        root.post(() -> {
            WebView w = findWebView(root);
            if (w != null) w.evaluateJavascript(js, null);
        });
    }

    private static String findThemeFont() {
        String[] candidates = {
            "/data/system/theme/fonts/Roboto-Regular.ttf",
            "/data/system/theme/fonts/Miui-Regular.ttf",
        };
        for (String p : candidates) {
            File f = new File(p);
            // Takes the first candidate that exists, is readable and is larger than 1024 bytes;
            // smaller files are passed over.
            if (f.exists() && f.canRead() && f.length() > 1024) return p;
        }
        return null;
    }

    private ChatWindowInsets(View root) {
        // DISPATCH_MODE_STOP keeps the animation from being dispatched on to the root's child
        // views.
        super(DISPATCH_MODE_STOP);
        this.root = root;
    }

    private void pushCurrent(View any) {
        WindowInsets ins = any.getRootWindowInsets();
        if (ins == null) return;

        Insets bars = ins.getInsets(WindowInsets.Type.systemBars()
            | WindowInsets.Type.displayCutout());
        int imebot = ins.getInsets(WindowInsets.Type.ime()).bottom;
        // The larger of the bar and keyboard bottoms is used, because an open keyboard covers the
        // navigation bar.
        int bottom = Math.max(bars.bottom, imebot);
        pushInsets(bars.top, bottom, bars.left, bars.right);
    }

    private WindowInsets onApply(View v, WindowInsets insets) {
        finalInsets = insets;

        if (imeAnimation == null) applyPadding(insets);
        return insets;
    }

    @Override
    public void onPrepare(WindowInsetsAnimation animation) {
        // Only animations that include the IME are tracked; a bars-only animation leaves
        // imeAnimation null, so onProgress ignores it.
        if ((animation.getTypeMask() & WindowInsets.Type.ime()) != 0) {
            imeAnimation = animation;
        }
    }

    @Override
    public WindowInsets onProgress(WindowInsets insets,
                                   List<WindowInsetsAnimation> running) {
        if (imeAnimation != null) applyPadding(insets);
        return insets;
    }

    @Override
    public void onEnd(WindowInsetsAnimation animation) {
        // The identity check leaves state alone when some other animation ends.
        if (imeAnimation == animation) {
            imeAnimation = null;

            // finalInsets holds the last insets onApply received during the animation, so the
            // layout settles on the end state.
            if (finalInsets != null) applyPadding(finalInsets);
        }
    }

    /**
     * Raw pixel values from the last applied insets; -1 forces the first call through.
     */
    private int lastTop = -1, lastBottom = -1, lastIme = -1, lastBottomRaw = -1;

    private void applyPadding(WindowInsets insets) {
        int ime    = insets.getInsets(WindowInsets.Type.ime()).bottom;
        int top    = insets.getInsets(WindowInsets.Type.statusBars()).top;
        int bot    = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
        // Returns when none of the three raw values changed, so repeated identical frames produce
        // no script.
        if (ime == lastIme && top == lastTop && bot == lastBottomRaw) return;
        lastIme = ime;
        lastTop = top;
        lastBottomRaw = bot;

        float d = root.getResources().getDisplayMetrics().density;
        if (d <= 0f) d = 1f;
        int topCss    = Math.round(top / d);
        // Example: nav 63 px and IME 840 px at density 2.625 give max(63, 840) / 2.625 = 320 CSS
        // px.
        int bottomCss = Math.round(Math.max(bot, ime) / d);

        imeBottomCss = Math.round(ime / d);

        // imeMaxCss is the tallest keyboard height seen since it last closed, and the ratio is the
        // current height over it: with a max of 320 and a current height of 160, the pushed ratio
        // is 0.5000.
        if (imeBottomCss > imeMaxCss) imeMaxCss = imeBottomCss;
        imeRatio = (imeMaxCss > 0)
                 ? Math.min(1f, (float)imeBottomCss / imeMaxCss)
                 : 0f;
        pushInsets(topCss, bottomCss, 0, 0);

        // The reset happens after the push, so the next opening starts a fresh maximum.
        if (imeBottomCss == 0) {
            imeMaxCss = 0;
            imeRatio  = 0f;
        }
    }

    /**
     * State shared with pushInsets, which reads whatever values are current, so applyPadding sets
     * them before calling it.
     */
    private int imeBottomCss = 0;
    private int imeMaxCss    = 0;
    private float imeRatio   = 0f;

    private void pushInsets(int top, int bottom, int left, int right) {
        // The script marks the root element with data-ds-native-ime, sets the four safe-area
        // properties plus the IME height and ratio, and toggles data-ds-ime to open while the
        // keyboard height is above zero. Locale.US keeps a dot as the decimal separator.
        final String js =
            "(function(){"
            + "var r=document.documentElement.style;"
            + "document.documentElement.setAttribute('data-ds-native-ime','1');"
            + "r.setProperty('--ds-safe-top','" + top + "px');"
            + "r.setProperty('--ds-safe-bottom','" + bottom + "px');"
            + "r.setProperty('--ds-safe-left','" + left + "px');"
            + "r.setProperty('--ds-safe-right','" + right + "px');"
            + "r.setProperty('--ds-ime-bottom','" + imeBottomCss + "px');"
            + "r.setProperty('--ds-ime-ratio','"
            + String.format(Locale.US, "%.4f", imeRatio) + "');"
            + "if('" + imeBottomCss + "' > 0){"
            + "document.documentElement.setAttribute('data-ds-ime','open');"
            + "}else{"
            + "document.documentElement.removeAttribute('data-ds-ime');"
            + "}"
            + "})();";

        // Posting runs the evaluation on the root view's UI thread. The WebView is looked up when
        // the post runs, and if none is found the script is dropped.
        root.post(() -> {
            WebView w = findWebView(root);
            if (w != null) {
                w.evaluateJavascript(js, null);
            }
        });
    }

    /**
     * Depth-first search in child order that returns the view itself if it is a WebView, or the
     * first WebView found below it.
     */
    private static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = findWebView(g.getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    private static void excludeLeftEdgeGesture(View contentView) {

        applyExclusion(contentView);
        // Reapplied after delays because the size is zero before layout, and then applyExclusion
        // returns without effect.
        contentView.postDelayed(() -> applyExclusion(contentView), 300);
        contentView.postDelayed(() -> applyExclusion(contentView), 1200);
    }

    private static void applyExclusion(View contentView) {
        View target = findWebView(contentView);
        if (target == null) target = contentView;
        int w = target.getWidth(), h = target.getHeight();
        if (w <= 0 || h <= 0) return;

        // The strip is 200 px or a quarter of the width, whichever is smaller: a width of 1080
        // gives 200, and 600 gives 150.
        int edge = Math.min(200, w / 4);
        List<Rect> rects = new ArrayList<>();
        rects.add(new Rect(0, 0, edge, h));
        target.setSystemGestureExclusionRects(rects);
        // The same rectangle is also set on contentView, measured in that view's own coordinates.
        if (target != contentView) contentView.setSystemGestureExclusionRects(rects);
    }

    private static void forceTransparentBars(Activity a) {
        Window w = a.getWindow();
        w.setStatusBarColor(Color.TRANSPARENT);
        w.setNavigationBarColor(Color.TRANSPARENT);
        // Contrast enforcement setters are called only from API 29, and setDecorFitsSystemWindows
        // only from API 30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            w.setNavigationBarContrastEnforced(false);
            w.setStatusBarContrastEnforced(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            w.setDecorFitsSystemWindows(false);
        }
    }
}
