/*
 * Runs a chat interface that is a bundled HTML page in a WebView, behind an API key setup screen
 * built in code. On creation it shows the key form if no key is stored, otherwise the chat. Keys
 * are validated on a background executor and saved only when validation returns no message. The
 * WebView gets several JavaScript bridge objects, and the activity passes file chooser, camera,
 * microphone permission, back-button and theme events between Android and the page. fileCallback
 * and pendingWebPermission each hold at most one open request, and the destroyed flag stops late
 * callbacks from touching the UI.
 */
package com.dorvevex.dschat;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    /**
     * Request code for the file picker; camera results are rewritten to this code in
     * onActivityResult so both paths finish the same pending callback.
     */
    private static final int FILE_CHOOSER = 1001;
    /**
     * Matched in onRequestPermissionsResult to resolve pendingWebPermission.
     */
    private static final int MICROPHONE_PERMISSION = 1002;
    /**
     * Bundled asset page; its file scheme is what the WebViewClient keeps inside the app.
     */
    private static final String START_URL = "file:///android_asset/chat/index.html";
    /**
     * Cached pool that runs key validation and archive export off the UI thread; onDestroy calls
     * shutdownNow, which interrupts running tasks and drops queued ones.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private ApiKeyStore apiKeyStore;
    private WebView webView;
    /**
     * Set first in onDestroy and checked by callbacks posted back from the executor or from
     * JavaScript, so they skip UI work once the activity is gone.
     */
    private boolean destroyed;
    /**
     * The one open page file request, if any; whoever replaces or clears it first calls
     * onReceiveValue, because the WebView expects each chooser callback to be answered once.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * A page microphone request that is waiting on the runtime permission dialog.
     */
    private PermissionRequest pendingWebPermission;
    /**
     * Elapsed-realtime milliseconds of the last back press that showed the exit hint; 0 until
     * then.
     */
    private long lastBackAt;
    private Toast exitToast;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiKeyStore = new ApiKeyStore(this);
        SystemUi.applyTheme(this, SystemUi.isDark(this));
        // A null key means nothing is stored; a stored key skips validation and goes straight to
        // chat.
        if (apiKeyStore.get() == null) showKeySetup(); else showChat();
    }

    private void showKeySetup() {
        LinearLayout setup = new LinearLayout(this);
        setup.setOrientation(LinearLayout.VERTICAL);
        setup.setGravity(Gravity.CENTER_VERTICAL);
        setup.setPadding(dp(28), dp(32), dp(28), dp(32));

        TextView title = text("使用 DeepSeek Chat", 30, SystemUi.primaryTextColor(this));
        title.setTypeface(null, Typeface.BOLD);
        setup.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        TextView hint = text("第一步：输入你的 API Key。验证通过后即可开始对话。", 16, SystemUi.secondaryTextColor(this));
        hint.setPadding(0, dp(14), 0, dp(30));
        setup.addView(hint);

        EditText input = new EditText(this);
        input.setHint("sk-...");
        input.setSingleLine(true);
        input.setTextSize(16);
        // The password variation masks the key, and turning autofill off keeps it from being
        // offered to or saved by autofill services.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        input.setPadding(dp(16), dp(8), dp(16), dp(8));
        setup.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, dp(58)));

        // Empty red label, kept GONE until validation or saving fails.
        TextView error = text("", 14, Color.rgb(197, 48, 48));
        error.setPadding(0, dp(8), 0, dp(4));
        error.setVisibility(View.GONE);
        setup.addView(error);

        Button save = new Button(this);
        save.setText("验证并开始使用");
        save.setTextSize(16);
        setup.addView(save, new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));

        ProgressBar progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(28), dp(28));
        progressParams.gravity = Gravity.CENTER_HORIZONTAL;
        progressParams.topMargin = dp(12);
        setup.addView(progress, progressParams);

        Button key = new Button(this);
        key.setText(R.string.open_platform);
        key.setTextSize(14);
        key.setOnClickListener(v -> openExternal(Uri.parse("https://platform.deepseek.com/api_keys")));
        setup.addView(key, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        TextView disclaimer = text("密钥仅在本机加密保存。对话、附件及语音内容会直接发送给 DeepSeek；本应用不经过第三方服务器。", 13, Color.rgb(111,118,133));
        disclaimer.setPadding(0, dp(20), 0, 0);
        setup.addView(disclaimer);

        // Input is trimmed, and an empty value shows the error without a network call; the button
        // and field are disabled while verifying, so a second tap cannot start another check.
        save.setOnClickListener(v -> {
            String secret = input.getText().toString().trim();
            if (secret.isEmpty()) {
                error.setText(R.string.api_key_required);
                error.setVisibility(View.VISIBLE);
                return;
            }
            save.setEnabled(false);
            input.setEnabled(false);
            progress.setVisibility(View.VISIBLE);
            error.setVisibility(View.GONE);
            verifyKey(secret, message -> {
                // A null message means validation passed, and the key is saved only then; if
                // saving fails the message is still null, so the fallback save-error text is shown
                // instead.
                if (message == null && apiKeyStore.set(secret)) {
                    showChat();
                } else {
                    save.setEnabled(true);
                    input.setEnabled(true);
                    progress.setVisibility(View.GONE);
                    error.setText(message == null ? "无法安全保存密钥，请重试" : message);
                    error.setVisibility(View.VISIBLE);
                }
            });
        });

        // fillViewport lets the vertically centred form fill the screen while still scrolling when
        // it is taller than the viewport.
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(setup, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        SystemUi.installInsets(scroll);
        setContentView(scroll);
    }

    private interface KeyVerificationCallback { void onComplete(String message); }

    /**
     * The network check runs on the executor and its result is posted to the UI thread, where it
     * is dropped if the activity was destroyed meanwhile; callers treat null as success and any
     * other value as the error text.
     */
    private void verifyKey(String secret, KeyVerificationCallback callback) {
        executor.execute(() -> {
            String message = DeepSeekApi.validateApiKey(secret);
            runOnUiThread(() -> { if (!destroyed) callback.onComplete(message); });
        });
    }

    /**
     * Each call builds a new WebView, stores it in webView, and replaces the whole content view.
     */
    private void showChat() {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        webView = new WebView(this);
        webView.setBackgroundColor(SystemUi.backgroundColor(SystemUi.isDark(this)));
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // File access is on so the asset page can load, while the two settings below stop file-URL
        // pages from reading other file URLs or other origins.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // With multiple windows on, target=_blank links and window.open reach onCreateWindow,
        // which sends them to an external app.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Fixed 100% text zoom, no zoom and no wide viewport keep the page layout independent of
        // the system font scale and page meta tags.
        webSettings.setTextZoom(100);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setUseWideViewPort(false);
        // Remote debugging of the page is enabled only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // Each bridge is exposed under the given global name, so page scripts call it as
        // window.DeepSeekAndroid and so on.
        webView.addJavascriptInterface(new AndroidBridge(), "DeepSeekAndroid");
        webView.addJavascriptInterface(new WorkBuddyBridge(this, webView), "WorkBuddyAndroid");
        webView.addJavascriptInterface(new CustomProviderBridge(this, webView), "CustomAndroid");
        webView.addJavascriptInterface(new BackupBridge(this, webView), "BackupAndroid");
        webView.addJavascriptInterface(new FontBridge(this, webView), "FontAndroid");
        webView.addJavascriptInterface(new ScreenBridge(this, webView), "ScreenAndroid");
        webView.addJavascriptInterface(new AvatarBridge(this, webView), "AvatarAndroid");
        webView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // file and about URLs stay in the WebView; everything else goes to openExternal,
                // which opens only http and https and silently ignores other schemes.
                if ("file".equals(uri.getScheme()) || "about".equals(uri.getScheme())) return false;
                openExternal(uri);
                return true;
            }
        });
        webView.setWebChromeClient(new ChatChromeClient());
        // Zero height with weight 1 lets the WebView take all the space left in the vertical
        // layout.
        content.addView(webView, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // Android R and later use ChatWindowInsets; older versions use SystemUi.installInsets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ChatWindowInsets.install(this, content); else SystemUi.installInsets(content);
        setContentView(content);
        webView.loadUrl(START_URL);
    }

    private final class ChatChromeClient extends WebChromeClient {
        /**
         * The new window is a WebView that is never displayed; the first navigation it sees is
         * opened externally and the WebView is destroyed, and returning true tells the WebView a
         * window was supplied.
         */
        @Override public boolean onCreateWindow(WebView source, boolean dialog, boolean gesture, Message resultMsg) {
            WebView redirect = new WebView(MainActivity.this);
            redirect.setWebViewClient(new WebViewClient() {
                @Override public boolean shouldOverrideUrlLoading(WebView target, WebResourceRequest request) {
                    openExternal(request.getUrl());
                    target.destroy();
                    return true;
                }
            });
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(redirect);
            resultMsg.sendToTarget();
            return true;
        }

        @Override public boolean onShowFileChooser(WebView source, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // Any earlier unanswered chooser is resolved as cancelled before the new callback is
            // taken.
            if (fileCallback != null) fileCallback.onReceiveValue(null);
            fileCallback = callback;
            // Capture requests go to the camera; if it cannot start, the callback gets null at
            // once, otherwise it is answered later through onActivityResult.
            if (params.isCaptureEnabled()) {
                if (!AttachmentPicker.startCamera(MainActivity.this)) {
                    fileCallback = null;
                    callback.onReceiveValue(null);
                }
                return true;
            }
            Intent picker = AttachmentPicker.picker(MainActivity.this, params);
            try {
                startActivityForResult(picker, FILE_CHOOSER);
                return true;
            } catch (ActivityNotFoundException e) {
                fileCallback = null;
                callback.onReceiveValue(null);
                Toast.makeText(MainActivity.this, "没有可用的文件选择器", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Only audio capture is supported: requests without it are denied, and a request that also
         * asks for other resources is granted audio only. If RECORD_AUDIO is already held, audio
         * is granted at once; otherwise any older pending request is denied and this one waits for
         * the dialog.
         */
        @Override public void onPermissionRequest(PermissionRequest request) {
            boolean audio = false;
            for (String resource : request.getResources()) if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) audio = true;
            if (!audio) { request.deny(); return; }
            if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                request.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
                return;
            }
            if (pendingWebPermission != null) pendingWebPermission.deny();
            pendingWebPermission = request;
            requestPermissions(new String[] { android.Manifest.permission.RECORD_AUDIO }, MICROPHONE_PERMISSION);
        }
    }

    /**
     * The current key stays in place until the new one validates and is saved.
     */
    private void showChangeKeyDialog() {
        EditText input = new EditText(this);
        input.setHint("输入新的 API Key");
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        int padding = dp(20);
        LinearLayout container = new LinearLayout(this);
        container.setPadding(padding, dp(8), padding, 0);
        container.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("更换 API Key")
                .setMessage("新密钥验证通过后才会替换当前密钥。")
                .setView(container)
                .setNegativeButton("取消", null)
                .setPositiveButton("验证并更换", null)
                .create();
        // The click listener is set after show because getButton returns the button only then, and
        // replacing the default listener keeps the dialog open when validation fails.
        dialog.setOnShowListener(shown -> {
            Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            save.setOnClickListener(v -> {
                String secret = input.getText().toString().trim();
                if (secret.isEmpty()) { input.setError("请输入 API Key"); return; }
                save.setEnabled(false);
                input.setEnabled(false);
                verifyKey(secret, message -> {
                    if (message == null && apiKeyStore.set(secret)) {
                        dialog.dismiss();
                        Toast.makeText(this, "API Key 已更换", Toast.LENGTH_SHORT).show();
                        // Reloading makes the page fetch the new key through the bridge.
                        if (webView != null) webView.reload();
                    } else {
                        save.setEnabled(true);
                        input.setEnabled(true);
                        input.setError(message == null ? "无法安全保存密钥" : message);
                    }
                });
            });
        });
        dialog.show();
    }

    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(color); view.setLineSpacing(0, 1.2f); return view;
    }
    /**
     * Converts dp to pixels with the screen density; at density 2.75, dp(28) = round(77.0) = 77.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private void openExternal(Uri uri) {
        if (!("https".equals(uri.getScheme()) || "http".equals(uri.getScheme()))) return;
        try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (ActivityNotFoundException e) { Toast.makeText(this, "没有可打开链接的应用", Toast.LENGTH_SHORT).show(); }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera capture results are turned into a regular file chooser result
        if (requestCode == AttachmentPicker.CAMERA) { data = AttachmentPicker.finishCamera(this, resultCode); requestCode = FILE_CHOOSER; }
        // Other request codes, or results with no open chooser, are ignored.
        if (requestCode != FILE_CHOOSER || fileCallback == null) return;
        Uri[] result = null;
        // A cancelled pick or missing data leaves result null, which the WebView reads as a
        // cancel; ClipData (multi-select) takes precedence over getData, so picking three images
        // yields an array of three.
        if (resultCode == RESULT_OK && data != null) {
            if (data.getClipData() != null) {
                result = new Uri[data.getClipData().getItemCount()];
                for (int i = 0; i < result.length; i++) result[i] = data.getClipData().getItemAt(i).getUri();
            } else if (data.getData() != null) result = new Uri[] { data.getData() };
        }
        fileCallback.onReceiveValue(result);
        // Cleared so a later chooser request never reuses a callback that has already been
        // answered.
        fileCallback = null;
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // RecentMedia's own request codes are routed to it before the microphone case.
        if (RecentMedia.isRequestCode(requestCode)) {
            RecentMedia.handleResult(this);
            return;
        }
        if (requestCode != MICROPHONE_PERMISSION || pendingWebPermission == null) return;
        // An empty results array, as when the dialog is interrupted, counts as a denial.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
            pendingWebPermission.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
        else {
            pendingWebPermission.deny();
            Toast.makeText(this, "语音输入需要麦克风权限", Toast.LENGTH_SHORT).show();
        }
        pendingWebPermission = null;
    }

    @Override public void onBackPressed() {
        if (webView == null) { confirmExit(); return; }
        // The page gets first claim on back: if its handler returns true the press is consumed,
        // and evaluateJavascript delivers that as the JSON string "true". Otherwise the WebView
        // history is used, then the double-press exit.
        webView.evaluateJavascript("window.DeepSeekHandleBack?.() === true", value -> {
            // The callback is asynchronous, so the activity may already be destroyed when it runs.
            if (destroyed || "true".equals(value)) return;
            if (webView.canGoBack()) webView.goBack(); else confirmExit();
        });
    }

    private void confirmExit() {
        long now = SystemClock.elapsedRealtime();
        // A second press within 2000 ms finishes the activity: a first press at 10000 and a second
        // at 11500 gives 1500, which exits, while a second at 12500 gives 2500, which re-arms the
        // hint.
        if (now - lastBackAt <= 2000) {
            if (exitToast != null) exitToast.cancel();
            finish();
            return;
        }
        lastBackAt = now;
        // The previous hint toast is cancelled so hints do not queue up.
        if (exitToast != null) exitToast.cancel();
        exitToast = Toast.makeText(this, R.string.exit_hint, Toast.LENGTH_SHORT);
        exitToast.show();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the system theme to the window and tells the page through a custom event, so
        // it can follow a day/night change without a reload.
        SystemUi.applyTheme(this, SystemUi.isDark(this));
        if (webView != null) {
            webView.setBackgroundColor(SystemUi.backgroundColor(SystemUi.isDark(this)));
            webView.evaluateJavascript("window.dispatchEvent(new Event('deepseek-system-theme'))", null);
        }
    }

    @Override protected void onDestroy() {
        // The flag is set before teardown so in-flight executor and JavaScript callbacks see it;
        // open chooser and permission requests are answered so the WebView is not left waiting.
        destroyed = true;
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
        if (pendingWebPermission != null) {
            pendingWebPermission.deny();
            pendingWebPermission = null;
        }
        if (webView != null) webView.destroy();
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Decodes a base64 payload and writes it as a zip file on the executor, reporting the result
     * with a toast on the UI thread.
     */
    private void exportArchive(String requestedName, String base64) {
        executor.execute(() -> {
            // Every character outside letters, digits, dot, underscore and hyphen becomes an
            // underscore, so "chat 1/2.zip" becomes "chat_1_2.zip".
            String safeName = requestedName.replaceAll("[^a-zA-Z0-9._-]", "_");
            try {
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                String displayedPath;
                // Android Q and later write through MediaStore into a Downloads subfolder; older
                // versions write to the app-specific external downloads directory, which needs no
                // storage permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, safeName);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "application/zip");
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/DeepSeek Chat");
                    // Hidden from other apps until the write has finished
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    ContentResolver resolver = getContentResolver();
                    Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    if (uri == null) throw new IllegalStateException("Cannot create download");
                    try {
                        try (OutputStream output = resolver.openOutputStream(uri)) {
                            if (output == null) throw new IllegalStateException("Cannot open download");
                            output.write(bytes);
                        }
                    } catch (Exception e) {
                        // A failed write deletes the pending row so no empty download is left
                        // behind, then rethrows to the outer failure toast.
                        resolver.delete(uri, null, null);
                        throw e;
                    }
                    // Values are cleared so the update changes only IS_PENDING and publishes the
                    // finished file.
                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    resolver.update(uri, values, null, null);
                    // The written file is checked against the bytes; any exception it throws ends
                    // in the failure toast.
                    ExportCheck.verify(resolver, uri, bytes);
                    displayedPath = "系统下载目录 / DeepSeek Chat";
                } else {
                    File directory = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "exports");
                    if (!directory.exists() && !directory.mkdirs()) throw new IllegalStateException("Cannot create export directory");
                    File output = new File(directory, safeName);
                    try (FileOutputStream stream = new FileOutputStream(output)) { stream.write(bytes); }
                    displayedPath = output.getAbsolutePath();
                }
                // Any exception in the block, including malformed base64 from Base64.decode, shows
                // the generic failure toast instead.
                runOnUiThread(() -> Toast.makeText(this, "历史已导出到：" + displayedPath, Toast.LENGTH_LONG).show());
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "导出失败，请重试", Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * Accessor for the current chat WebView; null while the key setup screen is shown.
     */
    public WebView bridgeWebView() { return webView; }

    @Override protected void onResume() {
        super.onResume();
        // The app-resume event lets the page refresh its state when the activity returns to the
        // foreground.
        if (webView != null) webView.evaluateJavascript("window.dispatchEvent(new Event('app-resume'))", null);
    }

    /**
     * JavascriptInterface methods run on a WebView-owned background thread, not the UI thread, so
     * any view work is posted with runOnUiThread and checks destroyed.
     */
    public final class AndroidBridge {
        /**
         * A missing key is returned to the page as an empty string rather than null.
         */
        @JavascriptInterface public String getApiKey() { String value = apiKeyStore.get(); return value == null ? "" : value; }
        /**
         * Null or blank values are rejected; the key is stored trimmed, and the return value
         * reports whether it was saved.
         */
        @JavascriptInterface public boolean setApiKey(String secret) { return secret != null && !secret.trim().isEmpty() && apiKeyStore.set(secret.trim()); }
        @JavascriptInterface public void clearApiKey() { apiKeyStore.clear(); }
        @JavascriptInterface public void changeApiKey() { runOnUiThread(() -> { if (!destroyed) showChangeKeyDialog(); }); }
        @JavascriptInterface public String getSystemTheme() { return SystemUi.isDark(MainActivity.this) ? "dark" : "light"; }
        /**
         * Any mode other than "dark", including null, applies the light theme.
         */
        @JavascriptInterface public void setTheme(String mode) {
            boolean dark = "dark".equals(mode);
            runOnUiThread(() -> {
                if (destroyed) return;
                SystemUi.applyTheme(MainActivity.this, dark);
                if (webView != null) webView.setBackgroundColor(SystemUi.backgroundColor(dark));
            });
        }
        @JavascriptInterface public void exportFile(String fileName, String base64Data) {
            // Null arguments are ignored without any toast.
            if (fileName == null || base64Data == null) return;
            exportArchive(fileName, base64Data);
        }

        private SharedPreferences readAloudPrefs() {
            // Private preferences file "chat_ui"; auto_read defaults to false, and commit writes
            // synchronously and returns whether it succeeded.
            return getSharedPreferences("chat_ui", MODE_PRIVATE);
        }

        @JavascriptInterface public boolean getAutoReadEnabled() {
            return readAloudPrefs().getBoolean("auto_read", false);
        }

        @JavascriptInterface public boolean setAutoReadEnabled(boolean enabled) {
            return readAloudPrefs().edit().putBoolean("auto_read", enabled).commit();
        }
        @JavascriptInterface public String getFontCatalog() { return FontCatalog.json(); }
        @JavascriptInterface public String getUiOption(String name) { return UiOptions.read(MainActivity.this, name); }
        @JavascriptInterface public boolean setUiOption(String name, String value) { return UiOptions.write(MainActivity.this, name, value); }
        @JavascriptInterface public boolean officialHasToken() { return OfficialAccount.hasToken(MainActivity.this); }
        @JavascriptInterface public void officialLogin() { OfficialAccount.startLogin(MainActivity.this); }
        @JavascriptInterface public void officialLogout() { OfficialAccount.clear(MainActivity.this); }
        /**
         * The current WebView and the page's callbackId are passed on, so the login result can be
         * delivered back to the matching page callback.
         */
        @JavascriptInterface public void officialPasswordLogin(String callbackId, String account, String password) {
            OfficialAccount.passwordLogin(MainActivity.this.bridgeWebView(), callbackId, account, password);
        }
        @JavascriptInterface public void officialRequest(String callbackId, String path) {
            OfficialAccount.request(MainActivity.this.bridgeWebView(), callbackId, path);
        }
        @JavascriptInterface public boolean openSource(String fileName, String quote, boolean legacy) {
            return SourceReader.open(MainActivity.this, fileName, quote, legacy);
        }
        @JavascriptInterface public boolean shareMessage(String type, String title, boolean sepia) {
            return MessageShare.send(MainActivity.this, type, title, sepia);
        }
        @JavascriptInterface public boolean recentMediaGranted() {
            return RecentMedia.granted(MainActivity.this);
        }
        /**
         * The permission result comes back through onRequestPermissionsResult, which routes it to
         * RecentMedia.handleResult.
         */
        @JavascriptInterface public void recentMediaRequest() {
            RecentMedia.requestAccess(MainActivity.this);
        }
        @JavascriptInterface public void recentMediaList() {
            RecentMedia.listAsync(MainActivity.this);
        }
        @JavascriptInterface public void recentMediaData(long id) {
            RecentMedia.imageDataAsync(MainActivity.this, id);
        }
    }
}
