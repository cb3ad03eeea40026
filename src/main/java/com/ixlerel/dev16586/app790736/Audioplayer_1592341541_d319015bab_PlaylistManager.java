package com.ixlerel.dev16586.app790736;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.ixlerel.dev16586.app790736.Playlist.PlaylistExpander;
import com.ixlerel.dev16586.app790736.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.ixlerel.dev16586.app790736.PlaylistStatus.*;

/**
 * IntentService handles queued intents one at a time on a worker thread, while onStartCommand and
 * onDestroy run on the main thread. The status is written to SharedPreferences so other components
 * can read it through getStatus.
 */
public class Audioplayer_1592341541_d319015bab_PlaylistManager extends IntentService {

    // class level constants
    //
    /** Prefix for intent actions, broadcasts and preferences of this service */
    static final String PREFIX =
            "com.ixlerel.dev16586.app790736.Audioplayer_1592341541_d319015bab.PlaylistManager";
    /** Prefix for intent extras */
    static final String EXTRA_PREFIX =
            "com.ixlerel.dev16586.app790736.PlaylistManager";
    /** Intent action for loading a playlist */
    public static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    /** Intent action for expanding a playlist */
    public static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    /** Intent action for saving a playlist */
    public static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    /** Intent action for cancelling current operations */
    public static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
    /** Extra key to pass the filename */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    /** Extra key for setting the status of operations */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    /** Extra key for setting the maximum age in millisecs */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    /** Extra key for setting the playlist id */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    /** Extra key for the string array resource id of the files */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    /** Extra key for the string array resource id of the titles */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    /** Extra key for the string array resource id of the descriptions */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    /** Extra key for the string array resource id of the track types */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    /** Extra key for saving the playlist after expanding it */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /** The current playlist */
    private static Playlist currentPlaylist;


    /**
     * Set the current playlist
     * @param playlist
     */
    static void setCurrent(Playlist playlist) {
        // Static, so the playlist outlives this service instance and is visible to every caller in
        // the process.
        currentPlaylist = playlist;
    }


    /**
     * Get the current playlist
     * @return the current playlist
     */
    static Playlist getCurrent() {
        return currentPlaylist;
    }


    /** Instance state */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These three are volatile because the worker thread sets them and the main thread reads them
     * to cancel.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;
    /** Local broadcast manager */
    private LocalBroadcastManager broadcastManager;




    /**
     * Constructor
     */
    public Audioplayer_1592341541_d319015bab_PlaylistManager() {
        // Names the worker thread.
        super("Audioplayer_1592341541_d319015bab_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {

        // cancel file operations unless saving
        if (status != SAVING) {
            // A running save is left alone so its file is not cut off mid-write; only a read or
            // write of another operation is marked cancelled.
            if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()) ) {
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }

        // stop expander if running
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String intentAction = intent.getAction();
            // Cancel is handled here on the main thread, because onHandleIntent would only see it
            // after every intent queued ahead of it had finished.
            if (intentAction != null && ACTION_CANCEL.equals(intentAction)) {

                // cancel current operations
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (expander != null) expander.cancel();

                // Requests the stop, which leads to onDestroy stopping a pending or running
                // expander.
                stopSelf();

            }
        }

