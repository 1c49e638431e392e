/*
 * Stand-in for the device's MediaStore provider (authority "media"), which Robolectric lacks. Rows
 * live in memory, each row's file in a temporary folder. It answers insert, openFile (behind
 * openOutputStream and openInputStream), update, delete, query and getType on MediaStore's Uris;
 * query sorts by one numeric column ("date_added DESC") and takes no selection. Tests register it; the
 * app never does.
 */
package com.dorvevex.dschat;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.Robolectric;

public final class MediaStoreStub extends ContentProvider {
    private final Map<Long, ContentValues> rows = new TreeMap<>();
    private File folder;
    private long nextId = 1;

    public static MediaStoreStub register() { return Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY); }

    @Override public boolean onCreate() {
        try {
            folder = Files.createTempDirectory("media").toFile();
            folder.deleteOnExit();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The rows of a collection Uri, or the one row of an item Uri. */
    private synchronized List<ContentValues> match(Uri uri) {
        List<ContentValues> found = new ArrayList<>();
        for (ContentValues row : rows.values()) {
            String collection = row.getAsString("collection");
            if (uri.toString().equals(collection) || uri.toString().equals(collection + "/" + row.getAsLong(MediaStore.MediaColumns._ID))) found.add(row);
        }
        return found;
    }

    private File file(ContentValues row) { return new File(folder, String.valueOf(row.getAsLong(MediaStore.MediaColumns._ID))); }

    @Override public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        ContentValues row = new ContentValues(values);
        row.put(MediaStore.MediaColumns._ID, id);
        row.put("collection", uri.toString());
        if (!row.containsKey(MediaStore.MediaColumns.DATE_ADDED)) row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        rows.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<ContentValues> row = match(uri);
        if (row.size() != 1 || row.get(0).getAsLong(MediaStore.MediaColumns._ID) != ContentUris.parseId(uri)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file(row.get(0)), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Unlike MediaStore, update and delete ignore selection and args, so they change every row the
     * Uri matches.
     */
    @Override public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<ContentValues> found = match(uri);
        for (ContentValues row : found) row.putAll(values);
        return found.size();
    }

    @Override public synchronized int delete(Uri uri, String selection, String[] args) {
        List<ContentValues> found = match(uri);
        for (ContentValues row : found) {
            rows.remove(row.getAsLong(MediaStore.MediaColumns._ID));
            file(row).delete();
        }
        return found.size();
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<ContentValues> found = match(uri);
        if (sortOrder != null) {
            String[] order = sortOrder.trim().split("\\s+");
            Comparator<ContentValues> by = Comparator.comparing(row -> row.getAsLong(order[0]), Comparator.nullsFirst(Comparator.naturalOrder()));
            found.sort(order.length > 1 && order[1].equalsIgnoreCase("DESC") ? by.reversed() : by);
        }
        // With no projection, the columns are the first row's keys, including the internal
        // collection column that MediaStore has no equivalent of. With no rows, the cursor has no
        // columns at all.
        String[] columns = projection != null ? projection : found.isEmpty() ? new String[0] : found.get(0).keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : found) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = MediaStore.MediaColumns.SIZE.equals(columns[i]) ? file(row).length() : row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override public String getType(Uri uri) {
        List<ContentValues> found = match(uri);
        return found.size() == 1 ? found.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }
}
