package com.dorvevex.dschat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ScrollView;
import android.widget.TextView;

/** Shows a cited source: in the app, or handed to another app in legacy mode. */
final class SourceReader {
    private SourceReader() {}

    /** False for a blank name or quote, or in legacy mode when no app takes the text. */
    static boolean open(Activity activity, String fileName, String quote, boolean legacy) {
        if (fileName == null || fileName.trim().isEmpty() || quote == null || quote.trim().isEmpty()) return false;
        if (legacy) {
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, fileName).putExtra(Intent.EXTRA_TEXT, quote);
            if (send.resolveActivity(activity.getPackageManager()) == null) return false;
            activity.runOnUiThread(() -> activity.startActivity(Intent.createChooser(send, fileName)));
            return true;
        }
        activity.runOnUiThread(() -> {
            if (activity.isFinishing()) return;
            int padding = Math.round(20 * activity.getResources().getDisplayMetrics().density);
            TextView text = new TextView(activity);
            text.setText(quote);
            text.setTextIsSelectable(true);
            text.setTextSize(15);
            text.setPadding(padding, padding / 2, padding, padding);
            ScrollView scroll = new ScrollView(activity);
            scroll.addView(text);
            new AlertDialog.Builder(activity).setTitle(fileName).setView(scroll).setPositiveButton("关闭", null).show();
        });
        return true;
    }
}
