/*
 * Stand-in (stubs/) for a device's content provider, which Robolectric does not have: each uri
 * path names an SQLite table (content://authority/a/b/c is table a_b_c, a trailing number is a
 * row id), held in memory; the volume "external_primary" is the table of "external", as on a
 * device. query, insert, update and delete work on it and notify the uri's observers, so that
 * loaders reload as on a device.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class TableProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    /** The statements that make the tables. */
    protected abstract String[] schema();

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        for (String sql : schema()) {
            mDb.execSQL(sql);
        }
        return true;
    }

    static String rowId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? last : null;
    }

    private static Uri canonical(Uri uri) {
        return Uri.parse(uri.toString().replace("/external_primary/", "/external/"));
    }

    private static String table(Uri uri) {
        List<String> segments = canonical(uri).getPathSegments();
        return TextUtils.join("_", rowId(uri) == null ? segments : segments.subList(0, segments.size() - 1));
    }

    private static String where(Uri uri, String selection) {
        if (rowId(uri) == null) {
            return selection;
        }
        return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (rowId(uri) == null) {
            return selectionArgs;
        }
        List<String> args = new ArrayList<>();
        args.add(rowId(uri));
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[0]);
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(canonical(uri), null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = mDb.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs),
                null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = ContentUris.withAppendedId(uri, mDb.insertOrThrow(table(uri), null, values));
        notifyChange(row);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDb.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDb.delete(table(uri), where(uri, selection), args(uri, selectionArgs));
        notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every uri, where device providers return the mime type of their uris.
        return null;
    }
}
