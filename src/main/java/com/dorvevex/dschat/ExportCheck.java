package com.dorvevex.dschat;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

/** Reads an exported download back to make sure it holds what was written. */
final class ExportCheck {
    private ExportCheck() {}

    /** Throws when the download cannot be read or its bytes differ from the expected ones. */
    static void verify(ContentResolver resolver, Uri uri, byte[] expected) throws Exception {
        if (!Arrays.equals(read(resolver, uri), expected)) throw new IllegalStateException("Download differs from export");
    }

    /** All bytes behind a content Uri; throws when it cannot be opened. */
    static byte[] read(ContentResolver resolver, Uri uri) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream input = resolver.openInputStream(uri)) {
            if (input == null) throw new IllegalStateException("Cannot open " + uri);
            byte[] chunk = new byte[8192];
            int length;
            while ((length = input.read(chunk)) != -1) buffer.write(chunk, 0, length);
        }
        return buffer.toByteArray();
    }
}
