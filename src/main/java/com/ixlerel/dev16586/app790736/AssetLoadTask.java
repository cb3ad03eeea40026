package com.ixlerel.dev16586.app790736;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Loads the head of an asset track, where its tags are.
 */
class AssetLoadTask extends BackgroundLoadTask<AssetFileDescriptor, String> {

    /**
     * Enough for the tags that name a track; pictures beyond it are not needed.
     */
    static final int MAX_BYTES = 256 * 1024;

    private final LoadListener listener;

    AssetLoadTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(AssetFileDescriptor... files) {
        try {
            return readText(files[0].createInputStream(), MAX_BYTES);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        report(listener, result);
    }
}
