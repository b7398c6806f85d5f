/*
 * Editor for one audio file. onCreate reads the file named by the Intent's data through SoundFile
 * and fills the name, start and end fields. save checks the range, writes the chosen span into
 * music_cutter/trimmeds, registers it and returns its MediaStore uri as the result. The two static
 * helpers are shared with MergeFileActivity, which builds its output path and its MediaStore row
 * the same way.
 */
package com.gartevia.audioedit;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gartevia.audioedit.soundfile.SoundFile;
import com.ubgwl.waqfu195.R;

import java.io.File;
import java.io.IOException;

/**
 * Saves a time range of the file given as the Intent's data as a new file of the same format in
 * music_cutter/trimmeds, adds it to the MediaStore and returns its uri.
 */
public class RingdroidEditActivity extends Activity {
    /**
     * Null when the file could not be read; the save listener is then never set, so save() never
     * runs with it null.
     */
    private SoundFile mSoundFile;
    private EditText mName;
    private EditText mStart;
    private EditText mEnd;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.editor);
        mName = findViewById(R.id.name);
        mStart = findViewById(R.id.start);
        mEnd = findViewById(R.id.end);
        TextView info = findViewById(R.id.info);
        View save = findViewById(R.id.save);

        // The data is used as a plain file path, not resolved as a content uri.
        File file = new File(getIntent().getData().toString());
        try {
            mSoundFile = SoundFile.create(file.getPath());
        } catch (IOException e) {
            info.setText(getString(R.string.read_error, e.getMessage()));
            save.setEnabled(false);
            return;
        }
        info.setText(getString(R.string.file_info, file.getName(), mSoundFile.getDuration()));
        String name = file.getName();
        // SoundFile.create only accepts names ending in a dot and a known extension, so
        // lastIndexOf always finds one here; e.g. sine_c.wav becomes sine_c_trim.
        mName.setText(name.substring(0, name.lastIndexOf('.')) + "_trim");
        mStart.setText("0");
        mEnd.setText(String.valueOf(mSoundFile.getDuration()));
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        double start;
        double end;
        try {
            start = Double.parseDouble(mStart.getText().toString());
            end = Double.parseDouble(mEnd.getText().toString());
        } catch (NumberFormatException e) {
            // Unparsable text becomes -1, which the check below rejects like any other bad range.
            start = end = -1;
        }
        // Accepts 0 <= start < end <= duration: on a 3 s file, 1 to 2 passes, while 2 to 1 or 0 to
        // 4 shows the invalid range toast.
        if (start < 0 || start >= end || end > mSoundFile.getDuration()) {
            Toast.makeText(this, R.string.invalid_range, Toast.LENGTH_SHORT).show();
            return;
        }
        File out = outputFile(this, "music_cutter/trimmeds", mName, mSoundFile.getExtension());
        if (out == null) {
            return;
        }
        try {
            mSoundFile.writeFile(out, start, end);
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.write_error, e.getMessage()), Toast.LENGTH_SHORT).show();
            return;
        }
        // The result carries the new row's uri as data for the activity that started this one.
        setResult(RESULT_OK, new Intent().setData(addToMediaStore(this, out, getString(R.string.artist_name))));
        finish();
    }

    /**
     * The file <external storage>/folder/name.extension, its folder made; null, with a message,
     * when the name is empty.
     */
    public static File outputFile(Context context, String folder, EditText name, String extension) {
        // Surrounding spaces are dropped, so a name of only spaces counts as empty; e.g. " loop "
        // with folder music_cutter/trimmeds and extension wav gives <external
        // storage>/music_cutter/trimmeds/loop.wav.
        String text = name.getText().toString().trim();
        if (text.isEmpty()) {
            Toast.makeText(context, R.string.empty_name, Toast.LENGTH_SHORT).show();
            return null;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        return new File(dir, text + "." + extension);
    }

    /**
     * Adds a file to the MediaStore with the given artist and its folder as album, in place of any
     * row for the same path.
     */
    public static Uri addToMediaStore(Context context, File file, String artist) {
        String name = file.getName();
        String extension = RingdroidSelectActivity.getFileExt(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        // The title is the name without its last extension, e.g. both.mp3 gives both.
        values.put(MediaStore.Audio.Media.TITLE, name.substring(0, name.lastIndexOf('.')));
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, file.getParentFile().getName());
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);
        // Only mp3 is mapped specially; any other extension string is appended to audio/.
        values.put(MediaStore.Audio.Media.MIME_TYPE,
                extension.equals("mp3") ? "audio/mpeg" : "audio/" + extension);
        // Paths under external storage go to the external table and other paths to the internal
        // one.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getPath());
        ContentResolver resolver = context.getContentResolver();
        // Deleting any row with the same DATA path first keeps one row per file when a save reuses
        // an earlier name.
        resolver.delete(table, MediaStore.Audio.Media.DATA + "=?", new String[]{file.getPath()});
        return resolver.insert(table, values);
    }
}
