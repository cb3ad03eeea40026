/*
 * doInBackground opens only the first URL and gives null for any status but 200 or for any
 * IOException. Otherwise it passes the body and AssetLoadTask.MAX_BYTES to readText. The
 * connection is disconnected on every path, and onPostExecute hands the result, null included, to
 * report with the listener.
 */
package com.ixlerel.dev16586.app790736;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the head of a remote track, where its tags are.
 */
class UrlLoadTask extends BackgroundLoadTask<String, String> {

    private final LoadListener listener;

    UrlLoadTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return readText(connection.getInputStream(), AssetLoadTask.MAX_BYTES);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        report(listener, result);
    }
}
