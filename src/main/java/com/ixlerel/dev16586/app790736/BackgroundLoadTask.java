package com.ixlerel.dev16586.app790736;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A lookup or load behind the track info dialog: it runs off the main thread, reports on it, and
 * cancelling the dialog cancels it.
 */
abstract class BackgroundLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Hands what a track load read, or null when it failed, to its listener.
     */
    static void report(LoadListener listener, String loaded) {
        if (loaded != null) {
            listener.onDownloadFinish(loaded);
        } else {
            listener.onUrlLoadError();
        }
    }

    /**
     * Reads at most maxBytes of the stream, as ISO-8859-1 so each byte stays one char, and closes it.
     */
    final String readText(InputStream in, int maxBytes) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            for (int n; out.size() < maxBytes && !isCancelled()
                    && (n = in.read(buffer, 0, Math.min(buffer.length, maxBytes - out.size()))) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("ISO-8859-1");
        } finally {
            in.close();
        }
    }
}
