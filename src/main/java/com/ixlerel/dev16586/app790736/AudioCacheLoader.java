/*
 * Each request runs on the IntentService worker thread, one after another. The volatile task field
 * lets onDestroy, which runs on the main thread, cancel a load in progress. The handler ends every
 * request that returns normally with one local broadcast, whose action is the prefix plus the
 * result word, and it does so even when the file name is missing.
 */
package com.ixlerel.dev16586.app790736;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache map file and registers the map with AudioCacheService under the file's name, then
 * reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras, among them the
 * merge flag.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.ixlerel.dev16586.app790736.AudioCacheLoader.broadcast.";
    static final String EXTRA_FILENAME = "com.ixlerel.dev16586.app790736.extra.FILENAME";

    /**
     * Holds a signal only while a load runs and is null otherwise; it is volatile because
     * onDestroy reads it on a different thread from the one that writes it.
     */
    private volatile CancelableTask task;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        final CancelableTask running = task;
        if (running != null) {
            running.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
        // Stays ERROR when the file name is null or empty, or when the load throws an IOException
        // other than FileNotFoundException, which includes a file that is not a cache map.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            final AudioCacheMap map = new AudioCacheMap();
            final CancelableTask signal = new CancelSignal();
            task = signal;
            try {
                map.load(this, filename, signal);
                // A cancelled load returns before parsing, so the partial map is dropped here
                // rather than registered.
                if (signal.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCacheMap(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
            task = null;
        }
        final Intent reply = new Intent(BROADCAST_PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all of the request's extras, the file name among them, lets a receiver match
        // this reply to the request it sent.
        if (intent != null && intent.getExtras() != null) {
            reply.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
