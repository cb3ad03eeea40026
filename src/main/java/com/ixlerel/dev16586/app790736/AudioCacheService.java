/*
 * Runs the app's audio download cache: one active AudioCacheMap, keyed by uri, records each file's
 * cached flag, status, path and playback position, and the service keeps it in sync with four
 * helper services. Downloads go to FileDownloader, maps are written by AudioCacheSaver, read by
 * AudioCacheLoader, and downloads that belong to a map other than the active one are written by
 * AudioCacheUpdater. Each helper reports back through local broadcasts that four inner receivers
 * handle. The receivers share bookkeeping fields with the public methods: the names being saved,
 * loaded and made active, the set of queued uris, a count of downloads that hold the service in
 * the foreground, and change and save timestamps that decide whether a save is due. A static
 * registry maps file names to map objects so the helpers and this service can pass maps by name.
 * Receivers are registered in onCreate, and every broadcast helper uses the manager set there, so
 * no work can start before it runs.
 */
package com.ixlerel.dev16586.app790736;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.ixlerel.dev16586.app790736.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Inner receivers and public methods all read and write the same unsynchronized fields, so every
 * path that changes queuedUrls or activeDownloadCount must do both in step, as the receivers below
 * do.
 */
public class AudioCacheService extends Service implements CacheStatusController {

    /**
     * The same id names the channel created in onCreate and the channel of the notification
     * builder; the two must match for the notification to appear on Android 8 and later.
     */
    private static final String CHANNEL_ID = "audio_cache";

    /**
     * Results the loader service broadcasts, handled by AudioCacheLoaderReceiver; intent filters
     * compare actions by exact string, so these must equal what the loader sends.
     */
    private static final String ACTION_MSG_LOADED = "com.ixlerel.dev16586.app790736.AudioCacheLoader.broadcast.LOADED";
    private static final String ACTION_MSG_CANCELLED = "com.ixlerel.dev16586.app790736.AudioCacheLoader.broadcast.CANCELLED";
    private static final String ACTION_MSG_FILE_NOT_FOUND = "com.ixlerel.dev16586.app790736.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String ACTION_MSG_LOADING_ERROR = "com.ixlerel.dev16586.app790736.AudioCacheLoader.broadcast.ERROR";

    /**
     * Results the saver service broadcasts, handled by AudioCacheSaverReceiver.
     */
    private static final String ACTION_MSG_SAVED = "com.ixlerel.dev16586.app790736.AudioCacheSaver.broadcast.SAVED";
    private static final String ACTION_MSG_SAVING_CANCELLED = "com.ixlerel.dev16586.app790736.AudioCacheSaver.broadcast.CANCELLED";
    private static final String ACTION_MSG_SAVING_ERROR = "com.ixlerel.dev16586.app790736.AudioCacheSaver.broadcast.ERROR";

    /**
     * Progress and outcome events from FileDownloader, handled by FileDownloaderReceiver.
     */
    private static final String ACTION_MSG_DOWNLOADED = "com.ixlerel.dev16586.app790736.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_MSG_DOWNLOADING = "com.ixlerel.dev16586.app790736.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_MSG_PROGRESS = "com.ixlerel.dev16586.app790736.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_MSG_DOWNLOADING_CANCELLED = "com.ixlerel.dev16586.app790736.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_MSG_DOWNLOADING_ERROR = "com.ixlerel.dev16586.app790736.FileDownloader.broadcast.ERROR";

