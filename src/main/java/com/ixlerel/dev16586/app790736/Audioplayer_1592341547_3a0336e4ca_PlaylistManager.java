/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * handles cancel requests on the main thread in onStartCommand. The current playlist sits in a
 * static field: a successful load or expand replaces it, and a save writes it to a file. Expand
 * reads that field, so a playlist must already be loaded or the expand reports ERROR_EXPANDING.
 * Each step records a PlaylistStatus in a field and in shared preferences, so other components can
 * poll it through the static helpers. Results go out as local broadcasts that carry the status,
 * the filename or the playlist id.
 */
package com.ixlerel.dev16586.app790736;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class Audioplayer_1592341547_3a0336e4ca_PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME = "com.ixlerel.dev16586.app790736.Audioplayer_1592341547_3a0336e4ca";
    /**
     * getStatus and saveStatus must both use this file name and the STATUS key, or readers would
     * always see UNKNOWN.
     */
    private static final String SHARED_PREFS_FILE_NAME = PACKAGE_NAME + ".PlaylistManager";
    private static final String SHARED_PREFS_STATUS = "STATUS";

    /**
     * This is static, so it outlives each service instance. The worker thread writes it after a
     * successful load or expand, and save and expand read it.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private LocalBroadcastManager localBroadcastManager;
    /**
     * This mirrors the persisted status. It is volatile because the worker thread writes it and
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * onStartCommand sets this on the main thread and the worker thread reads it. Nothing here
     * clears it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * A new store or expander is created for each job, so a cancel or onDestroy acts on the job in
     * progress.
     */
    private volatile Playlist.PlaylistFile store;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static Constants *
     */

    // Actions...
    static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts...
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Extras...
    private static final String EXTRA_PREFIX = "com.ixlerel.dev16586.app790736.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Default values...
    private static final int DEFAULT_RESID = 0;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int. It applies only when a load
     * intent has no max-age extra, and createLoadIntent always sets one.
     */
    private static final long DEFAULT_EXPIRES_IN = 24 * 60 * 60 * 1000; // >0 milliseconds, 0 for never expires

    /**
     * Static Methods *
     */

    static boolean isExpanding(ContextWrapper c) {
        // The status comes from shared preferences, not from the instance field, so any context
        // can call this, even when no service instance exists.
        return PlaylistStatus.EXPANDING == getStatus(c);

    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        final PlaylistStatus actualStatus = getStatus(c);
        return PlaylistStatus.LOADING == actualStatus || PlaylistStatus.EXPANDING == actualStatus;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        final PlaylistStatus actualStatus = getStatus(c);
        return PlaylistStatus.SAVING == actualStatus || PlaylistStatus.EXPANDING == actualStatus;
    }

    /**
     * Returns UNKNOWN when the key is absent. setStatus stores the enum constant's name(), so
     * valueOf can parse it back.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = c.getSharedPreferences(SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(SHARED_PREFS_STATUS)) {
                ps = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return ps;
    }

    /**
     * Start the service with the returned intent. A max age of 0 makes loadPlaylist skip the
     * expiry check.
     */
    static Intent createLoadIntent(Context c, String playlistFileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, c, Audioplayer_1592341547_3a0336e4ca_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // always loads files as fresh
        return intent;
    }

    /**
     * Public Methods *
     */

    public Audioplayer_1592341547_3a0336e4ca_PlaylistManager() {
        super("Audioplayer_1592341547_3a0336e4ca_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every result broadcast goes through this manager, so only receivers registered in this
        // app process get them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is not cancelled here, so the file can finish writing. A load that is
        // still running gets its store marked cancelled. A running or pending expander is
        // cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isLoading() || store.isSaving())) {
                store.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            // Cancel is handled here, before the intent is queued, because queued intents run one
            // after another. A cancel waiting behind a long load would only be seen after that
            // load ended. stopSelf leads to onDestroy, which cancels what is left.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The superclass queues every intent for onHandleIntent, including a cancel intent. The
        // cancel branch there does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Private Worker Thread Methods *
     */

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so a null or empty name
                // moves from LOADING straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                final long expiresIn = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_EXPIRES_IN);

                if (playlistFileName != null && !playlistFileName.equals("")) {
                    final Playlist p = loadPlaylist(playlistFileName, expiresIn);

                    // Cancellation is checked only after loadPlaylist returns. It covers the flag,
                    // the store and a leftover expander from an earlier expand.
                    if (!cancelled && !(store != null && store.isCancelled()) &&
                            !(expander != null && expander.isCancelled())) {
                        // loadPlaylist has already set the reason: STALE, NOT_FOUND or
                        // ERROR_LOADING. It stays LOADING if the store was cancelled.
                        if (p == null) {
                            // internal broadcast
                            final Intent iintent = new Intent();
                            iintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            iintent.addCategory(Intent.CATEGORY_DEFAULT);
                            iintent.putExtra(EXTRA_STATUS, status.name());
                            iintent.putExtra(EXTRA_FILENAME, playlistFileName);
                            localBroadcastManager.sendBroadcast(iintent);
                        } else {
                            if (p != null) {
                                // internal broadcast
                                final Intent iintent = new Intent();
                                iintent.setAction(BROADCAST_PLAYLIST_LOADED);
                                iintent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on a successful, uncancelled load,
                                // just before the broadcast, so receivers can read it.
                                currentPlaylist = p;
                                iintent.putExtra(EXTRA_FILENAME, playlistFileName);
                                iintent.putExtra(EXTRA_PLAYLIST_ID, p.playlistId);
                                localBroadcastManager.sendBroadcast(iintent);
                            }
                        }
                    } else {
                        // This overwrites whatever status loadPlaylist set. The error broadcast
                        // then carries CANCELLED_LOADING and the filename.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy of currentPlaylist, so later writes to the static field do not
                // affect this job.
                final Playlist orig = currentPlaylist;
                if (orig != null) {
                    Playlist expanded = null;
                    final String id = orig.playlistId;

                    // All four ids default to 0, which is not a valid resource id. Callers must
                    // supply each one or getStringArray will fail.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, DEFAULT_RESID);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, DEFAULT_RESID);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, DEFAULT_RESID);
                    final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, DEFAULT_RESID);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty name. A missing filename (null) still
                    // passes the "" test, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this job started stops it before the expander
                    // is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, orig != null ? orig.playlistId : null);
                        return;
                    } else {

                        Resources resources = null;
                        if (orig != null && (resources = getResources()) != null) {

                            // The expander is stored in the field before the build, so
                            // onStartCommand or onDestroy can cancel it while it runs.
                            expander = new Playlist.PlaylistExpander(orig.playlistId, orig.title);
                            if (expander != null) {
                                final String[] locations = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypeResId);

                                // The expanded playlist inherits the original's load, shuffle and
                                // repeat modes and its screen.
                                expander.loadMode = orig.loadMode;
                                expander.shuffleMode = orig.shuffleMode;
                                expander.repeatMode = orig.repeatMode;
                                expander.className = orig.className;

                                expanded = expander
                                        .addTracks(locations, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // The cancel check comes first, so a cancelled build reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before currentPlaylist switches
                        // to it.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            // internal broadcast
                            final Intent iintent = new Intent();
                            iintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            iintent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            iintent.putExtra(EXTRA_PLAYLIST_ID, expanded.playlistId);
                            localBroadcastManager.sendBroadcast(iintent);
                        }
                        // Saving runs after the expanded broadcast. The status then moves on to
                        // SAVING and ends at SAVED or ERROR_SAVING.
                        if (shouldSave) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // When currentPlaylist is null, or the filename is null or empty, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, playlistFileName);
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Returns null unless the file loads, is not cancelled and is fresh. Each branch records its
     * own status, and the caller reads that status for its broadcast.
     */
    private Playlist loadPlaylist(String playlistFileName, long expiresIn) {
        Playlist result = null;
        store = new Playlist.PlaylistFile();

        if (store != null) {

            try {
                // The time is taken before loading, and age = createdAt - timestamp. For example,
                // with a 86,400,000 ms limit and a file stamped one hour earlier, age is
                // 3,600,000, so the file is FRESH. A timestamp in the future gives a negative age,
                // which counts as STALE.
                final long createdAt = System.currentTimeMillis();
                store.load(this, playlistFileName);

                // On cancel or failure, result stays null; a failure sets ERROR_LOADING.
                if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!store.isCancelled() && !store.hasFailed()) {
                    final long age = createdAt - store.timestamp;
                    if (expiresIn <= 0 || (age >= 0 && age <= expiresIn)) {
                        result = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before the caller checks for
                        // cancellation and broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, since FileNotFoundException
                // is a subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Success records SAVED, broadcasts and returns early. Every other path, including bad
     * arguments and a failed write, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {

        if (playlist != null &&
                playlistFileName != null &&
                !"".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Status is SAVING while this store writes, so onDestroy leaves the save running.
            store = new Playlist.PlaylistFile(playlist);

            if (store != null) {

                try {
                    store.save(this, playlistFileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(playlistFileName);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    /**
     * The field is written first, then the preference. Broadcasts read the field, and the static
     * helpers read the preference.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(SHARED_PREFS_STATUS, status);
    }

    private void saveStatus(String prefName, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, value.name());
                // commit writes synchronously on the worker thread, so getStatus sees the new
                // value once setStatus returns. The boolean result is ignored.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String playlistFileName) {
        // internal broadcast
        final Intent iintent = new Intent();
        iintent.setAction(BROADCAST_PLAYLIST_SAVED);
        iintent.addCategory(Intent.CATEGORY_DEFAULT);
        iintent.putExtra(EXTRA_FILENAME, playlistFileName);
        localBroadcastManager.sendBroadcast(iintent);
    }

    /**
     * The status extra comes from the field, so callers must call setStatus before this. The
     * filename and id are added only when they are non-null.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        // internal broadcast
        final Intent iintent = new Intent();
        iintent.setAction(BROADCAST_ERROR);
        iintent.addCategory(Intent.CATEGORY_DEFAULT);
        iintent.putExtra(EXTRA_STATUS, status.name());

        if (playlistFileName != null) {
            iintent.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (playlistId != null) {
            iintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(iintent);
    }
}
