/*
 * Merge screen reusing the editor layout. onCreate takes the ordered file list and the shared
 * extension from the Intent, hides the range fields, lists the names and proposes a default output
 * name. merge then reads every file with SoundFile, joins them into a new file in
 * music_cutter/merged, registers it in the MediaStore, raises RingdroidSelectActivity.IS_MERGED
 * and closes.
 */
package com.gartevia.audioedit.ffmpeg4android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gartevia.audioedit.RingdroidEditActivity;
import com.gartevia.audioedit.RingdroidSelectActivity;
import com.gartevia.audioedit.model.SimpleAudioObject;
import com.gartevia.audioedit.soundfile.SoundFile;
import com.ubgwl.waqfu195.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Joins the files of KEY_DATA, in their order, into one file of KEY_EXTENSION in
 * music_cutter/merged and adds it to the MediaStore.
 */
public class MergeFileActivity extends Activity {
    private ArrayList<SimpleAudioObject> mData;
    private String mExtension;
    private EditText mName;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.editor);
        // The list must be present and non-empty: onCreate iterates it and reads its first item.
        mData = (ArrayList<SimpleAudioObject>) getIntent().getSerializableExtra(RingdroidSelectActivity.KEY_DATA);
        mExtension = getIntent().getStringExtra(RingdroidSelectActivity.KEY_EXTENSION);
        mName = findViewById(R.id.name);
        // The shared layout's start and end fields have no use for a merge.
        findViewById(R.id.start).setVisibility(View.GONE);
        findViewById(R.id.end).setVisibility(View.GONE);

        StringBuilder names = new StringBuilder();
        for (SimpleAudioObject audio : mData) {
            names.append(audio.getAudioName()).append('\n');
        }
        ((TextView) findViewById(R.id.info)).setText(names);
        // e.g. a list starting with sine_a proposes sine_a_merged.
        mName.setText(mData.get(0).getAudioName() + "_merged");
        Button merge = findViewById(R.id.save);
        merge.setText(R.string.merge);
        merge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                merge();
            }
        });
    }

    private void merge() {
        File out = RingdroidEditActivity.outputFile(this, "music_cutter/merged", mName, mExtension);
        if (out == null) {
            return;
        }
        try {
            List<SoundFile> files = new ArrayList<>();
            for (SimpleAudioObject audio : mData) {
                // Every input is read fully before anything is written; one unreadable file, or a
                // mix of formats rejected by join before the output is opened, ends here with the
                // read error toast and no output.
                files.add(SoundFile.create(audio.getAudioPath()));
            }
            SoundFile.join(files, out);
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.read_error, e.getMessage()), Toast.LENGTH_SHORT).show();
            return;
        }
        RingdroidEditActivity.addToMediaStore(this, out, getString(R.string.artist_name));
        // The static flag is raised only after the joined file has been written.
        RingdroidSelectActivity.IS_MERGED = true;
        Toast.makeText(this, getString(R.string.merged_message, out.getName()), Toast.LENGTH_SHORT).show();
        finish();
    }
}
