package com.ixlerel.dev16586.app790736;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1592341544_8d50910b41_PlaylistManager extends IntentService {

	// ===================================================================
	// Class constants
	// ===================================================================
		
	// Intent actions for this service
	private static final String ACTION_BASE = "com.ixlerel.dev16586.app790736.Audioplayer_1592341544_8d50910b41.PlaylistManager";
	
	/**
	 * Every action and broadcast name begins with this prefix, including the trailing dot, so a
	 * receiver can match all of them by prefix.
	 */
	public static String getActionPrefix() { return ACTION_BASE + "."; }
	
    private static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";

    // Intent broadcasts for this service
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_BASE + ".broadcast.ERROR";

    // Intent extras for this service
	private static final String EXTRA_BASE = "com.ixlerel.dev16586.app790736.PlaylistManager.extra";
	
	// Filename parameter and parameters for LOAD intent
    private static final String EXTRA_FILENAME = EXTRA_BASE + ".FILENAME";
	/**
	 * Zero or a negative value turns the age check in loadPlaylist off. If the extra is absent,
	 * the 24-hour default applies.
	 */
	private static final String EXTRA_MAX_AGE = EXTRA_BASE + ".MAX_AGE_MILLISECS";

	// Parameters for EXPAND intent
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".SAVE_AFTER_EXPANDING";

    // Parameters for broadcasts
    private static final String EXTRA_STATUS = EXTRA_BASE + ".STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".PLAYLIST_ID";

    // Shared preference constants
    private static final String SHARED_PREFS       = ACTION_BASE;
    private static final String SHARED_PREFS_STATUS = "STATUS";        // The status of the playlist manager for the current playlist

    // Default maximum age for a playlist in milliseconds
	private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;

    // ===================================================================
	// Class variables
	// ===================================================================

    // The current playlist
	private static Playlist currentPlaylist = null;	
	
	// Instance variables
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Only ever set to true. Once a CANCEL arrives, every later LOAD or EXPAND handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;

    // ===================================================================
	// Service methods
	// ===================================================================	

    /**
     * Sets the current playlist.
     * @param currentPlaylist the playlist to set
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1592341544_8d50910b41_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Gets the current playlist.
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1592341544_8d50910b41_PlaylistManager() {
		super("Audioplayer_1592341544_8d50910b41_PlaylistManager");
	}

	@Override
	public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a load, or a save started while the status is
		// no longer SAVING, is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isLoading() || playlistFile.isSaving()) {
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
		}

		// The expander field can still hold one from an earlier EXPAND, so its own state is
		// checked before cancelling it.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
				
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL must be handled here. onHandleIntent runs intents one at a time, so a queued
		// CANCEL would only be seen after the running job had finished.
		if(	intent != null ) {
			String action = intent.getAction();
			if( Audioplayer_1592341544_8d50910b41_PlaylistManager.ACTION_CANCEL.equals(action) ) {
				cancelled = true;
				if( playlistFile != null ) playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				if( expander != null ) expander.cancel();
				// stopSelf() ends the service, so intents still waiting in the queue may never be
				// handled.
				stopSelf();
			}
		}
		// CANCEL is still passed on and queued. In onHandleIntent it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOADING is persisted first so that isLoadingOrExpanding reports it to other
			// components while the file is read.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
				// The broadcast leaves out the filename extra when the filename is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked before the result so that a cancelled load reports
					// CANCELLED_LOADING and not NOT_LOADED. The expander may be left over from an
					// earlier EXPAND.
					if(
							cancelled ||
							(playlistFile != null && playlistFile.isCancelled()) ||
							(expander != null && expander.isCancelled())
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent i = new Intent();
						i.setAction(Audioplayer_1592341544_8d50910b41_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						i.putExtra(Audioplayer_1592341544_8d50910b41_PlaylistManager.EXTRA_STATUS, status.name());
						i.putExtra(Audioplayer_1592341544_8d50910b41_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					} else if (playlist != null) {
						Intent i = new Intent();
						i.setAction(Audioplayer_1592341544_8d50910b41_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The current playlist is set before the broadcast so that receivers
						// calling getCurrentPlaylist see the new one.
						Audioplayer_1592341544_8d50910b41_PlaylistManager.setCurrentPlaylist(playlist);
						i.putExtra(Audioplayer_1592341544_8d50910b41_PlaylistManager.EXTRA_FILENAME, filename);						
						i.putExtra(Audioplayer_1592341544_8d50910b41_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.playlistId);
						broadcastManager.sendBroadcast(i);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever playlist is current, so it needs a successful LOAD or a
				// setCurrentPlaylist call first.
				final Playlist sourcePlaylist = Audioplayer_1592341544_8d50910b41_PlaylistManager.getCurrentPlaylist();
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = sourcePlaylist.playlistId;
				Playlist playlist;
				
				// Precondition: all four IDs must name string-array resources. With the default of
				// 0, getStringArray throws Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename does not, and savePlaylist
				// then reports ERROR_SAVING.
				final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.playlistId);
					playlist = null;
					return;
				} else {
					Resources resources = getResources();
					if (resources == null) {
						playlist = null;
					} else {
						// Kept in the field so that CANCEL or onDestroy can stop it during
						// addTracks.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.playlistId, sourcePlaylist.title);
		
						if( expander == null ) {
							playlist = null;
						} else {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descsResId);
							final String[] trackTypes = resources.getStringArray(typesResId);
			
							expander.loadMode = sourcePlaylist.loadMode;
							expander.shuffleMode = sourcePlaylist.shuffleMode;
							expander.repeatMode = sourcePlaylist.repeatMode;
							expander.className = sourcePlaylist.className;
							
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
	
				// A cancel during expansion takes priority over any partial result.
				if( expander != null && expander.isCancelled() ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if(playlist != null ) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService receives the expanded playlist before it becomes the current one.
					AudioService.onPlaylistExpanded(playlist);
	
					Intent i = new Intent();
					i.setAction(Audioplayer_1592341544_8d50910b41_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					
					Audioplayer_1592341544_8d50910b41_PlaylistManager.setCurrentPlaylist(playlist);
					i.putExtra(Audioplayer_1592341544_8d50910b41_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.playlistId);
					broadcastManager.sendBroadcast(i);
					
					// Saving comes after the EXPANDED broadcast, and the persisted status then
					// moves on to SAVING and SAVED.
					if (saveAfterExpanding) savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// The current playlist is saved. If there is none, ERROR_SAVING is broadcast.
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = Audioplayer_1592341544_8d50910b41_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
		return;
	}
	
	/**
	 * Returns null when the load is cancelled, aborted, stale, not found or fails with an I/O
	 * error; the status records which. Stored in playlistFile so that a cancel can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis();				
				playlistFile.load(this, filename);
				if( playlistFile.isCancelled() || playlistFile.hasFailed() ) {
					// operation cancelled or aborted; a file that is no playlist is an error
					if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long age = now - playlistFile.timestamp;
					// For example, with the default maxAge of 86,400,000 ms, a file written 25
					// hours ago has an age of 90,000,000 ms and is STALE. A timestamp in the
					// future also counts as stale.
					if( maxAge > 0L && ( age < 0L || age > maxAge ) ) {
						setStatus(PlaylistStatus.STALE);
                    } else {
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is notified before the LOADED broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
						
					}
				}
			} catch (FileNotFoundException fnfex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves the specified playlist.
	 * @param playlist the playlist to save
	 * @param filename the name of the file to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
            return;
		}

		// SAVING is set here too, because in the EXPAND path the status is still EXPANDED.
		// onDestroy relies on SAVING to leave this playlistFile running.
		setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null) return;
		
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
		} catch (IOException ioex) {
			ioex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
	}

    /**
     * Sets the current playlist status and saves it to shared preferences.
     * @param status the status to save
     */
    private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// The status is persisted so that the static getters can read it without a service
		// instance. It stays after the service stops.
		saveStatus(SHARED_PREFS_STATUS, status);
	}

    /** 
     * Saves the specified status in the specified key in shared preferences.
     * @param key the key to save the status in
     * @param status the status to be saved
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (sharedPrefs == null) return;

        // commit() writes synchronously. Every setStatus call runs on the worker thread, so the
        // main thread is not blocked.
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        if (prefsEditor == null) return;

        // Save playlist status
        prefsEditor.putString(key, status.name());
				
		// Commit the edits
        prefsEditor.commit();
	}

    /**
     * Gets the current status of the playlist manager from shared preferences.
     * @param context the context
     * @return the current status of the playlist manager or UNKNOWN if no
     * previous status found
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (sharedPrefs == null) return status;

        if (sharedPrefs.contains(SHARED_PREFS_STATUS)) {
            String rawStatus = sharedPrefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(rawStatus);
        }

		return status;		
	}

    /**
     * Returns true if the playlist manager is currently expanding a playlist.
     * @param context the context
     * @return true if the playlist manager is currently expanding a playlist,
     * false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reflects the last persisted status, not whether the service is running now.
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
	}

    /**
     * Returns true if the playlist manager is currently loading or expanding a playlist.
     * @param context the context
     * @return true if the playlist manager is currently loading or expanding a playlist,
     * false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    /**
     * Returns true if the playlist manager is currently saving or expanding a playlist.
     * @param context the context
     * @return true if the playlist manager is currently saving or expanding a playlist,
     * false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    /**
     * Creates an intent to load a playlist from a playlist file.
     * @param context the context
     * @param filename the filename of the playlist file to load
     * @return an intent filled with the data needed to load the playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A maxAge of 0 turns the staleness check off, so a playlist of any age loads.
        Intent intent = new Intent(Audioplayer_1592341544_8d50910b41_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1592341544_8d50910b41_PlaylistManager.class);
        intent.putExtra(Audioplayer_1592341544_8d50910b41_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1592341544_8d50910b41_PlaylistManager.EXTRA_MAX_AGE, 0L);

        return intent;
    }

    /** 
     * Broadcasts an intent with a playlist saved message.
     * @param filename the filename to include in the intent
     * broadcast
     */
    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(Audioplayer_1592341544_8d50910b41_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(Audioplayer_1592341544_8d50910b41_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Broadcasts an error intent containing the current playlist status.
     * @param filename the filename to include in the intent broadcast
	 * @param playlistId the playlist ID to include in the intent broadcast
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(Audioplayer_1592341544_8d50910b41_PlaylistManager.BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status lets receivers tell a cancel apart from an error on the single ERROR action.
        i.putExtra(Audioplayer_1592341544_8d50910b41_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(Audioplayer_1592341544_8d50910b41_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null) i.putExtra(Audioplayer_1592341544_8d50910b41_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }
}
