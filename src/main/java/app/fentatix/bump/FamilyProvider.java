/*
 * Keeps one summary string in private preferences and serves it read-only to other apps as a
 * one-column cursor. save writes it with commit and throws if the write fails, and query reads it
 * fresh on every call. Every insert, delete and update throws, so save is the only way to change
 * the stored value.
 */
package app.fentatix.bump;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/** Read-only access to the family summary the page saves. */
public class FamilyProvider extends ContentProvider {

    private static final String PREFS = "family";
    private static final String KEY = "summary";

    static void save(Context c, String summary) {
        if (!c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, summary).commit())
            throw new IllegalStateException("could not save the family summary");
    }

    @Override
    public Cursor query(Uri uri, String[] p, String s, String[] a, String sort) {
        // The projection, selection, arguments and sort order are all ignored, and the cursor
        // always has exactly the column "summary".
        MatrixCursor c = new MatrixCursor(new String[]{"summary"});
        String got = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "");
        // A summary that was never saved, or was saved as "", gives zero rows rather than one
        // empty row.
        if (!got.isEmpty()) c.addRow(new Object[]{got});
        return c;
    }

    @Override public boolean onCreate() { return true; }
    /**
     * Every URI gets the same type, since there is only one thing to serve.
     */
    @Override public String getType(Uri uri) { return "application/json"; }
    @Override public Uri insert(Uri uri, ContentValues v) { throw new UnsupportedOperationException("read only"); }
    @Override public int delete(Uri uri, String s, String[] a) { throw new UnsupportedOperationException("read only"); }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException("read only"); }
}
