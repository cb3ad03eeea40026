/*
 * Deletes every given path on an AsyncTask worker thread and passes one success flag to the
 * callback in onPostExecute, which AsyncTask runs on the main thread.
 */
package com.ixlerel.dev16586.app790736;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean successful);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean successful = true;
        for (String path : paths) {
            // The &= keeps deleting the remaining paths after a failure, and one failed delete
            // makes the whole result false; with no paths the result stays true.
            successful &= new File(path).delete();
        }
        return successful;
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        callback.onDeleteFinished(successful);
    }
}