        // The cancel intent is still queued; onHandleIntent ignores it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the limit is one day. loadIntent passes 0, which
                // disables the age check.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS
                );
                Playlist playlist = null;

                // A null or empty filename fails at once. A null filename is then left out of the
                // error broadcast.
                if (filename != null && !"".equals(filename)) {
                    playlist = load(filename, maxAgeMillis);
                }
                else {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after the read, since a cancel can arrive from the main thread while the
                // file is being read.
                if (cancelled ||
                        (playlistFile != null && playlistFile.isCancelled()) ||
                        (expander != null && expander.isCancelled())
                ) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result covers stale, not found, failed and I/O errors; the status extra
                // tells them apart.
                if (playlist == null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent
                            .setAction(PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent
                            .addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }

                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent
                            .setAction(PREFIX + ".broadcast.PLAYLIST_LOADED");
                    broadcastIntent
                            .addCategory("android.intent.category.DEFAULT");

                    // Set before the broadcast so receivers calling getCurrent get this playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            }

            else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);

                // Expanding works on the playlist left by an earlier load; with none, it ends with
                // ERROR_EXPANDING.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.playlistId;
                // 0 is used when an extra is absent and is not a valid resource id, so callers
                // must pass all four arrays.
                final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0
                );
                final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0
                );
                final int descrResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0
                );
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0
                );

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving. A null filename with the flag set still
                // reaches save, which then reports ERROR_SAVING.
                final boolean saveAfter = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist newPlaylist = null;

                // expand
                if (cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlist.playlistId);
                    return;
                }
                else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources == null) {}
                    else {

                        // Kept in a field so onStartCommand and onDestroy can cancel it.
                        expander = new PlaylistExpander(
                                playlist.playlistId,
                                playlist.title
                        );

                        if (expander != null) {

                            String[] urls = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descrs = resources.getStringArray(descrResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The constructor takes only id and title, so the remaining metadata
                            // is copied from the loaded playlist.
                            expander.loadMode = playlist.loadMode;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            expander.className = playlist.className;

                            // expand
                            newPlaylist = expander.addTracks(urls, titles, descrs, trackTypes).build();
                        }
                    }
                }

                // Checked before the result, so a cancelled run reports CANCELLED_EXPANDING even
                // if it produced a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {

                    // playlist is expanded
                    setStatus(EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(PREFIX + ".broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent
                                .addCategory("android.intent.category.DEFAULT");

                        // Replaced before the broadcast so receivers calling getCurrent see the
                        // expanded playlist.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.playlistId);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // save playlist if desired
                    if (saveAfter) {
                        // Runs on the same worker thread after the EXPANDED broadcast, so any
                        // saved or error broadcast follows it.
                        save(newPlaylist, filename);
                    }
                }
                else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

            }

            else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                final String filename = intent.getStringExtra(
                        EXTRA_FILENAME
                );
                // A null current playlist or a missing filename ends in ERROR_SAVING.
                save(currentPlaylist, filename);
            }

            else if (ACTION_CANCEL.equals(action)) {}
        }
    }


    /**
     * Set the status and persist it
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Stored under "STATUS", the same key getStatus reads.
        putStatus("STATUS", status);
    }


    /**
     * Put a status to the service's SharedPreferences
     * @param key
     * @param status
     */
    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences sp = getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is persisted before any broadcast
                // that follows.
                editor.commit();
            }
        }
    }


    /**
     * Get an enumerated status
     * @param c the context
     * @return the enumerated status
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus result =
            PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = c.getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                String name = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws for an unknown name; stored names come only from status.name(),
                // so they match while the enum constants keep their names.
                result = PlaylistStatus.valueOf(name);
            }
        }
        return result;
    }


    /**
     * Return true if service is expanding a playlist
     * @param c ContextWrapper
     * @return true if still running
     */
    static boolean isExpanding(ContextWrapper c) {
        final PlaylistStatus status = getStatus(c);
        return status == EXPANDING;
    }


    /**
     * Return true if service is loading or expanding a playlist
     * @param c ContextWrapper
     * @return true if still running
     */
    static boolean isLoading(ContextWrapper c) {
        final PlaylistStatus status = getStatus(c);
        // Also true while expanding.
        return status == LOADING || status == EXPANDING;
    }


    /**
     * Return true if service is saving or expanding a playlist
     * @param c ContextWrapper
     * @return true if still running
     */
    static boolean isSaving(ContextWrapper c) {
        final PlaylistStatus status = getStatus(c);
        // Also true while expanding, since an expansion may save its result afterwards.
        return status == SAVING || status == EXPANDING;
    }



    /**
     * Get an intent to load a playlist
     * @param c
     * @param filename
     * @return the intent
     */
    static Intent loadIntent(Context c, String filename) {
        final Intent loadIntent = new Intent(
                ACTION_LOAD, null, c,
                Audioplayer_1592341541_d319015bab_PlaylistManager.class
        );
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check, so an explicit load accepts a file of any age.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }


    /**
     * Load a file
     * @param filename
     * @param maxAge maximum age of the file in millisecs or a value <= 0 for no max age
     * @return the loaded playlist or null
     */
    private Playlist load(String filename, long maxAge) {
        Playlist result = null;

        playlistFile = new PlaylistFile();
        if (playlistFile == null) {}
        else {
            try {
                // Taken before the read, so reading time does not count toward the age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    result = null;
                    if (playlistFile.hasFailed()) setStatus(ERROR_LOADING);
                } else {

                    final long age = now - playlistFile.timestamp;
                    // With maxAge 86,400,000 (one day), a file written 90,000,000 ms ago is stale.
                    // A timestamp ahead of the clock gives a negative age and is stale too.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // A stale file is not turned into a playlist, so null is returned.
                        setStatus(STALE);
                    } else {

                        result = playlistFile.toPlaylist(this);
                        setStatus(FRESH);

                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // This catch must stay before the IOException one because FileNotFoundException is
                // a subclass of it.
                setStatus(NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return result;
    }


    /**
     * Save a playlist
     * @param playlist
     * @param filename
     */
    private void save(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Set before writing so that onDestroy does not cancel this write.
            setStatus(SAVING);

            // Replaces the field, so a cancel from the main thread targets this write.
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile == null) return;
            else {
                try {
                    playlistFile.save(this, filename);
                    setStatus(SAVED);
                    broadcastSaved(filename);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Reached only after an IOException.
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * Broadcast a PLAYLIST_SAVED intent
     * @param filename
     */
    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent
                .setAction(PREFIX + ".broadcast.PLAYLIST_SAVED");
        broadcastIntent
                .addCategory("android.intent.category.DEFAULT");

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Send a broadcast that there was an error
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent
                .setAction(PREFIX + ".broadcast.ERROR");
        broadcastIntent
                .addCategory("android.intent.category.DEFAULT");

        // Carries the current status so receivers can tell which operation failed and why.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Get the prefix of the service's intent actions and broadcasts
     * @return the prefix, ending with a dot
     */
    public static String getIntentPrefix() {
        // Ends with a dot so receivers can match every action of this service by prefix.
        return PREFIX + ".";
    }
}
