package com.dorvevex.dschat;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** The newest photos in MediaStore for the page's recent-photos strip. */
final class RecentMedia {
    private static final int REQUEST = 1004;
    private static final int LIMIT = 60;
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private RecentMedia() {}

    private static String permission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    static boolean granted(Activity activity) {
        return activity.checkSelfPermission(permission()) == PackageManager.PERMISSION_GRANTED;
    }

    static void requestAccess(Activity activity) {
        activity.runOnUiThread(() -> activity.requestPermissions(new String[] { permission() }, REQUEST));
    }

    static boolean isRequestCode(int requestCode) { return requestCode == REQUEST; }

    /** Tells the page whether access is now granted. */
    static void handleResult(Activity activity) {
        try {
            deliver(activity, "permission", new JSONObject().put("granted", granted(activity)).toString());
        } catch (Exception ignored) {
            // put only throws for a null key
        }
    }

    /** Lists up to 60 images, newest first: id, name, mime, size, date (seconds). */
    static void listAsync(Activity activity) {
        IO.execute(() -> {
            String[] columns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_ADDED };
            try (Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    columns, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
                JSONArray items = new JSONArray();
                while (cursor != null && cursor.moveToNext() && items.length() < LIMIT) {
                    items.put(new JSONObject().put("id", cursor.getLong(0)).put("name", cursor.getString(1))
                            .put("mime", cursor.getString(2)).put("size", cursor.getLong(3)).put("date", cursor.getLong(4)));
                }
                deliver(activity, "list", items.toString());
            } catch (Exception e) {
                deliverError(activity, e);
            }
        });
    }

    /** Reads one image and gives it base64 encoded with its id and mime type. */
    static void imageDataAsync(Activity activity, long id) {
        IO.execute(() -> {
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            try {
                byte[] image = ExportCheck.read(activity.getContentResolver(), uri);
                deliver(activity, "data", new JSONObject().put("id", id)
                        .put("mime", activity.getContentResolver().getType(uri))
                        .put("data", Base64.encodeToString(image, Base64.NO_WRAP)).toString());
            } catch (Exception e) {
                deliverError(activity, e);
            }
        });
    }

    private static void deliverError(Activity activity, Exception e) {
        try {
            deliver(activity, "error", new JSONObject().put("error", e.getClass().getSimpleName() + ": " + e.getMessage()).toString());
        } catch (Exception ignored) {
            // put only throws for a null key
        }
    }

    private static void deliver(Activity activity, String kind, String json) {
        activity.runOnUiThread(() -> {
            WebView view = ((MainActivity) activity).bridgeWebView();
            if (view != null) view.evaluateJavascript("window.__recentMediaDeliver&&window.__recentMediaDeliver("
                    + JSONObject.quote(kind) + "," + JSONObject.quote(json) + ")", null);
        });
    }
}
