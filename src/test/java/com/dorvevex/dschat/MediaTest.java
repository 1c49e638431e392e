/*
 * Exercises the activity's media paths through the JavaScript bridge and the WebView's chrome
 * client: exporting a base64 archive into Downloads, handing file-chooser and camera results back
 * to the page, listing and reading recent images once READ_MEDIA_IMAGES is granted, and saving a
 * PNG of the WebView for sharing. Each test starts from setUp, which registers MediaStoreStub,
 * launches the chat page with a stored key, and keeps the bridge and resolver. Results that arrive
 * asynchronously are awaited in one of two ways: with Page.until on the latest toast, or with
 * Page.await on scripts delivered to the page. Stored rows and bytes are then checked through the
 * same resolver.
 */
package com.dorvevex.dschat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Export, attachments, recent photos and sharing, on the MediaStore stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class MediaTest {
    private MainActivity activity;
    private MainActivity.AndroidBridge bridge;
    private ContentResolver resolver;
    /**
     * One-slot holder that the file-chooser callback writes into; choose replaces it before each
     * pick, so a result from an earlier pick cannot satisfy a later assertion.
     */
    private Uri[][] picked;

    /**
     * launchChat also clears Page.SCRIPTS, so any delivery awaited later in a test can only come
     * from that test.
     */
    @Before public void setUp() {
        MediaStoreStub.register();
        activity = Page.launchChat().get();
        bridge = Page.bridge(activity);
        resolver = activity.getContentResolver();
    }

    /**
     * Reads the whole stream, and try-with-resources closes it even if the read fails. It is used
     * both for exported files and for images written by image().
     */
    private static byte[] read(ContentResolver resolver, Uri uri) throws Exception {
        try (InputStream input = resolver.openInputStream(uri)) { return input.readAllBytes(); }
    }

    /**
     * The projection fixes the column order, so callers read by index: 0 is the id, 1 the display
     * name, 2 the relative path and 3 the pending flag. The caller closes the cursor.
     */
    private Cursor rows(Uri collection) {
        return resolver.query(collection, new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING }, null, null, null);
    }

    @Test public void exportLeavesTheSameBytesInDownloads() throws Exception {
        // The requested name holds two CJK characters, a space and a question mark; the stored
        // name turns each of those four into an underscore, while letters and the dot stay.
        byte[] zip = "PK\3\4 conversation".getBytes(StandardCharsets.UTF_8);
        bridge.exportFile("我的 history?.zip", Base64.encodeToString(zip, Base64.NO_WRAP));
        // exportFile returns before the write is done, so the appearance of any toast is what
        // marks completion.
        Page.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("历史已导出到：系统下载目录 / DeepSeek Chat", ShadowToast.getTextOfLatestToast());
        try (Cursor cursor = rows(MediaStore.Downloads.EXTERNAL_CONTENT_URI)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("___history_.zip", cursor.getString(1));
            assertEquals("Download/DeepSeek Chat", cursor.getString(2));
            // IS_PENDING back at 0 means the Downloads entry was published after its bytes were
            // written.
            assertEquals(0, cursor.getInt(3));
            // The item URI is built from the id column, and reading it must give back exactly the
            // encoded bytes.
            Uri saved = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cursor.getString(0));
            assertArrayEquals(zip, read(resolver, saved));
            // ExportCheck.verify throws IllegalStateException when the stored bytes differ from
            // the expected ones, which shows the check compares real content.
            assertThrows(IllegalStateException.class, () -> ExportCheck.verify(resolver, saved, "other".getBytes(StandardCharsets.UTF_8)));
        }
    }

    @Test public void exportOfBadDataSaysItFailed() {
        // Input that is not valid base64 must end in the failure toast rather than an exception
        // escaping the bridge call.
        bridge.exportFile("history.zip", "not base64!");
        Page.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("导出失败，请重试", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Only mode, accept types and the capture flag carry values. Title, filename hint and
     * createIntent return null, so the intents checked below are the ones the app builds itself.
     */
    private static WebChromeClient.FileChooserParams params(boolean capture, int mode, String... types) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /**
     * Calls onShowFileChooser on the WebView's chrome client directly, as the page would. The
     * lambda stores whatever array the app hands back, including null.
     */
    private ValueCallback<Uri[]> choose(WebChromeClient.FileChooserParams params) {
        picked = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> picked[0] = value;
        shadowOf(activity.bridgeWebView()).getWebChromeClient().onShowFileChooser(activity.bridgeWebView(), callback, params);
        return callback;
    }

    @Test public void fileChooserHandsPickedUrisBack() {
        // With two accept types and MODE_OPEN_MULTIPLE, the picker wrapped in the chooser must
        // carry both types as EXTRA_MIME_TYPES and allow multiple selection.
        choose(params(false, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/*", "text/plain"));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] { "image/*", "text/plain" }, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent result = new Intent();
        // A multi-pick result arrives as ClipData with two items; both URIs must come back in the
        // same order.
        result.setClipData(ClipData.newRawUri("", Uri.parse("content://files/1")));
        result.getClipData().addItem(new ClipData.Item(Uri.parse("content://files/2")));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[] { Uri.parse("content://files/1"), Uri.parse("content://files/2") }, picked[0]);

        // With a single type in MODE_OPEN, that type goes on the picker as its MIME type, and a
        // single result comes back through getData rather than ClipData.
        choose(params(false, WebChromeClient.FileChooserParams.MODE_OPEN, "text/plain"));
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("text/plain", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/3")));
        assertArrayEquals(new Uri[] { Uri.parse("content://files/3") }, picked[0]);

        choose(params(false, WebChromeClient.FileChooserParams.MODE_OPEN));
        // A cancelled pick with a null data intent must leave null in the slot.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(picked[0]);
    }

    @Test public void cameraHandsTheNewImageBackOrDeletesIt() {
        // When capture is enabled with an image type, the app starts ACTION_IMAGE_CAPTURE
        // directly, with EXTRA_OUTPUT pointing at the entry the photo will be written to.
        choose(params(true, WebChromeClient.FileChooserParams.MODE_OPEN, "image/*"));
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera returns no data intent on success, so the page must be given the URI that was
        // passed as EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] { photo }, picked[0]);

        choose(params(true, WebChromeClient.FileChooserParams.MODE_OPEN, "image/*"));
        capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertNull(picked[0]);
        // After one kept and one cancelled capture, Images holds one row, not two, so the entry
        // made for the cancelled capture was removed.
        try (Cursor cursor = rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) { assertEquals(1, cursor.getCount()); }
    }

    /**
     * Inserts a JPEG row with the given DATE_ADDED and writes real bytes to it, so a later size
     * and data read have content to check.
     */
    private Uri image(String name, long dateAdded, byte[] bytes) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream output = resolver.openOutputStream(uri)) { output.write(bytes); }
        return uri;
    }

    @Test public void recentPhotosAskForAccessThenListNewestFirstAndRead() throws Exception {
        assertFalse(bridge.recentMediaGranted());
        bridge.recentMediaRequest();
        Page.until(() -> shadowOf(activity).getLastRequestedPermission() != null);
        // Only READ_MEDIA_IMAGES is requested, as a single-element array.
        assertArrayEquals(new String[] { Manifest.permission.READ_MEDIA_IMAGES }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        Page.answerPermissions(activity, PackageManager.PERMISSION_GRANTED);
        // The grant reaches the page as a "permission" delivery to __recentMediaDeliver whose
        // payload is exactly {"granted":true}.
        assertEquals("{\"granted\":true}", Page.await("__recentMediaDeliver", "permission", "granted"));
        assertTrue(bridge.recentMediaGranted());

        // Rows are inserted out of date order (1000, 3000, 2000), so a list returned in insertion
        // order fails. Newest DATE_ADDED must come first.
        image("old.jpg", 1_000, new byte[] { 1 });
        Uri newest = image("new.jpg", 3_000, new byte[] { 1, 2, 3 });
        image("middle.jpg", 2_000, new byte[] { 1, 2 });
        bridge.recentMediaList();
        JSONArray list = new JSONArray(Page.await("__recentMediaDeliver", "list", "new.jpg"));
        assertEquals("new.jpg", list.getJSONObject(0).getString("name"));
        assertEquals("middle.jpg", list.getJSONObject(1).getString("name"));
        // size is the byte count written: 3 for new.jpg.
        assertEquals(3, list.getJSONObject(0).getLong("size"));

        // The id taken from the list is passed back to fetch that image, and the delivered base64
        // must decode to the stored bytes.
        bridge.recentMediaData(list.getJSONObject(0).getLong("id"));
        JSONObject data = new JSONObject(Page.await("__recentMediaDeliver", "data", "\"data\""));
        assertArrayEquals(read(resolver, newest), Base64.decode(data.getString("data"), Base64.DEFAULT));
    }

    /**
     * Asks for a PNG share of a title containing a space. The saved file name turns the space into
     * an underscore and adds .png, and the file sits under Pictures in the app's folder. Decoding
     * the bytes to a non-null bitmap proves they form an image.
     */
    private Bitmap shared(boolean sepia) throws Exception {
        assertTrue(bridge.shareMessage("png", "问题 一", sepia));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The shared URI is the EXTRA_STREAM of the intent wrapped in the chooser.
        Uri image = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        try (Cursor cursor = resolver.query(image, new String[] { MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH }, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("问题_一.png", cursor.getString(0));
            assertEquals("Pictures/DeepSeek Chat", cursor.getString(1));
        }
        byte[] png = read(resolver, image);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertNotNull(bitmap);
        return bitmap;
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void shareSavesAPngOfTheChatAndSepiaTonesIt() throws Exception {
        // A device's WebView takes its frame from layout; Robolectric's leaves it empty, so it is given here.
        ReflectionHelpers.setField(activity.bridgeWebView(), "mRight", 320);
        ReflectionHelpers.setField(activity.bridgeWebView(), "mBottom", 400);
        // Both shares use the same WebView and frame, so the two bitmaps differ only by the sepia
        // flag.
        Bitmap plain = shared(false);
        Bitmap sepia = shared(true);
        // The PNG is as wide as the WebView, which is 320 from the frame set above.
        assertEquals(plain.getWidth(), activity.bridgeWebView().getWidth());
        // Pixel (1, 1) is page background; without sepia it equals the light-theme background
        // colour.
        assertEquals(SystemUi.backgroundColor(false), plain.getPixel(1, 1));
        assertEquals(0xffffffee, sepia.getPixel(1, 1)); // white, sepia-toned
        // A format other than png is refused with false.
        assertFalse(bridge.shareMessage("gif", "问题", false));
    }
}
