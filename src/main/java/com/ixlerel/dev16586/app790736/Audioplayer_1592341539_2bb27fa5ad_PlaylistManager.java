/*
 * Runs playlist jobs (LOAD, EXPAND and SAVE) one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. CANCEL is handled on the main thread in
 * onStartCommand instead: it marks the current file and expander cancelled and stops the service.
 * The playlist from a successful load or expansion sits in a static field, and EXPAND and SAVE
 * read it, so a LOAD or setLoadedPlaylist must come first or those actions report an error. Each
 * status change is kept in a volatile field and also written to SharedPreferences, so other
 * components can read it through getStatus without binding to the service.
 */
package com.ixlerel.dev16586.app790736;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1592341539_2bb27fa5ad_PlaylistManager extends IntentService {

    /**
     * Written only through setStatus. broadcastError reads it for its STATUS extra, and onDestroy
     * reads it on the main thread, which is why it is volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The file object of the load or save now running; replaced on each one so that CANCEL and
     * onDestroy can mark the current one cancelled.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Created by EXPAND on the worker thread and cancelled from the main thread by CANCEL or
     * onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by CANCEL. Nothing in this class clears it, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Broadcast Manager is used to send broadcast messages to listening activities
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives the service instance. It is replaced after a fresh load or a
     * successful expansion, and by setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    public Audioplayer_1592341539_2bb27fa5ad_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1592341539_2bb27fa5ad_PlaylistManager");
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper below needs this, so it must be set before any intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the file is not marked cancelled, so a save that is under way can finish;
        // loads and expansions are still cancelled.
        if (!status.equals(PlaylistStatus.SAVING)) {
            if (playlistFile != null) {
                if (playlistFile.isLoading() || playlistFile.isSaving())
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }
        if (expander != null) {
            // Only a running or pending expander is cancelled; a finished one is left alone.
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel must be handled here and not in onHandleIntent, because queued intents run
            // one by one, so a queued cancel would only run after the work it is meant to stop.
            if ("com.ixlerel.dev16586.app790736.Audioplayer_1592341539_2bb27fa5ad.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent still goes to super and is queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev16586.app790736.Audioplayer_1592341539_2bb27fa5ad.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding already sees it while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.ixlerel.dev16586.app790736.PlaylistManager.extra.FILENAME");
                // With no extra the maximum age is one day; createLoadIntent passes 0, which turns
                // off the age check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra("com.ixlerel.dev16586.app790736.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty filename is not attempted and gives ERROR_LOADING.
                if (filename != null  && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // if playlist is loaded and user did not cancel loading via intent or task, go ahead
                    // send broadcast message, that playlist is loaded
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (!(expander != null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent result = new Intent();
                                result.setAction("com.ixlerel.dev16586.app790736.Audioplayer_1592341539_2bb27fa5ad.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so receivers can call
                                // getLoadedPlaylist as soon as it arrives.
                                loadedPlaylist = playlist;
                                result.putExtra("com.ixlerel.dev16586.app790736.PlaylistManager.extra.FILENAME", filename);
                                result.putExtra("com.ixlerel.dev16586.app790736.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                                broadcastManager.sendBroadcast(result);
                            }
                        } else {
                            // A load that returned nothing but was not cancelled gives
                            // PLAYLIST_NOT_LOADED, not the ERROR broadcast.
                            final Intent result = new Intent();
                            result.setAction("com.ixlerel.dev16586.app790736.Audioplayer_1592341539_2bb27fa5ad.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS holds what loadPlaylist last set, e.g. STALE, NOT_FOUND or
                            // ERROR_LOADING, or still LOADING if the file reported itself cancelled.
                            result.putExtra("com.ixlerel.dev16586.app790736.PlaylistManager.extra.STATUS", status.name());

                            result.putExtra("com.ixlerel.dev16586.app790736.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(result);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("com.ixlerel.dev16586.app790736.Audioplayer_1592341539_2bb27fa5ad.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once here; every later step uses this value, even if
                // another thread replaces the field.
                final Playlist playlist = loadedPlaylist;
                String playlistId;
                boolean saveAfterExpanding = false;
                int filesId = 0;
                int titlesId = 0;
                int descriptionsId = 0;
                int trackTypesId = 0;
                String[] files1;
                String[] titles1;
                String[] descriptions1;
                String[] trackTypes1;
                String filename;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    playlistId = playlist.playlistId;
                    // Each of the four extras must name a string-array resource; the arrays are
                    // read and passed together to addTracks.
                    filesId = intent.getIntExtra("com.ixlerel.dev16586.app790736.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesId = intent.getIntExtra("com.ixlerel.dev16586.app790736.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsId = intent.getIntExtra("com.ixlerel.dev16586.app790736.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesId = intent.getIntExtra("com.ixlerel.dev16586.app790736.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.ixlerel.dev16586.app790736.PlaylistManager.extra.FILENAME");
                    // The save needs both a non-empty filename and the flag. A null filename with
                    // the flag set passes this check, and savePlaylist then ends in ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.ixlerel.dev16586.app790736.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (!cancelled) {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander is put in the field before it is built, so CANCEL
                                // or onDestroy can reach it while tracks are added.
                                expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.title);
                                if (expander != null) {
                                    files1 = resources.getStringArray(filesId);
                                    titles1 = resources.getStringArray(titlesId);
                                    descriptions1 = resources.getStringArray(descriptionsId);
                                    trackTypes1 = resources.getStringArray(trackTypesId);

                                    // The modes and class name are copied from the source
                                    // playlist, so the expanded playlist keeps them.
                                    expander.loadMode = playlist.loadMode;
                                    expander.shuffleMode = playlist.shuffleMode;
                                    expander.repeatMode = playlist.repeatMode;
                                    expander.className = playlist.className;

                                    expandedPlaylist = expander.addTracks(files1, titles1, descriptions1, trackTypes1).build();
                                }
                            }
                        }
                    } else {
                        // A cancel that came before expansion started ends the job here without
                        // touching the expander.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        expandedPlaylist = null;
                        return;
                    }
                    // A cancel during the build wins over any result it produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before loadedPlaylist is
                        // replaced and before the broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // send broadcast message about expanding, that playlist was successfully excpanded
                            Intent result = new Intent();
                            result.setAction("com.ixlerel.dev16586.app790736.Audioplayer_1592341539_2bb27fa5ad.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the loaded playlist means a later SAVE writes the expanded
                            // version.
                            loadedPlaylist = expandedPlaylist;
                            result.putExtra("com.ixlerel.dev16586.app790736.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
                            broadcastManager.sendBroadcast(result);
                        }
                        // save it to file
                        if (saveAfterExpanding) {
                            // savePlaylist sends its own SAVED or ERROR broadcast, so nothing more
                            // is sent here.
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no loaded playlist, the error carries neither a filename nor a playlist
                    // id.
                    broadcastError(null, null);
                }
            } else if ("com.ixlerel.dev16586.app790736.Audioplayer_1592341539_2bb27fa5ad.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever is loaded now; if nothing is loaded, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra("com.ixlerel.dev16586.app790736.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);

            } else if ("com.ixlerel.dev16586.app790736.Audioplayer_1592341539_2bb27fa5ad.PlaylistManager.action.CANCEL".equals(action)) {
                // ignore
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh. Every other outcome returns null
     * with STALE, NOT_FOUND or ERROR_LOADING stored, except a cancelled file, which sets no new
     * status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before reading, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                // attemp to load saved playlist
                playlistFile.load(this, filename);
                // Either case returns null; a file that is no playlist leaves ERROR_LOADING.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long difference = now - playlistFile.timestamp;
                    // A check of 0 or less skips the age test. Example with the one-day default of
                    // 86400000: a file saved two days ago gives a difference of 172800000, which
                    // is larger, so STALE. A timestamp in the future gives a negative difference
                    // and is also STALE.
                    if (maxAgeMillis > 0 && (difference < 0 || difference > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told here, before onHandleIntent checks for a cancel.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Any failure (null playlist, null or empty filename, or an IOException) falls through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A new file object replaces the field, so a CANCEL can mark this save, while
            // onDestroy leaves it alone under SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(filename);
                // Returning here skips the error tail below.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private static final String PREFS_NAME = "com.ixlerel.dev16586.app790736.Audioplayer_1592341539_2bb27fa5ad.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Every status change goes through here, so the field and the stored copy stay the same.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFS_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status can be read through getStatus
                // before the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status was ever stored. valueOf throws IllegalArgumentException if the
     * stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                return PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status, so it works from any component without a service instance.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // True while a file is being read or a playlist built.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        // True while a file is being written or a playlist built.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.ixlerel.dev16586.app790736.Audioplayer_1592341539_2bb27fa5ad.PlaylistManager.action.LOAD", null, context, Audioplayer_1592341539_2bb27fa5ad_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev16586.app790736.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check, so a file of any age counts as FRESH.
        intent.putExtra("com.ixlerel.dev16586.app790736.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev16586.app790736.Audioplayer_1592341539_2bb27fa5ad.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev16586.app790736.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * STATUS comes from the current field, so callers call setStatus before this. Filename and
     * playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev16586.app790736.Audioplayer_1592341539_2bb27fa5ad.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev16586.app790736.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.ixlerel.dev16586.app790736.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.ixlerel.dev16586.app790736.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        // Every action and broadcast name in this class starts with this prefix; the extras use a
        // different one.
        return "com.ixlerel.dev16586.app790736.Audioplayer_1592341539_2bb27fa5ad.PlaylistManager.";
    }
}
