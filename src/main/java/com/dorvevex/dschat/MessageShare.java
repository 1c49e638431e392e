package com.dorvevex.dschat;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import java.io.OutputStream;
import java.util.concurrent.FutureTask;

/** Shares the chat as an image: draws the WebView, saves it to Pictures/DeepSeek Chat, opens the share sheet. */
final class MessageShare {
    private MessageShare() {}

    /** False for a type other than "png" or "jpeg", when there is nothing to draw, or when saving fails. */
    static boolean send(Activity activity, String type, String title, boolean sepia) {
        boolean png = "png".equals(type);
        if (!png && !"jpeg".equals(type)) return false;
        FutureTask<Boolean> task = new FutureTask<>(() -> share(activity, png, title, sepia));
        if (Looper.myLooper() == Looper.getMainLooper()) task.run(); else activity.runOnUiThread(task);
        try {
            return task.get();
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean share(Activity activity, boolean png, String title, boolean sepia) throws Exception {
        WebView view = ((MainActivity) activity).bridgeWebView();
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) return false;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(SystemUi.backgroundColor(SystemUi.isDark(activity)));
        view.draw(canvas);
        if (sepia) toSepia(bitmap);

        String name = (title == null || title.trim().isEmpty() ? "DeepSeek" : title.trim()).replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
        if (name.length() > 60) name = name.substring(0, 60);
        String mime = png ? "image/png" : "image/jpeg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name + (png ? ".png" : ".jpg"));
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/DeepSeek Chat");
        ContentResolver resolver = activity.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) return false;
        try (OutputStream output = resolver.openOutputStream(uri)) {
            if (output == null || !bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, output)) {
                resolver.delete(uri, null, null);
                return false;
            }
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(send, "分享回复"));
        return true;
    }

    /** Tones every pixel with the classic sepia weights, keeping its alpha. */
    private static void toSepia(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i], r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            int sr = Math.min(255, (int) (0.393 * r + 0.769 * g + 0.189 * b));
            int sg = Math.min(255, (int) (0.349 * r + 0.686 * g + 0.168 * b));
            int sb = Math.min(255, (int) (0.272 * r + 0.534 * g + 0.131 * b));
            pixels[i] = (c & 0xff000000) | (sr << 16) | (sg << 8) | sb;
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
