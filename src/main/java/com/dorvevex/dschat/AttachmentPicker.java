package com.dorvevex.dschat;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebChromeClient.FileChooserParams;

import java.util.ArrayList;
import java.util.List;

/** Intents for the page's file inputs: the document picker and the camera. */
final class AttachmentPicker {
    static final int CAMERA = 1003;
    /** The image the camera is writing into, until finishCamera hands it on or deletes it. */
    private static Uri pendingPhoto;

    private AttachmentPicker() {}

    /** The chooser for the input's accept types; several files when the input allows them. */
    static Intent picker(Activity activity, FileChooserParams params) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        List<String> types = new ArrayList<>();
        if (params.getAcceptTypes() != null) {
            for (String type : params.getAcceptTypes()) if (type != null && !type.trim().isEmpty()) types.add(type.trim());
        }
        intent.setType(types.size() == 1 ? types.get(0) : "*/*");
        if (types.size() > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
        if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        return Intent.createChooser(intent, "选择文件");
    }

    /** Creates a new image in MediaStore and has a camera app fill it; false when either is missing. */
    static boolean startCamera(Activity activity) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/DeepSeek Chat");
        Uri photo;
        try {
            photo = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            return false;
        }
        if (photo == null) return false;
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, photo)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            pendingPhoto = photo;
            activity.startActivityForResult(capture, CAMERA);
            return true;
        } catch (ActivityNotFoundException e) {
            pendingPhoto = null;
            activity.getContentResolver().delete(photo, null, null);
            return false;
        }
    }

    /** The taken image as a chooser result on RESULT_OK; otherwise the empty image is deleted and null given. */
    static Intent finishCamera(Activity activity, int resultCode) {
        Uri photo = pendingPhoto;
        pendingPhoto = null;
        if (photo == null) return null;
        if (resultCode == Activity.RESULT_OK) return new Intent().setData(photo);
        activity.getContentResolver().delete(photo, null, null);
        return null;
    }
}
