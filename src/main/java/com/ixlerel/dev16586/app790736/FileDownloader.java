/*
 * Runs file downloads as a queued background service and reports each stage through in-process
 * local broadcasts. A start intent carries the source URI, target path and options, and
 * onHandleIntent takes these one at a time on the service's worker thread. It resolves the target
 * file, holds a Wi-Fi lock, and hands HttpDownloader a ProgressBroadcaster that turns its
 * callbacks into PROGRESS broadcasts. Cancel intents are checked in onStartCommand on the main
 * thread, so they take effect while a download is still running, by setting the volatile cancelled
 * flags that the worker thread reads. Each broadcast carries the extras of the intent that caused
 * it, plus the source URI and its own status fields.
 */
package com.ixlerel.dev16586.app790736;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Shared across threads: a cancel or onDestroy sets it on the main thread, and the worker
     * reads it after the download returns.
     */
    private volatile boolean cancelled;
    /**
     * This field and timestamp describe the download in progress; the worker writes them and
     * onStartCommand compares incoming cancels against them.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    /**
     * The current download's callback; onStartCommand and onDestroy set its own cancelled flag so
     * that the running download sees the cancel through onProgress.
     */
    volatile ProgressBroadcaster listener;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If the worker is still busy, this makes it report CANCELLED rather than DOWNLOADED.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                // A zero on either side skips the age check; otherwise the cancel must be no older
                // than the download. Example: a download stamped 1000 is stopped by a cancel
                // stamped 1000 or 1500, but not by one stamped 900.
                boolean timestampOk = (timestamp == 0L || this.timestamp == 0L) ? true : (timestamp >= this.timestamp);
                // A cancel without a URI stops whatever is running, while one with a URI needs a
                // non-empty exact match on the current download.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk)) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    // The broadcast names the current download's URI but carries the cancel
                    // intent's extras.
                    sendCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The cancel intent still joins the queue, where onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; one that matched nothing is not a download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // These are stored in the shared fields before any check, so a cancel that arrives during
        // the download can match them.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        final String path = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without this extra, an existing target is replaced.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || path == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        final File resultFile = downloadFile(fromUri, path, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // The flag is checked first because a cancelled download may still return a file, and it
        // is then reported as CANCELLED. A null result without a cancel means an ERROR was already
        // sent.
        if (cancelled) {
            sendCancelled(fromUri, intent);
        } else if (resultFile != null) {
            sendDownloaded(fromUri, resultFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Bridges HttpDownloader callbacks to PROGRESS broadcasts for a single download; each download
     * gets a new instance, so its cancel flag starts false.
     */
    final class ProgressBroadcaster implements HttpDownloader.DownloadListener {
        private Intent originalIntent;
        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressBroadcaster(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, but at least BUFFER_MIN_BYTES. Example: 100,000,000 bytes
            // gives 5,000,000, while 10,000,000 bytes gives 500,000, so the 2,097,152 minimum
            // wins, as it also does while the total is still 0.
            return Math.max((int) (totalBytes * 0.05), BUFFER_MIN_BYTES);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further progress is sent and true is returned to the downloader.
            if (!cancelled) {
                FileDownloader.this.sendProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

    }

    private File downloadFile(String fromUri, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || path == null) {
            return null;
        }
        File toFile = new File(path);
        // A directory target gets a file name guessed from the URL; the IllegalArgumentException
        // below is not caught anywhere in this class.
        if (toFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, fileName);
        }
        // With overwrite off, an existing file is returned untouched: no DOWNLOADING broadcast is
        // sent, and onHandleIntent reports it as DOWNLOADED.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }
        final WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // The lock is not reference counted, so the single release in finally frees it.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            sendDownloading(fromUri, toFile.getAbsolutePath(), originalIntent);
            // Assigned before the download starts so that a cancel can reach it; it gets its own
            // copy of the request intent.
            listener = new ProgressBroadcaster(fromUri, new Intent(originalIntent));
            HttpDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener);
        } catch (IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), originalIntent);
            toFile = null;
        } finally {
            // Released only if held, since acquire may have failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return toFile;
    }

    private void sendDownloading(String fromUri, String path, Intent originalIntent) {
        Intent result = new Intent();
        result.setAction("com.ixlerel.dev16586.app790736.FileDownloader.broadcast.DOWNLOADING");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The request extras go in first, so the status fields put after them win on a clash of
        // keys.
        if (originalIntent != null) {
            result.putExtras(originalIntent.getExtras());
        }
        result.putExtra(EXTRA_FROM_URI, fromUri);
        result.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(result);
    }

    private void sendDownloaded(String fromUri, String path, Intent originalIntent) {
        Intent result = new Intent();
        result.setAction("com.ixlerel.dev16586.app790736.FileDownloader.broadcast.DOWNLOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            result.putExtras(originalIntent.getExtras());
        }
        result.putExtra(EXTRA_FROM_URI, fromUri);
        result.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(result);
    }

    private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent result = new Intent();
        result.setAction("com.ixlerel.dev16586.app790736.FileDownloader.broadcast.PROGRESS");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            result.putExtras(originalIntent.getExtras());
        }
        result.putExtra(EXTRA_FROM_URI, fromUri);
        result.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        result.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(result);
    }

    private void sendCancelled(String fromUri, Intent originalIntent) {
        Intent result = new Intent();
        result.setAction("com.ixlerel.dev16586.app790736.FileDownloader.broadcast.CANCELLED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the sending methods above, this skips copying when the intent has no extras, as a
        // cancel intent may carry none.
        if (originalIntent != null && originalIntent.getExtras() != null) {
            result.putExtras(originalIntent.getExtras());
        }
        result.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(result);
    }

    private void sendError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent result = new Intent();
        result.setAction("com.ixlerel.dev16586.app790736.FileDownloader.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            result.putExtras(originalIntent.getExtras());
        }
        result.putExtra(EXTRA_FROM_URI, fromUri);
        result.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(result);
    }

    private static final String PACKAGE_NAME = 
"com.ixlerel.dev16586.app790736";

    private static final String ACTION_CANCEL =
            PACKAGE_NAME + ".FileDownloader.action.CANCEL";

    private static final String EXTRA_FROM_URI =
            PACKAGE_NAME + ".extra.FROM_URI";

    private static final String EXTRA_TIMESTAMP =
            PACKAGE_NAME + ".extra.TIMESTAMP";

    private static final String EXTRA_TO_PATH =
            PACKAGE_NAME + ".extra.TO_PATH";

    private static final String EXTRA_ACCEPT_HEADER =
            PACKAGE_NAME + ".extra.ACCEPT_HEADER";

    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            PACKAGE_NAME + ".extra.UNACCEPTABLE_MIME_TYPES";

    private static final String EXTRA_OVERWRITE =
            PACKAGE_NAME + ".extra.OVERWRITE";

    /**
     * Receivers read these public keys from PROGRESS and ERROR broadcasts.
     */
    public static final String EXTRA_PROGRESS_BYTES =
            PACKAGE_NAME + ".extra.PROGRESS_BYTES";

    public static final String EXTRA_TOTAL_BYTES =
            PACKAGE_NAME + ".extra.TOTAL_BYTES";

    public static final String EXTRA_ERROR_MESSAGE =
            PACKAGE_NAME + ".extra.ERROR_MESSAGE";

    /**
     * 2048 × 1024 = 2,097,152 bytes, the floor for getBufferSize.
     */
    private static final int BUFFER_MIN_BYTES = 2048 * 1024;

}
