/*
 * Immutable name and path pair for one merge candidate; being Serializable lets a list of them
 * travel as an Intent extra to MergeFileActivity, which shows the name and opens the path.
 */
package com.gartevia.audioedit.model;

import java.io.Serializable;

/**
 * An audio file of the merge list: its title and path. Serializable, as it travels in an Intent.
 */
public class SimpleAudioObject implements Serializable {
    private final String mAudioName;
    private final String mAudioPath;

    public SimpleAudioObject(String audioName, String audioPath) {
        mAudioName = audioName;
        mAudioPath = audioPath;
    }

    public String getAudioName() {
        return mAudioName;
    }

    public String getAudioPath() {
        return mAudioPath;
    }
}
