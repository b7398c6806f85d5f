/*
 * Stand-in (stubs/) for the device's MediaStore provider (authority "media"): the internal and
 * external audio tables, and the mime type of a row for getType.
 */
package stubs;

import android.database.Cursor;
import android.net.Uri;

public class MediaStoreProvider extends TableProvider {
    private static final String COLUMNS = " (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT,"
            + " title_key TEXT, artist TEXT, album TEXT, mime_type TEXT, is_ringtone INTEGER DEFAULT 0,"
            + " is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0)";

    @Override
    protected String[] schema() {
        return new String[]{
                "CREATE TABLE internal_audio_media" + COLUMNS,
                "CREATE TABLE external_audio_media" + COLUMNS,
                "CREATE TRIGGER internal_key AFTER INSERT ON internal_audio_media BEGIN UPDATE"
                        + " internal_audio_media SET title_key = lower(new.title) WHERE _id = new._id; END",
                "CREATE TRIGGER external_key AFTER INSERT ON external_audio_media BEGIN UPDATE"
                        + " external_audio_media SET title_key = lower(new.title) WHERE _id = new._id; END",
        };
    }

    @Override
    public String getType(Uri uri) {
        if (rowId(uri) == null) {
            return "vnd.android.cursor.dir/audio";
        }
        try (Cursor c = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
