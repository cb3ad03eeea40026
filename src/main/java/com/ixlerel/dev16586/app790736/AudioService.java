/*
 * Control enters through onStartCommand intents and through the bound ServiceBinder, and
 * MediaPlayer callbacks drive the rest: play resumes or picks a track, prepare builds a fresh
 * player and prepares it asynchronously, onPrepared seeks to a stored position and starts, and
 * onCompletion advances or stops. Every state change goes through setState, which copies the state
 * into the playlist, broadcasts it and updates the notification. The static instance lets playlist
 * managers hand back a loaded playlist, which is posted to the main thread before it is used.
 * Positions of remote tracks are kept in the cache map registered under CACHE_FILE_NAME.
 */
package com.ixlerel.dev16586.app790736;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev16586.app790736.Playlist.RepeatMode;
import com.ixlerel.dev16586.app790736.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with Android's MediaPlayer: asset tracks from the playlist's
 * folder, remote tracks from the cached copy when the cache map holds one, else from their URL,
 * and live streams. Screens bind to it and send the PLAY, PAUSE, STOP, PREV and NEXT actions; it
 * reports through local broadcasts and keeps a notification that reopens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing leads to Playing, Playing and Paused switch back and forth, and a stop, an error
     * or a failure to open a track returns to Stopped.
     */
    public enum PlaybackState {Stopped, Preparing, Playing, Paused}

    private static final String ACTION_PREFIX = "com.ixlerel.dev16586.app790736.audio.action.";
    static final String ACTION_START = ACTION_PREFIX + "START";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_PREV = ACTION_PREFIX + "PREV";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String BROADCAST_PREFIX = "com.ixlerel.dev16586.app790736.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.ixlerel.dev16586.app790736.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /**
     * The cache map that the screens make active; downloaded copies are found in it.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";
    /**
     * The channel is created in onCreate on Android O and later, before any notification uses it.
     */
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running service, for the playlist managers' calls from their worker threads.
     */
    private static volatile AudioService instance;

    /**
     * The track that a PLAY request without a track index plays.
     */
    int trackIndex;
    /**
     * Whether the playlist that this service asked its manager to load starts playing when it
     * arrives.
     */
    private boolean autoStart;
    /**
     * These remember a PLAY request until its playlist arrives; only a playlist with the same id
     * is accepted.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private Playlist playlist;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * True only while a remote track plays from its URL rather than from a downloaded copy; assets
     * set it to false.
     */
    private boolean streaming;
    /**
     * Taken from each intent that has an action, keeping the old value when the extra is absent,
     * and echoed in every state broadcast.
     */
    private int playerType;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound to the main looper, so playlists handed over from worker threads are used on the
        // same thread as the player and the state.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Set last, after the handler exists, because onPlaylistLoaded uses service.handler as
        // soon as it sees the instance.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so playlists that arrive late are no longer posted to a destroyed
        // service.
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            // Without an index extra, the trackIndex field chooses the track.
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, trackIndex);
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // For example, while holding playlist "a", a PLAY with "b" asks for "b" to be loaded,
            // while a PLAY with "a" or with no id plays from the playlist already held.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                requestPlaylist(playlistId, index, intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // previous and advance return false when there is no track to move to, and then
            // nothing is played.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceTrigger.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not restart the service after killing it; a null intent is still handled
        // above, as an intent with no action.
        return START_NOT_STICKY;
    }

    /**
     * A request for a playlist this service does not hold asks that playlist's manager to load it,
     * and plays the track once it arrives through onPlaylistLoaded.
     */
    private void requestPlaylist(String playlistId, int index, PendingIntent loadIntent) {
        // A newer request overwrites an older one's id and index, so only the latest request
        // plays.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        autoStart = true;
        if (loadIntent != null) {
            try {
                // Asks the playlist's manager to load it. If the PendingIntent was cancelled,
                // autoStart is cleared so a later arrival is not played; with no load intent,
                // autoStart stays set for a playlist that arrives by other means.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                autoStart = false;
            }
        }
    }

    /**
     * Called by a playlist manager on its worker thread when it has loaded a saved playlist.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // Posting moves the work to the main thread, where the player and the state are used.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // autoStart is checked when the runnable runs, so once one arrival starts
                    // playback, a second arrival finds it false and is ignored.
                    if (service.autoStart && service.isPending(loaded)) {
                        service.autoStart = false;
                        service.setPlaylist(loaded);
                        // play checks the index, so an index that is out of range for the loaded
                        // playlist plays nothing.
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager with the expanded playlist that becomes its current one: a
     * waiting request plays from it, as from a loaded one.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private boolean isPending(Playlist playlist) {
        return playlist.playlistId != null && playlist.playlistId.equals(pendingPlaylistId);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The service takes the playlist's repeat mode.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
            // The playlist gets the current state at once instead of waiting for the next
            // setState.
            playlist.playbackState = state;
        }
    }

    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    RepeatMode getRepeatMode() {
        return repeatMode;
    }

    void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            // The repeat mode is kept in the playlist too, so setPlaylist restores it when the
            // same playlist is set again.
            playlist.repeatMode = repeatMode;
        }
    }

    ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    PlaybackState getPlaybackState() {
        return state;
    }

    boolean hasTrack() {
        return currentItem != null;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getTrackTitle() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    boolean isActive() {
        return state == PlaybackState.Preparing || state == PlaybackState.Playing;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStreaming() {
        // The streaming flag is not reset on stop, so the state check is what makes this false
        // after a stop.
        return streaming && state != PlaybackState.Stopped;
    }

    private boolean isPrepared() {
        // Preparing is left out: the player exists then, but onPrepared has not run yet.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /**
     * In milliseconds; -1 when no track is prepared.
     */
    int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds; -1 when no track is prepared or the stream has no length.
     */
    int getDuration() {
        final int duration = isPrepared() ? player.getDuration() : -1;
        // A zero or negative duration from the player is reported as -1.
        return duration > 0 ? duration : -1;
    }

    void seekTo(int position) {
        if (isPrepared()) {
            // The broadcast carries the requested position, not the position the player actually
            // reaches.
            player.seekTo(position);
            final Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Resumes the paused track when it is the one asked for, else prepares that track.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Resumes only if all four conditions hold. For example, paused on track 2, a PLAY for 2
        // resumes it, while a PLAY for 3, or for 2 after the playlist's item changed, prepares
        // from the start.
        if (state == PlaybackState.Paused && player != null && playlist.isCurrentIndex(index)
                && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The index is set before prepare, so the playlist's current index already names the track
        // being opened.
        playlist.setCurrentIndex(index);
        prepare(playlist.getItem(index));
    }

    private void prepare(AudioItem item) {
        // The old player is released first, so at most one MediaPlayer exists and the old player's
        // callbacks stop.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Both broadcasts go out before the data source is opened, so even a track that fails to
        // open is announced before the error broadcast.
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        final Intent text = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, item.title);
        broadcastManager.sendBroadcast(text);
        try {
            if (item.isAsset()) {
                final String folder = playlist.folder;
                final AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                streaming = false;
            } else {
                final String cached = getCachedPath(item);
                streaming = cached == null;
                // Uses the downloaded copy when there is one; otherwise it streams from the URL.
                player.setDataSource(streaming ? item.url : cached);
            }
            // Preparing is set before prepareAsync, so the Playing state set in onPrepared always
            // follows it.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    /**
     * The downloaded copy of a remote track, or null when the cache map holds none.
     */
    static String getCachedPath(AudioItem item) {
        final AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
        // Live sources never use a copy, and a recorded path whose file is gone counts as not
        // cached.
        if (map != null && !item.sourceType.isLive() && map.isCached(item.url)) {
            final String path = map.getPath(item.url);
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        final AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
        if (map != null && currentItem.isRemote() && !currentItem.sourceType.isLive()) {
            // getItem returns the default record for an unknown URL, and a position of 0 means
            // start from the beginning; asset and live tracks always start at 0.
            final int position = map.getItem(currentItem.url).position;
            if (position > 0) {
                mp.seekTo(position);
            }
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * With AUTOMATIC loading the playlist moves on by its repeat and shuffle rules, else playback
     * stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The finished track's stored position is reset to 0 before advance moves currentItem, so
        // that track starts from the beginning next time.
        storePosition(0);
        if (playlist != null && playlist.loadMode == Playlist.PlaylistLoadMode.AUTOMATIC
                && playlist.advance(Playlist.AdvanceTrigger.COMPLETION)) {
            // prepare is called directly rather than play, because advance has already set the
            // playlist's current index.
            prepare(playlist.getCurrentItem());
        } else {
            // A playlist with another load mode, or one that cannot advance, stops playback, and
            // stop also ends the service.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // after it.
        return true;
    }

    private void fail() {
        // The title is read before the player is released, for the error message; with no track it
        // is empty.
        final String title = currentItem != null ? currentItem.title : "";
        releasePlayer();
        setState(PlaybackState.Stopped);
        final Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, title));
        broadcastManager.sendBroadcast(intent);
    }

    private void pause() {
        if (player != null && state == PlaybackState.Playing) {
            player.pause();
            // The position is stored on pause, so the track can resume there after a stop or a new
            // prepare.
            storePosition(player.getCurrentPosition());
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // A stop during Preparing stores nothing, because the player has no valid position yet.
        if (isPrepared()) {
            storePosition(player.getCurrentPosition());
        }
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Ends the started service; clients that are still bound keep it running until they
        // unbind.
        stopSelf();
    }

    /**
     * Remembers where a remote track that the cache map holds was left, for resuming it.
     */
    private void storePosition(int position) {
        final AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
        // Only URLs that already have a record get a position, so playback never adds records to
        // the cache map.
        if (map != null && currentItem != null && currentItem.isRemote() && map.isPending(currentItem.url)) {
            map.setProgress(currentItem.url, position);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        final Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
        // Called on every state change, so the notification always shows the current track and
        // state.
        updateNotification();
    }

    private Intent broadcast(String action) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * In the foreground while preparing or playing; a paused track keeps its notification.
     */
    private void updateNotification() {
        if (state == PlaybackState.Stopped || currentItem == null) {
            stopForeground(true);
            return;
        }
        final Intent open;
        if (playlist != null && playlist.className != null) {
            open = new Intent().setClassName(this, playlist.className);
        } else {
            // With no class name, the notification opens the app's launch screen instead of the
            // playlist's screen.
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        open.putExtra("fromNotification", true);
        // SINGLE_TOP reuses the screen when it is already on top, and the fromNotification extra
        // tells it where it was opened from.
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        final Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(currentItem.title)
                .setContentText(playlist != null ? playlist.title : "")
                .setSmallIcon(state == PlaybackState.Paused ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp)
                .setContentIntent(contentIntent)
                .setOngoing(state != PlaybackState.Paused)
                .setShowWhen(false)
                .build();
        if (state == PlaybackState.Paused) {
            // Leaving the foreground with false keeps the notification, and notify with the same
            // id then swaps in the paused icon.
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(R.id.audio_playback_notification, notification);
        } else {
            // Preparing and Playing keep the service in the foreground with this notification.
            startForeground(R.id.audio_playback_notification, notification);
        }
    }
}
