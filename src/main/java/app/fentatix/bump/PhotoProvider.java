/*
 * Exposes exactly one content URI, built by captureUri(), that maps to capture.jpg in the app's
 * cache directory. Every entry point other than getType first compares the incoming URI with that
 * one. openFile hands out a descriptor in whatever mode the caller asks for, and query reports the
 * name and current size. Insert, delete and update always throw.
 */
package app.fentatix.bump;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves one file, the latest captured photo in the app's cache, overwritten each time.
 */
public class PhotoProvider extends ContentProvider {

    static final String AUTHORITY = "app.fentatix.bump.photos";

    static Uri captureUri() {
        return Uri.parse("content://" + AUTHORITY + "/capture.jpg");
    }

    private File capture() {
        return new File(getContext().getCacheDir(), "capture.jpg");
    }

    private void check(Uri uri) throws FileNotFoundException {
        // Only the exact URI from captureUri passes; anything else gets FileNotFoundException,
        // since openFile below always opens the same cache file whatever path was asked for.
        if (!captureUri().equals(uri)) {
            throw new FileNotFoundException("no such photo " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        check(uri);
        // parseMode turns a mode string such as "r" or "rw" into flags, so callers can write the
        // photo as well as read it.
        return ParcelFileDescriptor.open(capture(), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Unlike openFile, an unknown URI here yields null rather than an exception.
        if (!captureUri().equals(uri)) return null;
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        // File.length() is 0 when the file does not exist yet, so before the first capture the
        // size column reads 0.
        cursor.addRow(new Object[] { "capture.jpg", capture().length() });
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read and write only");
    }

    @Override
    public int delete(Uri uri, String where, String[] args) {
        throw new UnsupportedOperationException("read and write only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] args) {
        throw new UnsupportedOperationException("read and write only");
    }
}