    /**
     * Results from AudioCacheUpdater, handled by AudioCacheUpdaterReceiver.
     */
    private static final String ACTION_MSG_CACHE_UPDATE_SAVED = "com.ixlerel.dev16586.app790736.AudioCacheUpdater.broadcast.SAVED";
    private static final String ACTION_MSG_CACHE_UPDATE_CANCELLED = "com.ixlerel.dev16586.app790736.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String ACTION_MSG_CACHE_UPDATE_ERROR = "com.ixlerel.dev16586.app790736.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Commands: the first six are dispatched by onStartCommand, while CANCEL and SET_DOWNLOADED
     * are sent out by this service to FileDownloader and AudioCacheUpdater.
     */
    private static final String ACTION_AUDIO_CACHE_START = "com.ixlerel.dev16586.app790736.AudioCache.action.START";
    private static final String ACTION_AUDIO_CACHE_SAVE_CACHE = "com.ixlerel.dev16586.app790736.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_AUDIO_CACHE_LOAD_CACHE = "com.ixlerel.dev16586.app790736.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_LOCAL_AUDIO_CACHE_SET_ITEM = "com.ixlerel.dev16586.app790736.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.ixlerel.dev16586.app790736.AudioCache.action.DOWNLOAD";
    private static final String ACTION_AUDIO_CACHE_DELETE = "com.ixlerel.dev16586.app790736.AudioCache.action.DELETE";
    private static final String ACTION_DOWNLOAD_CANCEL = "com.ixlerel.dev16586.app790736.FileDownloader.action.CANCEL";
    private static final String ACTION_AUDIO_CACHE_SET_DOWNLOADED = "com.ixlerel.dev16586.app790736.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Local broadcasts this service sends to its clients through broadcastManager.
     */
    private static final String ACTION_LOCAL_AUDIO_CACHE_STATUS_CHANGED = "com.ixlerel.dev16586.app790736.AudioCache.broadcast.STATUS_CHANGE";
    private static final String ACTION_LOCAL_AUDIO_CACHE_DOWNLOADING = "com.ixlerel.dev16586.app790736.AudioCache.broadcast.DOWNLOADING";
    private static final String ACTION_LOCAL_AUDIO_CACHE_DOWNLOADED = "com.ixlerel.dev16586.app790736.AudioCache.broadcast.DOWNLOADED";
    private static final String ACTION_LOCAL_AUDIO_CACHE_ALREADY_IN_CACHE = "com.ixlerel.dev16586.app790736.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String ACTION_LOCAL_AUDIO_CACHE_LOADED = "com.ixlerel.dev16586.app790736.AudioCache.broadcast.LOADED";
    private static final String ACTION_LOCAL_AUDIO_CACHE_CANCELLED = "com.ixlerel.dev16586.app790736.AudioCache.broadcast.CANCELLED";
    private static final String ACTION_LOCAL_AUDIO_CACHE_DELETED = "com.ixlerel.dev16586.app790736.AudioCache.broadcast.DELETED";
    private static final String ACTION_LOCAL_AUDIO_CACHE_SAVED = "com.ixlerel.dev16586.app790736.AudioCache.broadcast.SAVED";
    private static final String ACTION_LOCAL_AUDIO_CACHE_ERROR = "com.ixlerel.dev16586.app790736.AudioCache.broadcast.ERROR";

    /**
     * Extra keys shared by this service, the helpers and clients; a helper reading a key under a
     * different string would see the default value.
     */
    private static final String EXTRA_STATUS = "com.ixlerel.dev16586.app790736.extra.STATUS";
    private static final String EXTRA_FILE = "com.ixlerel.dev16586.app790736.extra.FILE";
    private static final String EXTRA_FILENAME = "com.ixlerel.dev16586.app790736.extra.FILENAME";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.ixlerel.dev16586.app790736.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_FROM_URI = "com.ixlerel.dev16586.app790736.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.ixlerel.dev16586.app790736.extra.TO_PATH";
    private static final String EXTRA_OVERWRITE = "com.ixlerel.dev16586.app790736.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.ixlerel.dev16586.app790736.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.ixlerel.dev16586.app790736.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_MERGE_MAP_DELETE_FILE = "com.ixlerel.dev16586.app790736.extra.MERGE_AND_DELETE";
    private static final String EXTRA_ACCEPT_HEADER = "com.ixlerel.dev16586.app790736.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixlerel.dev16586.app790736.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.ixlerel.dev16586.app790736.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev16586.app790736.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_KEY = "com.ixlerel.dev16586.app790736.extra.KEY";
    private static final String EXTRA_PATH = "com.ixlerel.dev16586.app790736.extra.PATH";
    private static final String EXTRA_PROGRESS_BYTES = "com.ixlerel.dev16586.app790736.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.ixlerel.dev16586.app790736.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev16586.app790736.extra.ERROR_MESSAGE";

    /**
     * Size argument given to every AudioCacheMap this service creates; 1 * 1024 evaluates to 1024.
     */
    static int defaultCacheSize() {
        return 1 * 1024;
    }

    /**
     * Name passed to the saver that has not reported back yet, or "" when no save is running;
     * saveCache skips a second save under the same name and the saver receiver clears it on any
     * matching outcome.
     */
    private String savingFileName;
    /**
     * Name passed to the loader that has not reported back yet, or ""; loadCache skips a repeat
     * request for it, and load results for other names are ignored except in merge mode.
     */
    private String loadingFileName;

    /** current audiocache filename (key for associate map) */
    private String currentFileName = "";
    /** pending audiocache filename (must be loaded after current one is saved) */
    private String pendingLoadFileName = "";

