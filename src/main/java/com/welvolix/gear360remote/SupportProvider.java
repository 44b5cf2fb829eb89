/*
 * Serves the diagnostic reports that MainActivity shares as content://<package>.support/<name>,
 * read-only, from cache/reports and nowhere else.
 */
package com.welvolix.gear360remote;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class SupportProvider extends ContentProvider {
    @Override public boolean onCreate() {
        return true;
    }

    private File report(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // The size check runs first, so a URI with no path segments is rejected before the
        // possibly null name is used.
        if (uri.getPathSegments().size() != 1 || name.contains("/") || name.startsWith(".")) throw new FileNotFoundException("No such report");
        File file = new File(new File(getContext().getCacheDir(), "reports"), name);
        // A missing name and a directory both give the same FileNotFoundException.
        if (!file.isFile()) throw new FileNotFoundException("No such report");
        return file;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted; "w", "rw" and "rt" all end in SecurityException.
        if (!"r".equals(mode)) throw new SecurityException("Reports are read-only");
        return ParcelFileDescriptor.open(report(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Projection, selection and order are ignored. The query returns one row with the display name
     * and size that a receiving app reads, or null when report rejects the URI.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        try {
            File file = report(uri);
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override public String getType(Uri uri) {
        // Every URI, even one naming no report, reports text/plain.
        return "text/plain";
    }

    /**
     * insert, delete and update all throw, so the provider never changes a report.
     */
    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Reports are read-only");
    }

    @Override public int delete(Uri uri, String selection, String[] arguments) {
        throw new UnsupportedOperationException("Reports are read-only");
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        throw new UnsupportedOperationException("Reports are read-only");
    }
}