    /**
     * Handles the three saver outcomes; each acts only when the reported name equals
     * savingFileName, so a result for a name no longer being saved is ignored.
     */
    public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver {

        /**
         * All three branches free the save slot and then start any pending load, so a load queued
         * behind a save runs whether the save succeeded, was cancelled or failed.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (ACTION_MSG_SAVED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // Only a successful save advances lastSaveTime; after a cancel or error
                    // hasUnsavedChanges stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFileName = "";

                    // in case we are to load another map, do so
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if (ACTION_MSG_SAVING_CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    // in case we are to load another map, do so
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if (ACTION_MSG_SAVING_ERROR.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // The error broadcast carries an empty EXTRA_FILE, so clients cannot tell from
                    // it which file failed.
                    broadcastError();
                    savingFileName = "";

                    // in case we are to load another map, do so
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Handles loader results in two modes chosen by EXTRA_MERGE_MAP_DELETE_FILE: merge mode for
     * requests from mergeCache, which never set loadingFileName, and normal mode for requests from
     * loadCache.
     */
    public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (ACTION_MSG_LOADED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Merge mode folds the loaded map into the active one, deletes the source file
                    // and remembers it as gone; loads of the active file itself are not merged.
                    final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_MAP_DELETE_FILE, false);
                    if (mergeAndDelete) {
                        // we are merging some other map into the current local and deleting the file
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                            // The loaded map is looked up by name in the static registry; when it
                            // is not there getCacheMap returns null and the whole merge is skipped
                            // without side effects.
                            final AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                // Rewiring both listeners makes status changes and deletions in
                                // the adopted map flow through this service's broadcasts.
                                map.deleteListener = cacheDeleteListener;
                                map.statusListener = cacheStatusListener;

                                // add local to it, replacing the newly added one
                                if (map != cache && cache != null) {
                                    // Current entries are merged into the loaded map, and the
                                    // loaded map object then becomes the active cache; the
                                    // previous object is dropped.
                                    map.merge(cache);
                                }
                                cache = map;

                                // save active into associative array
                                registerCacheMap(currentFileName, cache);
                                // delete file
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    final FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean successful) {
                                            // nothing to do
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                // now add it to not found list
                                markNotFound(AudioCacheService.this, filename);

                                // remove the merged map from the associative array
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    // Drops the registry entry for the merged name; the map object
                                    // now remains registered only under currentFileName.
                                    cacheMaps.remove(filename);
                                }
                                // mark the time so we can re-save
                                lastChangeTime = System.currentTimeMillis();
                                // and broadcast it so clients know the content has changed
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A normal load replaces the in-memory map only when it is for the active
                        // file; loads for other names just leave their map registered.
                        if (filename.equals(currentFileName)) {
                            // loaded into current
                            switchActiveFile(filename, true);

                            // if this was the pending one, reset
                            if (filename.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }
                            // broadcast it
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        // The loader has registered the map under its name either way.
                        if (filename.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            } else if (ACTION_MSG_CANCELLED.equals(action)) {
                // Only the load in progress is reported as cancelled; cancels for other names are
                // dropped.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if (ACTION_MSG_FILE_NOT_FOUND.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_MAP_DELETE_FILE, false);
                // A missing file in merge mode is not an error: recording it lets mergeCache skip
                // the name next time, and markNotFound ignores a null or empty name.
                if (mergeAndDelete) {
                    // not found, ignore it, just remember it doesn't exist
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if (ACTION_MSG_LOADING_ERROR.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_MAP_DELETE_FILE, false);
                // error while merging is ignored
                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that finished for a map other than the active one; the key extra carries the uri and the
     * path extra the saved file.
     */
    public class AudioCacheUpdaterReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (ACTION_MSG_CACHE_UPDATE_SAVED.equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0) {
                    final String path = intent.getStringExtra(EXTRA_PATH);
                    // Autoplay requested with the download is honoured here, after the updater has
                    // recorded the file; a cancelled PendingIntent is skipped.
                    final boolean autoPlayOnLoad = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoPlayOnLoad) {
                        final PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                // already cancelled, nothing to play
                            }
                        }
                    }
                    // Only queued uris count toward activeDownloadCount; for others, clients are
                    // still told about the file but the count is left as is.
                    if (isQueued(uri)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(uri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        // one less active download
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if (ACTION_MSG_CACHE_UPDATE_CANCELLED.equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_KEY);
                // Cancel and error results only undo the queue bookkeeping; no client broadcast is
                // sent from this receiver.
                if (uri != null && uri.length() > 0 &&  isQueued(uri)) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(uri);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }
                    // one less active download
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if (ACTION_MSG_CACHE_UPDATE_ERROR.equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0 && isQueued(uri)) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(uri);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }
                    // one less active download
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again after all
     * had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder constructed with this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Set in onCreate; the broadcast helpers and receiver registration use it, so they must not
     * run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Broadcast receiver for updates from spawned download service
     */
    public class FileDownloaderReceiver extends android.content.BroadcastReceiver {

        /**
         * Each event is acted on when the download belongs to the active map (the name it was
         * queued under equals currentFileName) or the active map still lists the uri as pending;
         * the action checks are separate ifs, but an intent carries one action so at most one
         * runs.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Example: a download queued while "a" was active reports EXTRA_AUDIO_CACHE_FILENAME
            // "a"; if the user has since switched to "b", isActive is false and only the pending
            // check can route it to the in-memory map.
            final boolean isActive = cacheFileName != null && cacheFileName.equals(currentFileName);

            if (ACTION_MSG_DOWNLOADING.equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isActive || cache.isPending(uri)) {
                        final String filepath = intent.getStringExtra(EXTRA_TO_PATH);
                        // setStatus goes through cacheStatusListener, which advances
                        // lastChangeTime and broadcasts the status change before the DOWNLOADING
                        // broadcast below.
                        cache.setStatus(uri, CacheState.DOWNLOADING);
                        // Adds the uri to queuedUrls if it is not already there; the set ignores
                        // duplicates and the foreground count is not touched here.
                        markQueued(uri);
                        broadcastDownloading(uri, filepath);
                    }
                }
            }

            if (ACTION_MSG_DOWNLOADED.equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    // Decides whether this completion releases a foreground slot: downloads for
                    // the active map always do, others only while still in queuedUrls.
                    boolean removeOnDownloaded = isActive;
                    if (isActive || cache.isPending(uri)) {
                        final String filepath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The cached flag and the DOWNLOADED status are both set, so later
                        // enqueueDownload calls take the already-in-cache path while the file
                        // exists.
                        cache.setCached(uri, true);
                        cache.setStatus(uri, CacheState.DOWNLOADED);

                        final boolean autoPlayOnDownload = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoPlayOnDownload) {
                            final PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // already cancelled, nothing to play
                                }
                            }
                        }

                        // in any case, remove from urls in queue
                        removeOnDownloaded = removeOnDownloaded || isQueued(uri);
                        if (queuedUrls != null) {
                            queuedUrls.remove(uri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        // in any case broadcast down event
                        broadcastDownloaded(uri, filepath);

                        if (removeOnDownloaded) {
                            // one less active download
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // not the active map: let the updater record the download in the map it belongs to
                    if (!isActive) {
                        // When the uri was also pending in the active map, both the block above
                        // and this hand-off run for the same event; the return then skips the
                        // remaining checks.
                        final String filepath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (cacheFileName != null && !cacheFileName.isEmpty() && uri != null && !uri.isEmpty() && filepath != null && !filepath.isEmpty()) {
                            final Intent updateIntent = new Intent(
                                    ACTION_AUDIO_CACHE_SET_DOWNLOADED,
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // copy extras
                                updateIntent.putExtras(intent.getExtras());
                            }
                            // known settings
                            updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
                            updateIntent.putExtra(EXTRA_KEY, uri);
                            updateIntent.putExtra(EXTRA_PATH, filepath);
                            // On Android 8 and later a service started this way must call
                            // startForeground soon after starting, so AudioCacheUpdater is
                            // expected to do so.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                        return;
                    }
                }
            }

            // Progress only refreshes the notification; the map and the bookkeeping fields are
            // untouched.
            if (ACTION_MSG_PROGRESS.equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isActive || cache.isPending(uri)) {
                        final long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        final long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        final String name = intent.getStringExtra(EXTRA_TO_PATH);
                        String fileName = "";
                        if (name != null) {
                            // Takes the text after the last separator: "/x/audio_cache/abc.mp3"
                            // gives "abc.mp3"; backslash is tried only when there is no slash, and
                            // a name with neither is shown whole.
                            int pos = name.lastIndexOf('/');
                            if (pos < 0) {
                                pos = name.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                fileName = name.substring(pos + 1);
                            } else {
                                fileName = name;
                            }
                        }
                        // update notification
                        NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
                        // Byte counts are narrowed to int for setProgress, with indeterminate
                        // false so a determinate bar is drawn.
                        final Notification notification = notificationBuilder
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the same id that startForeground uses, so the foreground
                        // notification is updated in place instead of a second one being posted.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if (ACTION_MSG_DOWNLOADING_CANCELLED.equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isActive || cache.isPending(uri)) {
                        // The CANCELLED status is recorded even when the uri was not queued; only
                        // the foreground bookkeeping depends on the queue check below.
                        cache.setStatus(uri, CacheState.CANCELLED);
                        if (isActive || isQueued(uri)) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(uri);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }
                            // one less active download
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if (ACTION_MSG_DOWNLOADING_ERROR.equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isActive || cache.isPending(uri)) {
                        // The downloader's message, when present, travels to clients in EXTRA_FILE
                        // through broadcastError(String); without one the error carries an empty
                        // EXTRA_FILE.
                        cache.setStatus(uri, CacheState.ERROR);
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (message != null && message.length() > 0) {
                            broadcastError(message);
                        } else {
                            broadcastError();
                        }
                        if (isActive || isQueued(uri)) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(uri);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }
                            // one less active download
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Uris handed to the downloader whose final event has not arrived; kept null instead of empty
     * once the last one is removed, which isQueued allows for.
     */
    private Set<String> queuedUrls;
    /**
     * Given to each AudioCacheMap this service creates or adopts; turns its delete outcomes into
     * DELETED or ERROR broadcasts for clients.
     */
    private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(final String key, final String path, final boolean deleteSuccessful) {
            if (deleteSuccessful) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created with the instance, so the public methods have a map before any file is active;
     * onCreate attaches the status listener.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), cacheDeleteListener);

    /**
     * Optional extra listener; cacheStatusListener forwards each change to it when it is set.
     */
    private StatusListener statusListener;

    private StatusListener cacheStatusListener = new StatusListener() {
        // Every status change in the active map counts as an unsaved change, so any download event
        // makes the next saveIfChanged write the map.
        @Override
        public void onStatusChanged(String uri, CacheState status) {
            // an item in cache has changed state
            lastChangeTime = System.currentTimeMillis();
            // let the world know about it
            broadcastAudioCacheStatusChange(uri, status);
            // in case the listener is interested, notify it too
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Created lazily by getNotificationBuilder and reused for the foreground notification and
     * every progress update.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Order matters: the manager and cacheDir are set before any map or receiver work, and all
     * four receivers are registered so helper results are not lost.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // cacheDir is static on AudioCacheMap, so this one assignment sets the directory under
        // app-private storage that every map uses for cache paths.
        AudioCacheMap.cacheDir = new File(getFilesDir(), "audio_cache").getPath();
        // Notification channels exist only from Android 8; on older versions the channel id on the
        // builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create notification channel
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // not shown on the lock screen
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // no badge, lights or vibration
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // recreate cache if necessary
        if (cache == null || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(defaultCacheSize(), cacheDeleteListener);
        }
        cache.statusListener = cacheStatusListener;
        // Each receiver is registered once per instance; onDestroy unregisters it and nulls the
        // field so a later onCreate can register again.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter(ACTION_MSG_DOWNLOADED);
            filter.addAction(ACTION_MSG_DOWNLOADING);
            filter.addAction(ACTION_MSG_PROGRESS);
            filter.addAction(ACTION_MSG_DOWNLOADING_CANCELLED);
            filter.addAction(ACTION_MSG_DOWNLOADING_ERROR);
            // An intent filter matches only when every category of the intent is listed in it; the
            // helpers' broadcasts are expected to carry DEFAULT, as this service's own broadcasts
            // do.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter(ACTION_MSG_SAVED);
            filter.addAction(ACTION_MSG_SAVING_CANCELLED);
            filter.addAction(ACTION_MSG_SAVING_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                broadcastManager.registerReceiver(this.saverReceiver, filter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter(ACTION_MSG_LOADED);
            filter.addAction(ACTION_MSG_FILE_NOT_FOUND);
            filter.addAction(ACTION_MSG_CANCELLED);
            filter.addAction(ACTION_MSG_LOADING_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                broadcastManager.registerReceiver(this.loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter(ACTION_MSG_CACHE_UPDATE_SAVED);
            filter.addAction(ACTION_MSG_CACHE_UPDATE_CANCELLED);
            filter.addAction(ACTION_MSG_CACHE_UPDATE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action; unknown actions do nothing, and START only ensures the service
        // is running.
        String action = intent.getAction();
        if (action.equals(ACTION_AUDIO_CACHE_START)) {
            // nothing to do, starting the service is enough
        } else if (action.equals(ACTION_AUDIO_CACHE_SAVE_CACHE)) {
            // extract filename to save as
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // if blank, use the current one
            if ((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                // resort to default
                filename = currentFileName;
            }
            // With onlyIfChanged, the save is skipped when nothing changed since the last
            // successful save.
            final boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Example with onlyIfChanged: lastChangeTime 1000 and lastSaveTime 900 saves,
            // lastSaveTime 1200 skips; without the flag the map is saved unconditionally, and a
            // name still blank after the fallback is ignored by saveCache.
            if (!onlyIfChanged || (hasUnsavedChanges())) {
                saveCurrent(filename);
            }
        } else if (action.equals(ACTION_AUDIO_CACHE_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A blank name falls back to the active file; if that is blank too, loadCache ignores
            // the request.
            if ((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                // resort to default
                filename = currentFileName;
            }
            loadCache(filename);
        } else if (action.equals(ACTION_LOCAL_AUDIO_CACHE_SET_ITEM)) {
            // not handled
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The boolean result is dropped; the outcome reaches clients only through the local
            // broadcasts.
            this.enqueueDownload(
                    intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_AUDIO_CACHE_DELETE)) {
            this.deleteCache(intent.getStringExtra(EXTRA_FROM_URI));
        }

        // START_NOT_STICKY: if the process is killed the service is not restarted until another
        // command arrives.
        return Service.START_NOT_STICKY;
    }

    /**
     * Callers set content text or progress on the shared builder before each build, so every
     * notification shows the values of its last caller.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =  new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Holds all known cache maps, keyed by their file name
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Save given cache map to given filename
     *
     * @param filename
     * @param cache
     */
    private void saveCache(String filename, AudioCacheMap cache) {
        // A null or empty name or a null map makes the call a no-op.
        if (filename != null && filename.length() > 0 && cache != null) {
            // don't try to save current filename while we already do
            if (!filename.equals(this.savingFileName)) {
                final Intent intent = new Intent(this, AudioCacheSaver.class);
                // The saver gets only the file name, so the map is registered under that name
                // before the saver starts and can be found by it.
                registerCacheMap(filename, cache);
                intent.putExtra(EXTRA_FILENAME, filename);
                this.savingFileName = filename;
                // start in foreground so it doesn't get closed..
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Convenience method for saving the current map under the given name
     * @param filename
     */
    private void saveCurrent(String filename) {
        saveCache(filename, cache);
    }

    /**
     * Starts the loader for a name unless it is blank or already loading; the result comes back
     * through AudioCacheLoaderReceiver, and a matching pending name is cleared because its load
     * has now started.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            this.loadingFileName = filename;
            this.startService(intent);
            if (filename.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Static registry of maps by file name, created on first use as a ConcurrentHashMap; a null
     * map removes the entry, and blank names are ignored, which also keeps null keys out since the
     * map rejects them.
     */
    public static void registerCacheMap(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a blank name, when the registry has not been created yet, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Will try to load the map and then merge current map over it
     * @param filename
     */
    public final void mergeCache(String filename) {
        // Skips names remembered as not found and the active file; the result arrives as a LOADED
        // broadcast with the merge flag set, which AudioCacheLoaderReceiver folds into the active
        // map.
        if (filename.length() > 0) {
            if (!isMarkedNotFound(this, filename) && !filename.equals(currentFileName)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_MAP_DELETE_FILE, true);
                this.startService(intent);
            }
        }
    }

    /**
     * @param filename
     * @param createNew if true and a map for the file is already registered, the current map is merged into it
     */
    private void switchActiveFile(final String filename, final boolean createNew) {
        // With no registered map, a fresh empty map is registered under the name before the loader
        // is started; with one, that map is adopted and, when createNew is true, the current map
        // is merged into it first. Example: switching to "b" with nothing registered installs an
        // empty map and loads "b"; when LOADED for "b" arrives the loader's map is registered
        // under "b", and switchActiveFile("b", true) merges anything recorded meanwhile into it.
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            this.cache = new AudioCacheMap(defaultCacheSize(), cacheDeleteListener);
            this.cache.statusListener = cacheStatusListener;
            registerCacheMap(filename, this.cache);
            // must be loaded right away
            loadCache(filename);
        } else {
            // reset listeners
            map.deleteListener = cacheDeleteListener;
            map.statusListener = cacheStatusListener;
            // merge local
            if (createNew && cache != null && map != cache) {
                map.merge(cache);
            }
            cache = map;
        }
        // currentFileName changes only after the cache reference is in place, so status events
        // between the two still see the previous name.
        currentFileName = filename;
    }

    /**
     * Sets the active file; the current map is registered and saved before switching.
     * @param filename
     */
    public final void setActiveFile(final String filename) {
        // Same name is a no-op. The first activation, while no file is active, merges the
        // in-memory map into the target so earlier downloads carry over. Otherwise the current map
        // is registered and a save started without waiting for it, and the switch then adopts the
        // target without merging. With a null cache there is nothing to save and only the switch
        // runs.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    this.switchActiveFile(filename, true);
                    return;
                }
                // remember current map, then save it
                registerCacheMap(currentFileName, cache);
                saveCurrent(currentFileName);
            }
            this.switchActiveFile(filename, false);
        }
    }

    /**
     * Both are wall-clock milliseconds starting at 0, so nothing counts as unsaved until the first
     * change.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under the active name; when no file is active the name is empty and saveCache does
     * nothing.
     */
    private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {
            this.saveCurrent(currentFileName);
        }
    }

    /**
     * The set is created on first use; adding a uri already present changes nothing.
     */
    private void markQueued(String uri) {
        if (queuedUrls == null) {
            queuedUrls = new ArraySet<>();
        }
        queuedUrls.add(uri);
    }

    /**
     * Null-safe for both the set and the uri.
     */
    final boolean isQueued(String uri) {
        return queuedUrls != null && uri != null && queuedUrls.contains(uri);
    }

    /**
     * Shorthand for a download without overwrite or autoplay.
     */
    public final boolean download(String uri) {
        return enqueueDownload(uri, false, false, null);
    }

    /**
     * Number of downloads started by enqueueDownload whose final event has not been seen; the
     * receivers take one off per terminal event and leave the foreground at zero.
     */
    private int activeDownloadCount;

    /**
     * Counts one more active download and keeps the service in the foreground
     */
    private final void startDownloadForeground(Notification notification) {
        // Calling startForeground again with the same id replaces the notification, so concurrent
        // downloads share a single notification.
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    public final boolean enqueueDownload(String uri, boolean overwrite, final boolean autoPlayOnLoad, final PendingIntent autoPlayIntent) {
        // Checking the queue first makes repeat calls for the same uri return true without adding
        // to activeDownloadCount a second time.
        if (isQueued(uri)) {
            return true;
        }
        final NotificationCompat.Builder notificationBuilder = getNotificationBuilder()
                .setContentText("");
        final Notification notification = notificationBuilder.build();

        // Returns false for a missing cache or blank uri; results are true when already queued,
        // already on disk, or handed to the downloader, and false when caching is disabled.
        if ((cache == null) || uri == null || uri.length() < 1) {
            return false;
        }
        // A cached flag alone is not enough: if the recorded file no longer exists the code falls
        // through and downloads it again.
        if (!overwrite) {
            // don't download if already there
            if (cache.isCached(uri)) {
                final String path = cache.getPath(uri);
                if (new File(path).exists()) {
                    // Setting READY goes through the status listener, so clients get a status
                    // change as well as the already-in-cache broadcast.
                    cache.setStatus(uri, CacheState.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
        }
        // The preference check comes after the already-cached path, so existing files are still
        // served when caching is turned off.
        if (!CachePrefs.isCacheEnabled()) {
            return false;
        }
        // QUEUED is recorded before the path is generated, so clients see the queued status before
        // the download starts.
        cache.setStatus(uri, CacheState.QUEUED);
        // Creates the cache directory if it does not exist; the result is not checked.
        new File(cache.getCacheDir()).mkdirs();
        // The generated path is stored in the map first, and the intent reads it back with
        // getPath.
        String toPath = cache.generatePath(uri);
        cache.setPath(uri, toPath);
            final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, uri);
            intent.putExtra(EXTRA_TO_PATH, cache.getPath(uri));
            intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoPlayOnLoad);
            // Tags the download with the map it belongs to; FileDownloaderReceiver compares this
            // with currentFileName to decide where the result goes.
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (autoPlayIntent != null) {
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
            }
            overwrite = false;
            intent.putExtra(EXTRA_OVERWRITE, overwrite);
            // The downloader receives a list of MIME types to reject, here only text/html,
            // alongside the audio Accept header.
            final ArrayList<String> unacceptableTypes = new ArrayList<>();
            unacceptableTypes.add("text/html");
            intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableTypes);

            // Each download handed to the downloader adds one to activeDownloadCount. Terminal
            // events take one off, and the service leaves the foreground at zero.
            startDownloadForeground(notification);
            // enqueue download
            startService(intent);
            // Queuing makes later calls return early and lets the terminal event release the
            // foreground slot counted just above.
            markQueued(uri);
            return true;
    }

    /**
     * Only QUEUED or DOWNLOADING uris are cancelled; nothing changes locally here, and the
     * downloader's CANCELLED broadcast later updates the status and bookkeeping.
     */
    public final void cancelDownload(final String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            final CacheState state = cache.getStatus(uri);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                final Intent stopIntent = new Intent(ACTION_DOWNLOAD_CANCEL, null, AudioCacheService.this.getApplicationContext(), FileDownloader.class);
                stopIntent.putExtra(EXTRA_FROM_URI, uri);
                stopIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                stopIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(stopIntent);
            }
        }
    }

    /**
     * Returns true when caching is enabled and the uri is cached, even if its path is blank and
     * nothing is deleted; a missing file resets the flags at once with no broadcast, while an
     * existing file is deleted in the background and the flags are reset only after a successful
     * delete.
     */
    public final boolean deleteCache(final String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            if (CachePrefs.isCacheEnabled() && cache.isCached(uri)) {
                final String path = cache.getPath(uri);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        final FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteFinished(boolean successful) {
                                if (successful) {
                                    cache.setCached(uri, false);
                                    cache.setStatus(uri, CacheState.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleter.execute(path);
                    } else {
                        cache.setCached(uri, false);
                        cache.setStatus(uri, CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the cache directory and the given name without checking that the file exists; returns
     * "" when there is no map.
     */
    public final String getCachedFilePath(final String fileName) {
        if (cache != null) {
            return new File(cache.getCacheDir(), fileName).getPath();
        }
        return "";
    }

    /**
     * After onDestroy nulls the map, callers get the default item instead of null.
     */
    public final CacheItem getCacheItem(final String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.getDefault();
    }

    /**
     * False when there is no map.
     */
    public final boolean isPending(final String uri) {
        if (cache != null) {
            return cache.isPending(uri);
        }
        return false;
    }

    public final boolean isCached(final String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }

    /**
     * Pinning maps to the cached flag of the entry.
     */
    public final void setPinned(final String uri, final boolean pin) {
        if (cache != null) {
            cache.setCached(uri, pin);
        }
    }

    /**
     * Stores the playback position on the entry through the map's progress setter.
     */
    public final void setPlaybackPosition(final String uri, final int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    public final void setStatus(final String uri, final CacheState status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    public final void setProgressAndStatus(final String uri, final int progress, final CacheState status) {
        if (cache != null) {
            cache.setProgressAndStatus(uri, progress, status);
        }
    }

    /**
     * Returns "" when there is no map; the path may point at a file that does not exist.
     */
    public final String getPath(final String uri) {
        if (cache != null) {
            return cache.getPath(uri);
        }
        return "";
    }

    /**
     * Returns "" when there is no map; otherwise the map's temporary path for the uri.
     */
    public final String getTempPath(final String uri) {
        if (cache != null) {
            return cache.getTempPath(uri);
        }
        return "";
    }

    /**
     * Receivers are unregistered first, so helper results arriving later cannot touch the fields;
     * the final saveIfChanged therefore starts a save whose outcome this instance will not see.
     * The map is then detached from its listeners and dropped, and the public methods fall back to
     * their no-map results.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        this.saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Name of the preferences file that holds the not-found markers.
     */
    private static final String SHARED_PREFS_SERVICE_NAME = "AudioCacheService";

    /**
     * Stores a true flag under "notfound_" plus the file name; apply writes it in the background,
     * and a blank name is ignored.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_SERVICE_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the same "notfound_" key, false when absent; the name must be non-null because its
     * length is read first.
     */
    private static boolean isMarkedNotFound(final Context context, final String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_SERVICE_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    // BROADCASTS

    private void broadcastAudioCacheStatusChange(String uri, CacheState status) {
        // The status is sent as its enum constant name, so receivers must parse it back with the
        // same enum.
        final Intent intent = new Intent();
        intent.setAction(ACTION_LOCAL_AUDIO_CACHE_STATUS_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, uri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_LOCAL_AUDIO_CACHE_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both downloads finished for the active map and those recorded by the updater.
     */
    final void broadcastDownloaded(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_LOCAL_AUDIO_CACHE_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by enqueueDownload when the file is already on disk and no download is started.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_LOCAL_AUDIO_CACHE_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_LOCAL_AUDIO_CACHE_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_LOCAL_AUDIO_CACHE_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_LOCAL_AUDIO_CACHE_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_LOCAL_AUDIO_CACHE_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty EXTRA_FILE, used when no file or message is known.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(ACTION_LOCAL_AUDIO_CACHE_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the given text in EXTRA_FILE; the downloader receiver passes its error message through
     * here.
     */
    private void broadcastError(String file) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_LOCAL_AUDIO_CACHE_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the uri and a readable message, as used for failed deletions.
     */
    final void broadcastErrorMessage(String uri, String message) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_LOCAL_AUDIO_CACHE_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, uri);
        broadcastManager.sendBroadcast(intent);
    }

}
