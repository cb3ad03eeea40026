/*
 * Runs an audio playlist screen: a RecyclerView of tracks with play, pause, previous, next,
 * shuffle, repeat and seek controls, where playback is handed to a bound AudioService through
 * action intents and download state to a bound AudioCacheService. The playlist is either built
 * directly from resource arrays or, when Playlist.isExpandable says so, loaded, expanded and saved
 * by the PlaylistManager service, whose results return as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, onStop undoes
 * all of it, and the connection callbacks reconcile the activity's playlist with the one the
 * service already holds. Playback changes flow back through AudioServiceReceiver and a one-second
 * position poller, and shuffle and repeat choices persist in SharedPreferences. A per-track
 * context menu adds track info dialogs, sharing, cache actions and setting a track as ringtone,
 * notification or alarm sound behind a write-settings then storage permission chain.
 */
package com.ixlerel.dev16586.app790736;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlerel.dev16586.app790736.AudioService.PlaybackState;
import com.ixlerel.dev16586.app790736.CacheItem.CacheState;
import com.ixlerel.dev16586.app790736.Playlist.RepeatMode;
import com.ixlerel.dev16586.app790736.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own control buttons and as the adapter's track click and
 * context menu listener, so row taps and long presses come back to onTrackClick and
 * onCreateTrackContextMenu.
 */
public class Audioplayer_1592341547_3a0336e4ca
        extends AndromoActivity
            implements
                View.OnClickListener,
                PlaylistAdapter.TrackClickListener,
                PlaylistAdapter.TrackContextMenuListener{

  private static boolean isFirstRun = true;
  /**
   * Static, so one helper serves every instance; isParentReachable queries it with the fixed key
   * "material".
   */
  private static AndromoActivity.ParentActivityHelper activityHelper = new AndromoActivity.ParentActivityHelper();
  /**
   * Like ringtoneEnabled, notificationEnabled, shareContextEnabled and shareMenuEnabled, this is
   * set true in the constructor and not changed anywhere else in this class. Each flag gates both
   * its menu entry and the handler for that entry.
   */
  private boolean alarmEnabled;
  /**
   * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops that
   * item. While it is null, startRefreshAnimation records the request in startProgressWhenReady.
   */
  private MenuItem refreshMenuItem;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is absent. It is saved in the
   * instance state and compared with the no_track text to decide whether a title from the service
   * may overwrite it.
   */
  private String statusText;
  /**
   * Root view of the track info dialog, inflated by onCreateDialog(2) and read by onPrepareDialog
   * and onSaveInstanceState; null until that dialog is first built.
   */
  private View trackInfoView;
  private TextView currentTimeView;
  private AudioCacheService audioCacheService;
  private TextView totalTimeView;
  private int toolbarSwatchColor;
  private TextView trackTitleView;
  /**
   * At most one sync pass runs at a time: startCacheSync starts a new one only when this is null
   * or FINISHED, and onStop cancels it and clears it.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Created on the thread that constructs the activity, which is the main thread, so runnables
   * posted from lookup callbacks on worker threads touch dialogs and views on the UI thread.
   */
  private final Handler mainHandler = new Handler();
  /**
   * The activity's own playlist. It is null until onCreate builds it or a PlaylistManager
   * broadcast delivers it, and it is swapped for the service's instance when the two match on
   * connection.
   */
  private Playlist playlist;
  private boolean playlistExpandable;
  private boolean shareMenuEnabled;
  /**
   * When set, the next service connection or loadPlaylistView starts track 0. Each path that acts
   * on it clears it, and onCreate resets it to false.
   */
  private boolean pendingListRefresh;
  private boolean titleBlinkVisible = false;
  /**
   * Records a refresh animation that was requested before the menu existed, so onCreateOptionsMenu
   * can start it. It is saved across recreation.
   */
  private boolean startProgressWhenReady;
  private boolean retainingInstance;
  /**
   * True once bindService succeeds or the connection arrives; onStop unbinds the cache service
   * only when it is set.
   */
  private boolean cacheServiceBound;
  /**
   * True from the moment loadTrackInfo shows dialog 2 until the user dismisses it. It is saved, so
   * a recreated activity refills the dialog in onPrepareDialog.
   */
  boolean showingTrackInfo;
  /**
   * serviceBound tracks a live connection, while serviceBinding marks a bind that was already
   * requested. Together they stop onStart from calling bindService again before the first bind
   * connects; onStop clears both when it unbinds.
   */
  private boolean serviceBound;
  private int displayRotation;
  private int primaryColor;
  private boolean notificationEnabled;
  private boolean needRefreshAction;
  private int secondaryColor;
  private boolean serviceBinding;
  /**
   * Index of the track the permission flow is for. It pairs with pendingPermissionRequest, which
   * holds request type 1 for ringtone, 2 for notification or 3 for alarm; -1 in both means no flow
   * is in progress.
   */
  private int pendingTrackIndex;
  private AudioServiceReceiver audioStateReceiver;
  private boolean ringtoneEnabled;
  private boolean shareContextEnabled;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 when that extra is absent.
   * Whichever of onServiceConnected or loadPlaylistView can act on it first consumes it once and
   * then resets it to -1.
   */
  private int pendingAutoPlayIndex;
  /**
   * Starts as 0xffffffff, which as an int equals -1, so the check in onCreate replaces it with the
   * default theme color. The fallback share text uses it through getThemeName.
   */
  int themeColor;
  /**
   * The trackInfo fields hold the contents of the track info dialog. loadTrackInfo fills them,
   * onPrepareDialog displays them, and the instance state carries them across recreation.
   */
  int trackInfoScrollY;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * isNewStatus compares a track URL with this value to decide whether a live status lookup runs.
   * It is volatile, so a write from another thread is seen by the UI thread, and it is saved under
   * the key LastBad7Html.
   */
  volatile String lastBadHtml;
  /**
   * The track whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog
   * and cleared when the lookup ends. It is parcelled into the instance state so a recreated
   * activity can start the lookup again.
   */
  AudioItem pendingTrackItem;
  private AudioService audioService;
  /**
   * The running load or lookup task, kept so that the progress dialog's cancel and onDestroy can
   * cancel it.
   */
  BackgroundLoadTask pendingTask;
  private LocalBroadcastManager localBroadcastManager;
  private PlaylistManagerReceiver playlistReceiver;
  private int pendingPermissionRequest;
  private SetRingtoneReceiver ringtoneReceiver;
  private CacheStatusController backgroundTask;
  private TitleBlinker titleBlinker;
  private SeekBar seekBar;
  private AudioSourceType audioSourceType;
  /**
   * One reused Toast, so a quick run of shuffle or repeat changes replaces the previous message
   * instead of queuing several.
   */
  private Toast toast;
  private Runnable progressUpdater;
  private ServiceConnection cacheConnection;
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;
  private ServiceConnection playerConnection;

  @Override
  protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audioplayer_1592341547_3a0336e4ca_activity_title);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onUserLeaveHint() {}

  /**
   * Sets the sentinel defaults that later code tests against, with -1 for every pending index and
   * request. It also builds the two service connections and the runnables, all of which capture
   * this activity.
   */
  public Audioplayer_1592341547_3a0336e4ca() {
    this.audioSourceType = AudioSourceType.STREAM;
    this.pendingTrackIndex = -1;
    this.pendingPermissionRequest = -1;
    this.toast = null;
    this.primaryColor = -536870913;
    this.secondaryColor = -536870913;
    this.serviceBound = false;
    this.serviceBinding = false;
    // Chained assignment: ringtoneEnabled, alarmEnabled and shareMenuEnabled all become true.
    this.shareMenuEnabled = alarmEnabled = ringtoneEnabled = true;
    this.notificationEnabled = true;
    this.shareContextEnabled = true;
    this.titleBlinkVisible = false;
    this.themeColor = 0xffffffff;
    this.displayRotation = -1;
    this.pendingAutoPlayIndex = -1;
    this.playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName comp, IBinder binder) {
        // The binder carries a reference to the service. Its get() result may be null, and the
        // null checks below guard against that.
        audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
        serviceBound = true;
        // Refreshes the controls with whatever the service already holds before the playlists are
        // reconciled, so a track still playing from an earlier visit shows at once.
        updatePlaybackUi();
        // When the service is paused on this same playlist, the elapsed time starts blinking, as
        // it does in the paused state.
        if (audioService != null && Audioplayer_1592341547_3a0336e4ca.this.isServicePlayingPlaylist()
            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused
            && titleBlinker != null)
          titleBlinker.start();
        if (playlist != null && audioService != null) {
          Playlist svc = audioService.getPlaylist();
          // A service with no tracks takes this activity's playlist without starting playback.
          if (svc == null || svc.size() == 0) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);
          } else if (playlist.matches(svc)) {
            playlist = svc;
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(svc);
          }
          // A pending auto-play index from the launching intent takes priority over a pending list
          // refresh; either one is cleared once its track starts.
          if (!(pendingAutoPlayIndex < 0)) {
            playTrack(pendingAutoPlayIndex);
            pendingAutoPlayIndex = -1;
            pendingListRefresh = false;
          } else if (pendingListRefresh) {
            playTrack(0);
            pendingListRefresh = false;
          }
        }
        // Icons are refreshed here because, when no preferences object exists, the modes may now
        // come from the service.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName comp) {
        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        serviceBound = false;
      }
    };
    this.cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName comp, IBinder binder) {
        audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
        cacheServiceBound = true;
        // The active cache file is set before this screen's own cache file is merged in, and only
        // after both does the sync pass read the cache records.
        audioCacheService.setActiveFile("audio_cache.dat");
        audioCacheService.mergeCache("Audioplayer_1592341547_3a0336e4ca_cache.dat");
        // The sync needs both the cache service and a playlist. If the playlist is not built yet,
        // loadPlaylistView starts the sync later.
        startCacheSync();
      }

      @Override
      public final void onServiceDisconnected(ComponentName comp) {
        cacheServiceBound = false;
        backgroundTask = null;
      }
    };
    // Runs repeatedly while paused and toggles the elapsed time between VISIBLE and INVISIBLE.
    // INVISIBLE keeps the view's space, so the controls do not shift while it blinks.
    this.titleBlinker = new TitleBlinker(new Runnable() {
      @Override
      public final void run() {
        if (currentTimeView != null) {
          if (titleBlinkVisible) {
            currentTimeView.setVisibility(View.VISIBLE);
          } else {
            currentTimeView.setVisibility(View.INVISIBLE);
          }
          titleBlinkVisible = !titleBlinkVisible;
        }
      }
    });
    // Polls the service once a second while it plays. Each run updates the seek bar and elapsed
    // time, then reposts itself only if isPlaying is still true, so the chain ends by itself on
    // pause or stop. A position of -1 shows 0:00.
    this.progressUpdater = new Runnable() {
      @Override
      public final void run() {
        if (audioService != null && seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
            return;
          }
        }
      }
    };
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Kept so onStart and onStop can register and unregister the three receivers.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audioplayer_1592341547_3a0336e4ca_activity_title);
    // The playback controls live in a ViewStub that is filled with music_controls here, before any
    // of the button lookups below can find their views.
    ViewStub controlsStub = findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      // NO_ID as the inflated id keeps the id declared in the controls layout on the inflated root.
      // Later lookups of the controls rely on that id.
      controlsStub.setInflatedId(View.NO_ID);
      if (controlsStub.inflate() == null)
        controlsStub.setVisibility(View.GONE);
    }
    // Each button is looked up only if it is not already held, and wired only if present, so a
    // layout without some of the controls still runs.
    if (playButton == null)
      playButton = findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    ImageButton prev = findViewById(R.id.prev);
    if (prev != null)
      prev.setOnClickListener(this);
    ImageButton next = findViewById(R.id.next);
    if (next != null)
      next.setOnClickListener(this);
    ImageButton shuffle = findViewById(R.id.indicator_shuffle);
    if (shuffle != null)
      shuffle.setOnClickListener(this);
    ImageButton repeat = findViewById(R.id.indicator_repeat);
    if (repeat != null)
      repeat.setOnClickListener(this);
    // recyclerView is used without null checks from here on, so the layout has to provide it.
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (themeColor == -1)
      themeColor = ThemeHelper.getDefaultThemeColor(this);
    boolean trackInfoPending;
    // Restores the track info dialog contents, the lookup in progress, and the refresh and
    // expandable flags that onSaveInstanceState wrote.
    if (savedInstanceState != null) {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      // A lookup still in progress counts as pending track info, which makes the playlist load
      // below use an age limit of zero.
      if (pendingTrackItem != null)
        trackInfoPending = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The saved status text is shown right away, before the service connects.
      if (statusText != null)
        setTrackTitle(statusText);
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    if (intent != null) {
      // -1 when the extra is absent, meaning there is nothing to auto-play.
      pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    pendingListRefresh = false;
    // While the PlaylistManager is already loading or expanding for this screen, no second request
    // is made, and its result arrives later through PlaylistManagerReceiver.
    if (!Audioplayer_1592341547_3a0336e4ca_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audioplayer_1592341547_3a0336e4ca_track_types,
          R.array.Audioplayer_1592341547_3a0336e4ca_track_files);
      // An expandable playlist is fetched asynchronously. The refresh action is enabled, and the
      // list stays empty until PLAYLIST_LOADED or PLAYLIST_NOT_LOADED arrives.
      if (playlistExpandable) {
        needRefreshAction = true;
        // A fresh start accepts a playlist up to a day old; a restored state reloads it.
        startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        // Otherwise the playlist is built synchronously from the track file, title, description
        // and type arrays with the saved shuffle and repeat modes, and is shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileName = "Audioplayer_1592341547_3a0336e4ca/playlist_3";
        Playlist.PlaylistExpander tracks = expander.addTracks(this,
            R.array.Audioplayer_1592341547_3a0336e4ca_track_files,
            R.array.Audioplayer_1592341547_3a0336e4ca_track_titles,
            R.array.Audioplayer_1592341547_3a0336e4ca_track_descriptions,
            R.array.Audioplayer_1592341547_3a0336e4ca_track_types);
        tracks.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = getRepeatMode();
        tracks.className = getClass().getName();
        playlist = tracks.build();
        loadPlaylistView();
      }
    } else {
      // On a restored state the expandable and refresh flags came from the bundle, so they are
      // recomputed only on a fresh start.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
            R.array.Audioplayer_1592341547_3a0336e4ca_track_types,
            R.array.Audioplayer_1592341547_3a0336e4ca_track_files);
      }
      // Shows the refresh spinner while an expansion that started earlier is still running.
      if (Audioplayer_1592341547_3a0336e4ca_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }
    // While this screen is in front, the hardware volume keys adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdBanner.load(this, findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();
    // -1 tells applyToolbarColors to take its colors from the toolbar theme rather than from a
    // swatch.
    applyToolbarColors(-1);
  }

  /**
   * Sets primaryColor from the given toolbar color or, when that is -1, from the toolbar theme
   * style; if the attribute resolves to 0, primaryColor keeps its previous value. secondaryColor
   * is the style's contrast color against primaryColor, or primaryColor itself without the
   * attribute. Transport buttons, title and times get primaryColor, while the shuffle and repeat
   * indicators get secondaryColor.
   */
  private void applyToolbarColors(int toolbarColor) {
    if (toolbarColor == -1) {
      int style = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (style != 0)
        primaryColor = ThemeUtils.getColorFromStyle(ThemeUtils.getStyle(this, style));
    }
    else
      primaryColor = toolbarColor;
    secondaryColor = primaryColor;
    int style = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (style != 0)
      secondaryColor = ThemeUtils.getContrastColor(ThemeUtils.getStyle(this, style), primaryColor);
    ImageView play = findViewById(R.id.play);
    if (play != null)
      play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView pause = findViewById(R.id.pause);
    if (pause != null)
      pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    TextView trackTitle = findViewById(R.id.track_title);
    if (trackTitle != null)
      trackTitle.setTextColor(primaryColor);
    TextView timeCurrent = findViewById(R.id.time_current);
    if (timeCurrent != null)
      timeCurrent.setTextColor(primaryColor);
    ImageView prev = findViewById(R.id.prev);
    if (prev != null)
      prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView next = findViewById(R.id.next);
    if (next != null)
      next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView shuffle = findViewById(R.id.indicator_shuffle);
    if (shuffle != null)
      shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    ImageView repeat = findViewById(R.id.indicator_repeat);
    if (repeat != null)
      repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    TextView timeTotal = findViewById(R.id.time_total);
    if (timeTotal != null)
      timeTotal.setTextColor(primaryColor);
  }

  @Override
  protected void onToolbarSwatchReady(int swatch, int toolbarColor) {
    // -1 means no swatch was found. The controls background is then left alone, while the toolbar
    // color is still applied.
    if (swatch != -1) {
      toolbarSwatchColor = swatch;
      LinearLayout controls = findViewById(R.id.music_controls);
      if (controls != null)
        controls.setBackgroundColor(toolbarSwatchColor);
    }
    applyToolbarColors(toolbarColor);
  }

  private static String getAudioEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  public final void onTrackClick(int position) {
    // Negative positions, such as the -1 that RecyclerView reports for a row that is no longer
    // bound, are ignored.
    if (position < 0)
      return;
    playTrack(position);
    getAudioEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Only a read-write mount, MEDIA_MOUNTED, counts. A read-only card is rejected.
   */
  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Builds "title (artist, album, year)" from the non-empty parts, appends the URL when the item
   * has one, and wraps the result in the listening_to string. For title Song, artist Ann and album
   * Live with a URL, the text is "Song (Ann, Live) " followed by the URL. With no title only the
   * URL is used; with neither, the wrapper gets an empty string.
   */
  private String buildShareText(AudioItem audio) {
    String shareText = "";
    if (audio != null) {
      String title = audio.title;
      if (title != null && title.length() > 0) {
        String artist = audio.artist;
        String album = audio.album;
        String year = audio.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // The parenthesis is added only when at least one of artist, album or year is present, and
        // the parts are joined with commas in that fixed order.
        if (hasArtist || hasAlbum || hasYear) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += (", " + album);
            }
            if (hasYear) {
              title += (", " + year);
            }
          }
          else if (hasAlbum) {
            title += album;
            if (hasYear) {
              title += (", " + year);
            }
          }
          else if (hasYear) {
            title += year;
          }
          title += ")";
        }
        if (audio.hasUrl()) {
          if (title.length() > 0)
            shareText = title + " ";
          shareText += audio.url;
        }
        else {
          shareText = title;
        }
      }
      else {
        String url = audio.url;
        if (url != null && url.length() > 0)
          shareText = audio.url;
      }
    }
    return getString(R.string.listening_to, shareText);
  }

  /**
   * Routes control taps by view id. Play, pause and stop go to the service as action intents and
   * do nothing until the service is bound. Previous and next either ask the service to change
   * track or, when the service holds another playlist, move only the local selection without
   * playing.
   */
  @Override
  public void onClick(View v) {
    if (v == null)
      return;
    Intent intent;
    int id = v.getId();
    if (id == R.id.play) {
      if (audioService == null)
        return;
      // The service is handed this activity's playlist before the play intent, which names the
      // track by the playlist's current index, or 0 without a playlist.
      audioService.setPlaylist(playlist);
      audioService.trackIndex = 0;
      intent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());
      intent.putExtra("com.ixlerel.dev16586.app790736.extra.TRACK_INDEX",
          playlist != null ? playlist.getCurrentIndex() : 0);
      intent.putExtra("com.ixlerel.dev16586.app790736.extra.PLAYER_TYPE", 0);
      startService(intent);
      getAudioEventName();
      getActivityTitleForAnalytics();
    } else if (id == R.id.pause) {
      if (audioService == null)
        return;
      intent = new Intent(audioService.getPauseAction(), null,
          this, audioService.getClass());
      startService(intent);
    } else if (id == R.id.stop) {
      if (audioService == null)
        return;
      intent = new Intent(audioService.getStopAction(), null,
          this, audioService.getClass());
      startService(intent);
    } else if (id == R.id.prev) {
      // When the service is on this playlist, the service changes track. Otherwise only the
      // highlighted row moves and the list is redrawn.
      if (isServicePlayingPlaylist()) {
        intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isServicePlayingPlaylist()) {
        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceTrigger.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // Toggles between SEQUENTIAL and SHUFFLE, and the toast reports the new state.
      if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
      RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode) {
        case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
      }
    }
  }

  /**
   * Holds the shuffle and repeat choices under PLAYLIST_MODE and REPEAT_MODE. This file is
   * separate from getPreferences, which holds the list position and current track.
   */
  private SharedPreferences getActivityPreferences() {
    return getSharedPreferences("com.ixlerel.dev16586.app790736.AudioActivity",
        MODE_PRIVATE);
  }

  /**
   * Attaches the adapter on the first call and afterwards only swaps its playlist, then restores
   * the saved scroll position and starts a cache sync. If a service is bound, it then acts on a
   * pending auto-play index or, failing that, on a pending list refresh.
   */
  private void loadPlaylistView() {
    if (recyclerView == null)
      return;
    if (recyclerView.getAdapter() == null)
      recyclerView.setAdapter(new PlaylistAdapter(this,
          this,
          this,
          playlist,
          R.layout.audio_list_row_audioplayer_1592341547_3a0336e4ca));
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }
    restoreListPosition();
    startCacheSync();
    if (playlist != null && audioService != null) {
      if (pendingAutoPlayIndex >= 0) {
        // The track starts only when the service reports itself active, or is paused on a
        // different playlist. The auto-play index is cleared whether or not it played, so it is
        // used once.
        boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
        if (audioService.isActive() || (audioService.isPaused()
            && !playlistsMatch))
          playTrack(pendingAutoPlayIndex);
        pendingAutoPlayIndex = -1;
      } else {
        // Without a pending refresh nothing more happens, and pendingListRefresh is left as it is.
        if (!pendingListRefresh) return;
        boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
        if (audioService.isActive() || (audioService.isPaused()
            && !playlistsMatch))
          playTrack(0);
      }
      pendingListRefresh = false;
    }
  }

  /**
   * Selects position in the local playlist, then asks the service to play it. The local selection
   * moves even when the adapter has no item at that position or no service is bound; in those
   * cases nothing is sent.
   */
  private void playTrack(int position) {
    if (playlist != null)
      playlist.setCurrentIndex(position);
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem audio = adapter != null?(AudioItem)adapter.getItem(position):null;
    if (audio == null || audioService == null)
      return;
    audioService.setPlaylist(playlist);
    audioService.trackIndex = 0;
    audioService.setAutoStart(false);
    Intent intent = new Intent(audioService.getPlayAction(), null,
        this, audioService.getClass());
    intent.putExtra("com.ixlerel.dev16586.app790736.extra.TRACK_INDEX", position);
    startService(intent);
    // Clearing the cached title view makes the next setTrackTitle look the view up again.
    trackTitleView = null;
    // After a disconnect the play intent doubles as the bind intent, and onServiceConnected
    // refreshes the controls once the connection returns. While still bound, the controls refresh
    // now.
    if (!serviceBound) {
      serviceBinding = true;
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
    } else
      updatePlaybackUi();
  }

  /**
   * Applies the repeat mode to the service, the local playlist and the icon, then stores its enum
   * name under REPEAT_MODE with commit, which writes synchronously. A null or empty message, as
   * the options menu passes, skips the toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode,
      String message) {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;
    updateRepeatIcon(mode);
    SharedPreferences pref = getActivityPreferences();
    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Sets the mode on the local playlist and on the service's playlist, shuffling each one when
   * SHUFFLE is chosen, then updates the icon, stores the name under PLAYLIST_MODE and optionally
   * shows a toast. In this method, turning shuffle off only sets the mode field.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode,
      String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    Playlist svcPlaylist = audioService != null?audioService.getPlaylist():null;
    if (svcPlaylist != null) {
      svcPlaylist.shuffleMode = mode;
      // The service's playlist is shuffled only when there is no local playlist, or when
      // sameTracks reports that it differs from the local one, which was shuffled just above.
      if (mode == ShuffleMode.SHUFFLE && (playlist != null?!svcPlaylist.sameTracks(playlist):true))
        svcPlaylist.shuffle();
    }
    updateShuffleIcon(mode);
    SharedPreferences pref = getActivityPreferences();
    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Checks the saved preference first, then the local playlist, then the service, then falls back
   * to OFF. getSavedRepeatMode returns a mode whenever preferences exist, because a missing key
   * defaults to OFF, so the later fallbacks run only when preferences are null.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode repeatMode = getSavedRepeatMode();
    if (repeatMode == null)
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = RepeatMode.OFF;
      }
    return repeatMode;
  }

  /**
   * Same precedence as getRepeatMode: saved preference, local playlist, service, then SEQUENTIAL.
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode shuffleMode = getSavedShuffleMode();
    if (shuffleMode == null)
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    return shuffleMode;
  }

  /**
   * valueOf throws IllegalArgumentException if the stored string is not the name of a RepeatMode.
   */
  private RepeatMode getSavedRepeatMode() {
    SharedPreferences prefs = getActivityPreferences();
    return prefs != null
        ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()))
        : null;
  }

  /**
   * valueOf throws IllegalArgumentException if the stored string is not the name of a ShuffleMode.
   */
  private ShuffleMode getSavedShuffleMode() {
    SharedPreferences prefs = getActivityPreferences();
    return prefs != null
        ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()))
        : null;
  }

  /**
   * Scrolls to the first fully visible row that saveListPosition stored, or to row 0 when nothing
   * was stored.
   */
  private void restoreListPosition() {
    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings != null) {
      int firstVisible = settings.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(firstVisible);
    }
  }

  /**
   * When no row is fully visible, as in an empty list, NO_POSITION is stored as 0. playerState and
   * currentTrack are written alongside the list index.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == RecyclerView.NO_POSITION)
        firstVisible = 0;
      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Inflates the options menu. Share becomes a permanent action-bar icon, and refresh stays only
   * when the playlist is expandable.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // A refresh animation requested before the menu existed starts now, because its item can be
    // found.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
        startRefreshAnimation();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Runs each time the menu opens and checks the submenu entry matching the current shuffle and
    // repeat modes, so the marks follow changes made with the control buttons.
    MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
    if (shuffle != null) {
      SubMenu shuffleMenu = shuffle.getSubMenu();
      if (shuffleMenu != null) {
        MenuItem shuffleItem = shuffleMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on);
        if (shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }
    MenuItem repeat = menu.findItem(R.id.repeat_mode);
    if (repeat != null) {
      SubMenu repeatMenu = repeat.getSubMenu();
      if (repeatMenu != null) {
        int id = R.id.repeat_mode_off;
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            id = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
        }
        MenuItem repeatItem = repeatMenu.findItem(id);
        if (repeatItem != null) {
          repeatItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // handled starts false. Items this switch does not recognise, and the shuffle entries, which
    // leave it false, therefore get their return value from the superclass.
    boolean handled = false;
    Intent intent;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // The scroll position is saved before the expansion rebuilds the list.
        saveListPosition();
        expandPlaylist();
        getAudioEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_single:
        // Repeat entries count as handled only when a playlist exists; without one they fall
        // through to the superclass.
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.stop:
        if (audioService != null) {
          intent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      case R.id.share:
        // When the service has a current track, the share text is its title wrapped in
        // listening_to (skipped if the title equals the no_track text), then the item's URL after
        // a space. Without a service track, the local current item goes through buildShareText. An
        // empty result falls back to the theme name.
        String shareText = "";
        if (audioService != null && audioService.hasTrack()) {
          String trackName = audioService.getTrackTitle();
          if (trackName != null && trackName.length() > 0) {
            if (!trackName.equals(getString(R.string.no_track)))
              shareText = getString(R.string.listening_to, trackName);
          }
          AudioItem audio = audioService.getCurrentItem();
          if (audio != null && audio.hasUrl()) {
            if (shareText.length() > 0)
              shareText += " ";
            shareText += audio.url;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = buildShareText(playlist.getCurrentItem());
        }
        if (shareText.length() == 0)
          shareText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        handled = true;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * True whenever the service is bound and its playlist matches this activity's, whatever the
   * playback state. It decides throughout whether service-side actions and broadcasts concern this
   * screen.
   */
  private boolean isServicePlayingPlaylist() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Builds the long-press menu for one row. The group id of each entry encodes the action that
   * onContextItemSelected performs, and the item id carries the track index, so both methods must
   * agree on these numbers.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu,
      int index) {
    // An invalid index gets no menu at all.
    if (playlist == null || !playlist.isValidIndex(index))
      return;
    AudioItem item = playlist.getItem(index);
    if (item != null)
      menu.setHeaderTitle(item.title);
    else
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    if (item != null)
      menu.add(6, index, 0, R.string.audio_context_menu_track_info);
    // The ringtone entry is offered only on devices that report telephony.
    if (ringtoneEnabled && hasTelephony())
      menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
    if (notificationEnabled)
      menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
    if (alarmEnabled)
      menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
    if (shareContextEnabled)
      menu.add(4, index, 0, R.string.audio_context_menu_share);
    // Cache and playback entries, each only where onContextItemSelected acts on it.
    CacheItem cached = item != null && audioCacheService != null
        ? audioCacheService.getCacheItem(item.url) : CacheItem.getDefault();
    // Cache entries appear only for remote tracks that are not live streams. A queued or
    // downloading track offers cancel; otherwise the download entries appear unless the track is
    // pinned with its file present. A pinned track also offers delete.
    if (item != null && item.isRemote() && !item.sourceType.isLive()) {
      if (cached.state == CacheState.QUEUED || cached.state == CacheState.DOWNLOADING) {
        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
      } else if (!cached.pinned || !cachedFileExists(cached.fileName)) {
        menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
        menu.add(12, index, 0, R.string.audio_context_menu_download);
      }
      if (cached.pinned)
        menu.add(19, index, 0, R.string.audio_context_menu_delete_cache);
    }
    // current can be true only with a bound service, since isServicePlayingPlaylist checks
    // audioService, so each service call below runs only after that check has passed.
    boolean current = isServicePlayingPlaylist() && playlist.isCurrentIndex(index);
    // At most one of pause, resume or play is added. Pause is for the playing current track.
    // Resume is for the paused current track or any track with a saved position above 0. Play is
    // for a track that is not current, or that is current while the service is not active.
    if (current && audioService.isPlaying())
      menu.add(16, index, 0, R.string.audio_context_menu_pause);
    else if (current && audioService.isPaused() || cached.position > 0)
      menu.add(15, index, 0, R.string.audio_context_menu_resume);
    else if (!current || !audioService.isActive())
      menu.add(14, index, 0, R.string.audio_context_menu_play);
    // Stop and restart appear for the current track unless the service is stopped.
    if (current && audioService.getPlaybackState() != PlaybackState.Stopped) {
      menu.add(17, index, 0, R.string.audio_context_menu_stop);
      menu.add(18, index, 0, R.string.audio_context_menu_restart);
    }
  }

  /**
   * The item id is the track index; an id of -1 means an entry that onCreateTrackContextMenu did
   * not build, and it goes to the superclass. Dispatch is on the group id.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int id = menuItem.getItemId();
    if (id == -1) {
      return super.onContextItemSelected(menuItem);
    } else {
      id = menuItem.getGroupId();
      switch (id) {
        case 1:
          // On Android M and later, groups 1 to 3 need write-settings access first. The storage
          // permission step follows and ends in setTrackAsSound.
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(1, menuItem.getItemId());
            } else {
              requestWriteSettingsPermission(1, menuItem.getItemId());
            }
          }
          break;
        case 2:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(2, menuItem.getItemId());
            } else {
              requestWriteSettingsPermission(2, menuItem.getItemId());
            }
          }
          break;
        case 3:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(3, menuItem.getItemId());
            } else {
              requestWriteSettingsPermission(3, menuItem.getItemId());
            }
          }
          break;
        case 4:
          // Shares the long-pressed row's item, not the current track.
          if (shareContextEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem item = playlist.getItem(menuItem.getItemId());
              if (item != null) {
                String shareText = buildShareText(item);
                if (shareText.length() == 0)
                  shareText = getString(R.string.listening_to,
                      ThemeHelper.getThemeName(this, themeColor));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
              } else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            if (intent != null)
              startActivity(intent);
          }
          break;
        case 11:
          if (playlist != null) {
            AudioItem item = playlist.getItem(menuItem.getItemId());
            if (item == null || !item.isRemote()) {
              return true;
            } else if (item.sourceType.isLive()) {
              return true;
            } else {
              // Two fresh request codes keep the two PendingIntents distinct. Intents that differ
              // only in their extras would otherwise resolve to the same PendingIntent and keep
              // its older extras.
              int playPendingId = IdGenerator.next();
              int loadPendingId = IdGenerator.next();
              Playlist currentPlaylist = playlist;
              String title = item.title;
              // The play intent, fired after the download, names the track index, the playlist id,
              // the PlaylistManager action prefix and, when present, the title.
              Intent playIntent = new Intent("com.ixlerel.dev16586.app790736.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.ixlerel.dev16586.app790736.extra.TRACK_INDEX", menuItem.getItemId());
              playIntent.putExtra("com.ixlerel.dev16586.app790736.extra.PLAYER_TYPE", 0);
              if (currentPlaylist != null) {
                playIntent.putExtra("com.ixlerel.dev16586.app790736.extra.PLAYLIST_ID", currentPlaylist.playlistId);
              }
              playIntent.putExtra("com.ixlerel.dev16586.app790736.extra.PLAYLIST_MANAGER_PREFIX",
                  Audioplayer_1592341547_3a0336e4ca_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.ixlerel.dev16586.app790736.extra.TITLE", title);
              }
              // A LOAD intent for the saved playlist file travels with it, wrapped as a
              // PendingIntent that the service can send.
              Intent loadIntent = Audioplayer_1592341547_3a0336e4ca_PlaylistManager.createLoadIntent(this,
                  "Audioplayer_1592341547_3a0336e4ca_playlist.json");
              PendingIntent loadPendingIntent = PendingIntent.getService(this, loadPendingId, loadIntent, 0);
              playIntent.putExtra("com.ixlerel.dev16586.app790736.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
              // The cache service receives the play PendingIntent and the autoplay flag along with
              // the download. When the cache service is not bound, the same request goes out as a
              // DOWNLOAD intent.
              PendingIntent autoPlayIntent = PendingIntent.getService(this, playPendingId, playIntent, 0);
              if (autoPlayIntent != null) {
                if (audioCacheService != null) {
                  audioCacheService.enqueueDownload(item.url, false, true,
                      autoPlayIntent);
                } else {
                  Intent intent = new Intent("com.ixlerel.dev16586.app790736.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.ixlerel.dev16586.app790736.extra.FROM_URI", item.url);
                  intent.putExtra("com.ixlerel.dev16586.app790736.extra.AUTOPLAY", true);
                  intent.putExtra("com.ixlerel.dev16586.app790736.extra.AUTOPLAY_INTENT", autoPlayIntent);
                  startService(intent);
                }
                getAudioEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          return true;
        case 12:
          // A plain download without playback. Local and live items are ignored, and the entry
          // still counts as handled.
          if (playlist != null) {
            AudioItem item = playlist.getItem(menuItem.getItemId());
            if (item == null || !item.isRemote()) {
              return true;
            } else if (item.sourceType.isLive()) {
              return true;
            } else {
              if (audioCacheService != null) {
                audioCacheService.download(item.url);
              } else {
                Intent intent = new Intent("com.ixlerel.dev16586.app790736.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ixlerel.dev16586.app790736.extra.FROM_URI", item.url);
                intent.putExtra("com.ixlerel.dev16586.app790736.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          return true;
        case 13:
          // Cancelling needs the bound cache service; without it the entry does nothing.
          if (playlist != null && audioCacheService != null) {
            AudioItem item = playlist.getItem(menuItem.getItemId());
            if (item != null) {
              audioCacheService.cancelDownload(item.url);
            }
          }
          return true;
        // Play and resume take the same path here, through playTrack.
        case 14:
          playTrack(menuItem.getItemId());
          getAudioEventName();
          getActivityTitleForAnalytics();
          return true;
        case 15:
          playTrack(menuItem.getItemId());
          getAudioEventName();
          getActivityTitleForAnalytics();
          return true;
        case 16:
          // Pause and stop act only on the row that is the current track of a service holding this
          // playlist; other rows are ignored.
          if (audioService != null && playlist != null) {
            boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
            if (playlistsMatch && playlist.isCurrentIndex(menuItem.getItemId())) {
              audioService.trackIndex = 0;
              audioService.setAutoStart(false);
              Intent intent = new Intent(audioService.getPauseAction(), null,
                  this, audioService.getClass());
              startService(intent);
            }
          }
          return true;
        case 17:
          if (audioService != null && playlist != null) {
            boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
            if (playlistsMatch && playlist.isCurrentIndex(menuItem.getItemId())) {
              audioService.trackIndex = 0;
              audioService.setAutoStart(false);
              Intent intent = new Intent(audioService.getStopAction(), null,
                  this, audioService.getClass());
              startService(intent);
            }
          }
          return true;
        case 18:
          // Restart seeks the playing track to 0 and resets its saved cache position; for any
          // other row only the saved position is reset. The list is redrawn when either happens,
          // so resume entries and row states refresh.
          if (audioService != null && playlist != null) {
            boolean busy = false;
            boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
            if (playlistsMatch && playlist.isCurrentIndex(menuItem.getItemId())) {
              audioService.trackIndex = 0;
              audioService.setAutoStart(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setPlaybackPosition(playlist.getUrl(menuItem.getItemId()), 0);
              }
              busy = true;
            } else if (audioCacheService != null) {
              audioCacheService.setPlaybackPosition(playlist.getUrl(menuItem.getItemId()), 0);
              busy = true;
            }
            if (busy) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
          }
          return true;
        // Deletes the cached file through the bound service or, when unbound, with a DELETE
        // intent.
        case 19:
          if (playlist != null) {
            AudioItem item = playlist.getItem(menuItem.getItemId());
            if (item == null)
              return true;
            if (audioCacheService != null) {
              audioCacheService.deleteCache(item.url);
            } else {
              Intent intent = new Intent("com.ixlerel.dev16586.app790736.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.ixlerel.dev16586.app790736.extra.FROM_URI", item.url);
              startService(intent);
            }
          }
          return true;
        // Stores the item and shows progress dialog 3; onPrepareDialog for that id starts the
        // actual lookup.
        case 6:
          if (playlist != null) {
            AudioItem item = playlist.getItem(menuItem.getItemId());
            if (item == null)
              return true;
            pendingTrackItem = item;
            showDialog(3);
          }
          return true;
        default:
          return super.onContextItemSelected(menuItem);
      }
      // Groups 1 to 4 break out of the switch and end here as handled.
      return true;
    }
  }

  /**
   * Before Android M there is no runtime write-settings grant, so it counts as held.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return true;
    } else {
      return Settings.System.canWrite(this);
    }
  }

  /**
   * Records the request type and track, then checks WRITE_EXTERNAL_STORAGE. If a rationale is due,
   * the dialog's OK requests the permission with the request type as request code, which
   * onRequestPermissionsResult maps back to 1, 2 or 3. Otherwise it requests directly. If already
   * granted, the sound is set now and the pending state is cleared.
   */
  private void requestStoragePermission(int requestType,
      int selected) {
    pendingPermissionRequest = requestType;
    pendingTrackIndex = selected;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Permission is NOT granted.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog,
                  int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    ActivityCompat.requestPermissions(Audioplayer_1592341547_3a0336e4ca.this,
                        permissions,
                        pendingPermissionRequest);
                    break;
                  default:
                  // Any button other than OK clears the pending state, the same as cancelling the
                  // dialog.
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestType);
      }
    } else {
      // Permission already granted.
      if (requestType == 1) {
        // Request types 1, 2 and 3 become the RingtoneManager types for ringtone, notification and
        // alarm that getRingtoneTypeName expects.
        setTrackAsSound(selected, RingtoneManager.TYPE_RINGTONE);
      } else if (requestType == 2) {
        setTrackAsSound(selected, RingtoneManager.TYPE_NOTIFICATION);
      } else if (requestType == 3) {
        setTrackAsSound(selected, RingtoneManager.TYPE_ALARM);
      }
      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by its which argument.
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener onClickListener,
                                    DialogInterface.OnCancelListener onCancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
  }

  /**
   * The request code is the request type, so 1, 2 and 3 select ringtone, notification and alarm.
   * An empty grantResults, as after an interrupted request, sets nothing. The pending state is
   * cleared in every case, including unknown codes.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Stores the request, then explains why the system write-settings screen is needed. OK opens
   * that screen for this package with request code 50, and onActivityResult continues from there.
   */
  private void requestWriteSettingsPermission(int requestType,
      int selected) {
    pendingPermissionRequest = requestType;
    pendingTrackIndex = selected;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog,
              int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                String packageName = "com.ixlerel.dev16586.app790736";
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivityForResult(intent, 50);
                break;
              default:
              case DialogInterface.BUTTON_NEGATIVE:
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  @Override
  public void onActivityResult(int requestCode,
      int resultCode,
      Intent data) {
    // On return from the settings screen the grant is checked again. If it is now held, the stored
    // request continues to the storage permission step; otherwise it is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
          requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
        }
      } else {
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Only the ringtone, notification and alarm types are valid. Any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
  }

  /**
   * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE, which devices
   * without a phone radio report, returns false.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Checks in order: external storage mounted, a valid index, a non-live track, and telephony when
   * a ringtone is requested. Each failure shows a toast, most naming the sound type. Otherwise
   * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
   */
  private void setTrackAsSound(int selected,
      int ringtoneType) {
    if (!isExternalStorageMounted()) {
      String ringtoneName = getRingtoneTypeName(ringtoneType);
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, ringtoneName),
          Toast.LENGTH_LONG).show();
    } else {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(selected)) {
          item = playlist.getItem(selected);
        }
        if (item != null) {
          if (item.sourceType.isLive()) {
            String ringtoneName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, ringtoneName),
                Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.ixlerel.dev16586.app790736.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.ixlerel.dev16586.app790736.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.ixlerel.dev16586.app790736.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Receives a finished lookup, possibly on a worker thread, so the pending fields are cleared at
   * once and the dialog work is posted to the main thread. A null or empty result shows only the
   * title. Otherwise the title is followed by a blank line and the result's description, and the
   * online status, listener counts and bitrate fill the stream section.
   */
  void loadTrackInfo(final AudioItem item, final LookupResult result) {
    pendingTask = null;
    pendingTrackItem = null;
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          // With title Radio and description Jazz, the title text becomes Radio, an empty line,
          // then Jazz, joined with the platform line separator.
          if (result == null || result == LookupResult.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            String lf = System.getProperty("line.separator");
            if (result.getDescription().length() > 0) {
              trackInfoTitle = item.title + lf + lf + result.getDescription();
            } else {
              trackInfoTitle = item.title;
            }
            trackInfoShoutcast = getString(result.onlineStatus != 0
                ? R.string.metadata_status_online
                : R.string.metadata_status_offline)
                + lf + getString(R.string.metadata_current_listeners, result.currentListeners, result.totalListeners) + lf
                + getString(R.string.metadata_peak_listeners, result.peakListeners) + lf
                + getString(R.string.metadata_max_listeners, result.maxListeners) + lf
                + getString(R.string.metadata_bitrate, result.bitrate);
          }
          // Artist, album and year are blanked so that sections left over from a previous track
          // are hidden; the description comes from the item itself.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewStatus(item.url);
        }
      });
    }
  }

  /**
   * The stream status lookup failed: the progress dialog closes with a toast.
   */
  void onLookupError() {
    pendingTask = null;
    pendingTrackItem = null;
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          LayoutDisplay.showShortToast(Audioplayer_1592341547_3a0336e4ca.this,
              R.string.metadata_get_error);
        }
      });
    }
  }

  /**
   * The lookup that just ended is dropped.
   */
  static void clearTrackInfoState(Audioplayer_1592341547_3a0336e4ca audioplayer) {
    audioplayer.pendingTask = null;
    audioplayer.pendingTrackItem = null;
  }

  /**
   * New track info is shown from its top.
   */
  static void applyTrackInfoViews(Audioplayer_1592341547_3a0336e4ca audioplayer) {
    audioplayer.trackInfoScrollY = 0;
  }

  /**
   * A track info dialog left from another track is dropped, so showDialog(2) builds it anew.
   */
  static void refreshTrackInfoDisplay(Audioplayer_1592341547_3a0336e4ca audioplayer) {
    audioplayer.removeDialog(2);
  }

  /**
   * True for a non-null URL that differs from lastBadHtml. When it is false, onPrepareDialog skips
   * the live status lookup and shows an empty result.
   */
  private boolean isNewStatus(String fromUrlText) {
    return fromUrlText != null && !fromUrlText.equals(lastBadHtml);
  }

  /**
   * False whenever the cache service is unbound or the name is empty; otherwise checks for the
   * file at the path the service resolves for that name.
   */
  private boolean cachedFileExists(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getCachedFilePath(fileName)).exists();
  }

  /**
   * Builds managed dialogs. Dialog 2 shows track info, and its OK and cancel clear
   * showingTrackInfo. Dialog 3 is the indeterminate progress dialog; its cancel stops the running
   * task and removes the dialog so that the next showDialog(3) rebuilds it.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2:
        // Inflated without a parent, because the AlertDialog supplies the container.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
      case 3:
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        return dialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * The framework calls this each time a managed dialog is shown, including when it is restored
   * after recreation. For dialog 2 it fills the fields from the trackInfo values; for dialog 3 it
   * starts the lookup for pendingTrackItem.
   */
  @Override
  protected void onPrepareDialog(int id,
      Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // Without the showing flag or an inflated view, the dialog is left as it was.
      if (!showingTrackInfo || trackInfoView == null)
        return;
      TextView titleText = trackInfoView.findViewById(R.id.title_text);
      if (titleText != null) {
        // An empty title shows the track_has_no_title text instead.
        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
          titleText.setText(trackInfoTitle);
        else
          titleText.setText(getString(R.string.track_has_no_title));
      }
      View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = trackInfoView.findViewById(R.id.artist_text);
      // Each section's heading, divider and text are shown or hidden together, so an empty value
      // leaves no bare heading behind.
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (artistHeading != null)
          artistHeading.setVisibility(View.VISIBLE);
        if (artistLine != null)
          artistLine.setVisibility(View.VISIBLE);
        if (artistText != null) {
          artistText.setText(trackInfoArtist);
          artistText.setVisibility(View.VISIBLE);
        }
      } else {
        if (artistHeading != null)
          artistHeading.setVisibility(View.GONE);
        if (artistLine != null)
          artistLine.setVisibility(View.GONE);
        if (artistText != null)
          artistText.setVisibility(View.GONE);
      }
      View albumHeading = trackInfoView.findViewById(R.id.album_heading);
      View albumLine = trackInfoView.findViewById(R.id.album_line);
      TextView albumText = trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (albumHeading != null)
          albumHeading.setVisibility(View.VISIBLE);
        if (albumLine != null)
          albumLine.setVisibility(View.VISIBLE);
        if (albumText != null) {
          albumText.setText(trackInfoAlbum);
          albumText.setVisibility(View.VISIBLE);
        }
      } else {
        if (albumHeading != null)
          albumHeading.setVisibility(View.GONE);
        if (albumLine != null)
          albumLine.setVisibility(View.GONE);
        if (albumText != null)
          albumText.setVisibility(View.GONE);
      }
      View yearHeading = trackInfoView.findViewById(R.id.year_heading);
      View yearLine = trackInfoView.findViewById(R.id.year_line);
      TextView yearText = trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (yearHeading != null)
          yearHeading.setVisibility(View.VISIBLE);
        if (yearLine != null)
          yearLine.setVisibility(View.VISIBLE);
        if (yearText != null) {
          yearText.setText(trackInfoYear);
          yearText.setVisibility(View.VISIBLE);
        }
      } else {
        if (yearHeading != null)
          yearHeading.setVisibility(View.GONE);
        if (yearLine != null)
          yearLine.setVisibility(View.GONE);
        if (yearText != null)
          yearText.setVisibility(View.GONE);
      }
      View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (shoutcastHeading != null)
          shoutcastHeading.setVisibility(View.VISIBLE);
        if (shoutcastLine != null)
          shoutcastLine.setVisibility(View.VISIBLE);
        if (shoutcastText != null) {
          shoutcastText.setText(trackInfoShoutcast);
          shoutcastText.setVisibility(View.VISIBLE);
        }
      } else {
        if (shoutcastHeading != null)
          shoutcastHeading.setVisibility(View.GONE);
        if (shoutcastLine != null)
          shoutcastLine.setVisibility(View.GONE);
        if (shoutcastText != null)
          shoutcastText.setVisibility(View.GONE);
      }
      View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = trackInfoView.findViewById(R.id.description_line);
      TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (descriptionHeading != null)
          descriptionHeading.setVisibility(View.VISIBLE);
        if (descriptionLine != null)
          descriptionLine.setVisibility(View.VISIBLE);
        if (descriptionText != null) {
          descriptionText.setText(trackInfoDescription);
          descriptionText.setVisibility(View.VISIBLE);
          // The scroll is posted because the text was just set and the ScrollView has not laid it
          // out yet. An immediate scrollTo would be clamped to the old content height.
          final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable() {
              @Override
              public final void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      } else {
        if (descriptionHeading != null)
          descriptionHeading.setVisibility(View.GONE);
        if (descriptionLine != null)
          descriptionLine.setVisibility(View.GONE);
        if (descriptionText != null)
          descriptionText.setVisibility(View.GONE);
      }
    } else if (id == 3) {
      // Null when the dialog is shown without a pending item; the dialog is then simply closed.
      AudioItem item = pendingTrackItem;
      if (item != null) {
        // Live streams get a status lookup through MediaLoader, unless isNewStatus rejects the
        // URL, in which case an empty result is shown at once.
        if (item.sourceType.isLive()) {
          if (isNewStatus(item.url)) {
            pendingTrackItem = item;
            MediaLoader.LookupListener listener = new Audioplayer_1592341547_3a0336e4ca_StatusLookupListener(this, item);
            MediaLoader loader = new MediaLoader(listener);
            pendingTask = loader;
            loader.execute(item.url);
          } else {
            loadTrackInfo(item, LookupResult.empty());
          }
        } else {
          // Other tracks are first read from the assets or from the URL, and the resulting string
          // is handed to AudioLoader. Its three callbacks report info, no info or failure.
          pendingTrackItem = item;
          LoadListener callback = new LoadListener() {
            @Override
            public final void onDownloadFinish(String result) {
              String disclaimerTitle = getString(R.string.disclaimer_title);
              String disclaimerDescription = getString(R.string.disclaimer_description);
              String lyricsTitle = getString(R.string.lyrics_title);
              String lyricsDescription = getString(R.string.lyrics_description);
              String noTitle = getString(R.string.track_has_no_title);
              AudioLoader loader = new AudioLoader(disclaimerTitle, disclaimerDescription,
                  lyricsTitle, lyricsDescription, noTitle);
              loader.callback = new Audioplayer_1592341547_3a0336e4ca_TrackInfoCallback(Audioplayer_1592341547_3a0336e4ca.this, item);
              loader.noTrackInfo = new Audioplayer_1592341547_3a0336e4ca_NoTrackInfo(Audioplayer_1592341547_3a0336e4ca.this, item);
              loader.failure = new Audioplayer_1592341547_3a0336e4ca_TrackInfoFailure(Audioplayer_1592341547_3a0336e4ca.this);
              Object[] loaderParams;
              // Assets pass only the result; URL items also pass the title and URL.
              if (item.isAsset()) {
                loaderParams = new Object[1];
                loaderParams[0] = result;
              } else {
                loaderParams = new Object[3];
                loaderParams[0] = result;
                loaderParams[1] = item.title;
                loaderParams[2] = item.url;
              }
              // pendingTask is switched to the parser, so a cancel reaches whichever stage is
              // running.
              pendingTask = loader;
              loader.execute(loaderParams);
            }

            @Override
            public final void onUrlLoadError() {
              // A failed read clears the lookup state and, on the main thread, closes the progress
              // dialog. The message differs for assets and for URLs.
              pendingTask = null;
              pendingTrackItem = null;
              if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(3);
                    if (item != null && item.isAsset()) {
                      LayoutDisplay.showShortToast(Audioplayer_1592341547_3a0336e4ca.this, R.string.unable_to_access_file);
                    } else {
                      LayoutDisplay.showShortToast(Audioplayer_1592341547_3a0336e4ca.this, R.string.url_load_error);
                    }
                  }
                });
              }
            }
          };
          if (item.isAsset()) {
            AssetLoadTask assetTask = new AssetLoadTask(callback);
            pendingTask = assetTask;
            try {
              // Asset paths are relative to the playlist folder when one is set: folder music and
              // file a.mp3 open music/a.mp3.
              String filePath = item.url;
              String basePath = playlist.folder;
              if (basePath != null && !"".equals(basePath)) {
                filePath = basePath + "/" + item.url;
              }
              AssetFileDescriptor afd = getAssets().openFd(filePath);
              assetTask.execute(afd);
            } catch (IOException e) {
              // If the asset cannot be opened, the lookup ends the same way as a failed read, but
              // with its own message.
              e.printStackTrace();
              pendingTask = null;
              pendingTrackItem = null;
              if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(3);
                    LayoutDisplay.showShortToast(Audioplayer_1592341547_3a0336e4ca.this,
                        R.string.unable_to_open_file);
                  }
                });
              }
            }
          } else {
            UrlLoadTask urlTask = new UrlLoadTask(callback);
            pendingTask = urlTask;
            urlTask.execute(item.url);
          }
        }
      } else if (mainHandler != null) {
        mainHandler.post(new Runnable() {
          @Override
          public final void run() {
            removeDialog(3);
          }
        });
      }
    }
  }

  /**
   * Runs the cache pass once both the playlist and the cache service are there, unless a pass is
   * still running.
   */
  private void startCacheSync() {
    if (playlist != null && audioCacheService != null
        && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
      // A new task each time, since an AsyncTask instance can be executed only once.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
    }
  }

  /**
   * In doInBackground, reconciles each track's cache record with the cache setting and the files
   * on disk. When a service is bound, it also marks the current track as streaming, playing or
   * paused. onPostExecute redraws the list only if a record changed and the task was not
   * cancelled. activity must be set before execute.
   */
  final class CacheSyncTask extends AsyncTask {

    Audioplayer_1592341547_3a0336e4ca activity;

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result) {
      boolean listChanged = (Boolean) result;
      if (!isCancelled() && listChanged && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean listChanged = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        // The cache settings are read once per pass, not per track.
        boolean isCacheEnabled = CachePrefs.isCacheEnabled();
        boolean isDropQueued = CachePrefs.isDropQueued();
        if (activity.audioService != null) {
          boolean playlistsMatch = activity.playlist.matches(activity.audioService.getPlaylist());
          // With different playlists no service track is compared. The later checks that use
          // isCurrent also require playlistsMatch, so isCurrent has no effect in that case.
          AudioItem svcTrack = playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int itemCount = activity.playlist.size();
          for (int i = 0; i < itemCount; i++) {
            if (isCancelled()) break;
            AudioItem audio = activity.playlist.getItem(i);
            if (audio == null) continue;
            String url = audio.url;
            boolean isCurrent = audio.isSameAs(svcTrack);
            // Only tracks with a pending cache record are reconciled. A pinned record loses its
            // pin when caching is off or its file is gone. An unpinned DOWNLOADED record is pinned
            // if the file exists and caching is on, and is otherwise reset to NONE.
            if (activity.audioCacheService.isPending(url)) {
              CacheItem item = activity.audioCacheService.getCacheItem(url);
              if (item.pinned) {
                if (!isCacheEnabled || !activity.cachedFileExists(item.fileName)) {
                  activity.audioCacheService.setPinned(url, false);
                  listChanged = true;
                }
              } else if (item.state == CacheState.DOWNLOADED) {
                if (isCacheEnabled && activity.cachedFileExists(item.fileName)) {
                  activity.audioCacheService.setPinned(url, true);
                } else {
                  activity.audioCacheService.setStatus(url, CacheState.NONE);
                }
                listChanged = true;
              }
              // The state comes from the record read at the top of this iteration, before the
              // status changes just made.
              CacheState currentState = item.state;
              // With the drop-queued setting, a QUEUED remote track that is not live is
              // downloaded. Otherwise, a PLAYING or STREAMING record that is not the service's
              // current track is set to STOPPED.
              if (isDropQueued && currentState == CacheState.QUEUED) {
                if (audio.isRemote() && !audio.sourceType.isLive()) {
                  activity.audioCacheService.download(audio.url);
                }
              } else {
                if ((currentState == CacheState.PLAYING || currentState == CacheState.STREAMING) && (!playlistsMatch || !isCurrent)) {
                  activity.audioCacheService.setStatus(url, CacheState.STOPPED);
                  listChanged = true;
                }
              }
            }
            // Runs for every track, pending record or not. The service's current track gets
            // STREAMING, PLAYING or PAUSED from the service state; in any other state it is left
            // unchanged.
            if (playlistsMatch && isCurrent) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.setStatus(url, CacheState.STREAMING);
                } else {
                  activity.audioCacheService.setStatus(url, CacheState.PLAYING);
                }
                listChanged = true;
              } else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setStatus(url, CacheState.PAUSED);
                listChanged = true;
              }
            }
          }
        } else {
          // Without a service, only the pin and DOWNLOADED checks run, and no playback states are
          // set.
          int itemCount = activity.playlist.size();
          for (int i = 0; i < itemCount; i++) {
            if (isCancelled()) break;
            AudioItem audio = activity.playlist.getItem(i);
            if (audio == null) continue;
            String url = audio.url;
            if (activity.audioCacheService.isPending(url)) {
              CacheItem item = activity.audioCacheService.getCacheItem(url);
              boolean recordChanged = false;
              if (item.pinned) {
                if (!isCacheEnabled || !activity.cachedFileExists(item.fileName)) {
                  activity.audioCacheService.setPinned(url, false);
                  recordChanged = true;
                }
              } else if (item.state == CacheState.DOWNLOADED) {
                if (isCacheEnabled && activity.cachedFileExists(item.fileName)) {
                  activity.audioCacheService.setPinned(url, true);
                } else {
                  activity.audioCacheService.setStatus(url, CacheState.NONE);
                }
                recordChanged = true;
              }
              if (recordChanged) {
                listChanged = true;
              }
            }
          }
        }
      }
      return listChanged;
    }
  }

  /**
   * Binds the player with a START intent unless a bind is live or already requested, binds the
   * cache service, and registers three receivers on the local broadcast manager. Each receiver is
   * registered only while its field is null, and onStop unregisters and clears it, so
   * registrations do not pile up.
   */
  @Override
  public void onStart() {
    super.onStart();
    // The audio source type is read from preferences again on each start.
    audioSourceType = PodcastPreferences.getAudioSourceType(this);
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.ixlerel.dev16586.app790736.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.ixlerel.dev16586.app790736.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }
    // cacheServiceBound takes bindService's return value, so a failed bind leaves it false and is
    // tried again on the next start.
    if (!cacheServiceBound)
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    if (audioStateReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlerel.dev16586.app790736.broadcast.STATE_CHANGED");
      filter.addAction("com.ixlerel.dev16586.app790736.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ixlerel.dev16586.app790736.broadcast.POSITION_CHANGED");
      filter.addAction("com.ixlerel.dev16586.app790736.broadcast.TRACK_CHANGED");
      filter.addAction("com.ixlerel.dev16586.app790736.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioStateReceiver = new AudioServiceReceiver();
      if (audioStateReceiver != null) {
        localBroadcastManager.registerReceiver(audioStateReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlerel.dev16586.app790736.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ixlerel.dev16586.app790736.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlerel.dev16586.app790736.Audioplayer_1592341547_3a0336e4ca.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ixlerel.dev16586.app790736.Audioplayer_1592341547_3a0336e4ca.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ixlerel.dev16586.app790736.Audioplayer_1592341547_3a0336e4ca.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ixlerel.dev16586.app790736.Audioplayer_1592341547_3a0336e4ca.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ixlerel.dev16586.app790736.Audioplayer_1592341547_3a0336e4ca.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    // The controls are refreshed even before the connection arrives; with no service they show the
    // idle state.
    updatePlaybackUi();
  }

  /**
   * Refreshes an expandable playlist on return. Expanded contents are expanded again. A saved one
   * is reloaded under the same one-day limit as in onCreate.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdBanner.resume();
      PlaylistStatus status = Audioplayer_1592341547_3a0336e4ca_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onPause() {
    super.onPause();
    // The list position and the current track are saved each time the screen leaves the
    // foreground.
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdBanner.load(this, findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onStop() {
    // An expandable playlist is saved unless the manager is already saving or expanding. After
    // that the sync is cancelled, both services are unbound, the receivers are removed, and the
    // title view and seek bar are cleared so the next start finds them again.
    super.onStop();
    if (playlistExpandable) {
      if (!Audioplayer_1592341547_3a0336e4ca_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      audioCacheService = null;
    }
    if (audioStateReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioStateReceiver);
      audioStateReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  public void onDestroy() {
    // A running info lookup is cancelled. audioService outlives the unbind in onStop and is
    // cleared only here.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Every key written here is read back in onCreate. The scroll offset is read from the dialog
    // only while it is showing; otherwise TrackInfoScrollY is not written and restores as 0.
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View view = trackInfoView.findViewById(R.id.scrollview);
        if (view != null) {
          trackInfoScrollY = view.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Registers a template playlist with the file name, modes and class name at the PlaylistManager,
   * then sends EXPAND with the resource ids of the track arrays and the JSON file name, asking for
   * a save after expanding. The result comes back as PLAYLIST_EXPANDED or ERROR, and the
   * expansion-error status stops the spinner started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
        "com.ixlerel.dev16586.app790736.Audioplayer_1592341547_3a0336e4ca.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Audioplayer_1592341547_3a0336e4ca_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.fileName = "Audioplayer_1592341547_3a0336e4ca/playlist_3";
    expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.className = getClass().getName();
    // The template is set before startService is called for the EXPAND intent.
    Audioplayer_1592341547_3a0336e4ca_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.ixlerel.dev16586.app790736.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audioplayer_1592341547_3a0336e4ca_track_files);
    intent.putExtra("com.ixlerel.dev16586.app790736.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audioplayer_1592341547_3a0336e4ca_track_titles);
    intent.putExtra("com.ixlerel.dev16586.app790736.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audioplayer_1592341547_3a0336e4ca_track_descriptions);
    intent.putExtra("com.ixlerel.dev16586.app790736.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audioplayer_1592341547_3a0336e4ca_track_types);
    intent.putExtra("com.ixlerel.dev16586.app790736.PlaylistManager.extra.FILENAME",
        "Audioplayer_1592341547_3a0336e4ca_playlist.json");
    intent.putExtra("com.ixlerel.dev16586.app790736.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefreshAnimation();
  }

  /**
   * Asks the manager to load the saved JSON playlist subject to maxAgeMillis. PLAYLIST_LOADED
   * adopts the playlist, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
   */
  private void startPlaylistLoad(long maxAgeMillis) {
    Intent i = new Intent("com.ixlerel.dev16586.app790736.Audioplayer_1592341547_3a0336e4ca.PlaylistManager.action.LOAD",
        null,
        this,
        Audioplayer_1592341547_3a0336e4ca_PlaylistManager.class);
    i.putExtra("com.ixlerel.dev16586.app790736.PlaylistManager.extra.FILENAME",
        "Audioplayer_1592341547_3a0336e4ca_playlist.json");
    i.putExtra("com.ixlerel.dev16586.app790736.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(i);
  }

  /**
   * The playlist to write is passed through the manager's static current playlist, set just before
   * the SAVE intent is sent.
   */
  private void savePlaylist() {
    Intent i = new Intent("com.ixlerel.dev16586.app790736.Audioplayer_1592341547_3a0336e4ca.PlaylistManager.action.SAVE",
                          null,
                          this,
                          Audioplayer_1592341547_3a0336e4ca_PlaylistManager.class);
    i.putExtra("com.ixlerel.dev16586.app790736.PlaylistManager.extra.FILENAME",
        "Audioplayer_1592341547_3a0336e4ca_playlist.json");
    Audioplayer_1592341547_3a0336e4ca_PlaylistManager.setCurrentPlaylist(playlist);
    startService(i);
  }

  /**
   * Expands the refresh item's action view if the menu exists; otherwise records the request for
   * onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Empty messages are dropped. The single toast is created on first use, and its text is replaced
   * on each call.
   */
  private void showToast(String msg) {
    if (msg == null || msg.length() == 0)
      return;
    if (toast == null)
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    if (toast != null) {
      toast.setText(msg);
      toast.show();
    }
  }

  /**
   * The view is looked up once and then cached in its field.
   */
  private void setTotalTime(String totalTimeString) {
    if (totalTimeView == null)
      totalTimeView = findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(totalTimeString);
  }

  private void setCurrentTime(String currentTimeString) {
    if (currentTimeView == null)
      currentTimeView = findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(currentTimeString);
  }

  /**
   * statusText is updated even when the view cannot be found, so the text still reaches the saved
   * state.
   */
  private void setTrackTitle(String titleString) {
    statusText = titleString;
    if (trackTitleView == null)
      trackTitleView = findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(titleString);
  }

  /**
   * true shows pause and hides play, but only while the service holds this playlist; in every
   * other case play is shown and pause hidden. Callers pass isPlaying, so the button offered is
   * the opposite of the current state.
   */
  private void setPlayPauseVisible(boolean playVisible) {
    boolean show = playVisible && isServicePlayingPlaylist();
    if (playButton == null)
      playButton = findViewById(R.id.play);
    if (playButton != null) {
      if (show) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null)
      pauseButton = findViewById(R.id.pause);
    if (pauseButton != null) {
      if (show) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * SHUFFLE keeps the current drawable and paints it primaryColor. SEQUENTIAL and any other value
   * reset the drawable and paint it secondaryColor.
   */
  private void updateShuffleIcon(ShuffleMode shuffleMode) {
    ImageButton shuffle = findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS end up painted
   * primaryColor as the active color, while OFF uses secondaryColor.
   */
  private void updateRepeatIcon(RepeatMode repeatMode) {
    ImageView repeat = findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      switch (repeatMode) {
        case OFF:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
          repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Leaves the elapsed time visible, so stopping between blinks does not leave it hidden.
   */
  private void stopTitleBlink() {
    if (titleBlinker != null && currentTimeView != null) {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Looks up the seek bar again on each call because onStop clears it. When the service is absent
   * or holds another playlist, the controls go to the idle state. Otherwise duration, position and
   * title come from the service, and the one-second poller starts while the service is playing.
   */
  private void updatePlaybackUi() {
    seekBar = findViewById(R.id.seekbar);
    if (seekBar == null)
      return;
    if (audioService == null || !isServicePlayingPlaylist()) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      setPlayPauseVisible(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTitleBlink();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
      return;
    } else {
      seekBar.setEnabled(true);
      if (audioService.hasTrack()) {
        seekBar.setMax(audioService.getDuration());
        // The service's title replaces the shown text only when there is no title view yet, no
        // text, or the no_track text, so now-playing and error texts from broadcasts are kept.
        if (trackTitleView == null
            || statusText == null
            || statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getTrackTitle());
        }
        int position = audioService.getPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
        int duration = audioService.getDuration();
        if (duration != -1) {
          setTotalTime(TimeFormatter.format(duration));
        } else {
          setTotalTime("0:00");
        }
        if (audioService.isPlaying()) {
          // progressUpdater takes over from here and reposts itself while the service is playing.
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        seekBar.setProgress(0);
      }
    }
    // User drags seek the service only while it holds this playlist, but the elapsed time follows
    // the thumb either way. Progress changes made by code are ignored.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public final void onProgressChanged(SeekBar bar,
          int progress,
          boolean fromUser) {
        if (fromUser && audioService != null) {
          if (isServicePlayingPlaylist()) {
            audioService.seekTo(progress);
          }
          setCurrentTime(TimeFormatter.format(progress));
        }
      }

      @Override
      public final void onStartTrackingTouch(SeekBar bar) {}

      @Override
      public final void onStopTrackingTouch(SeekBar bar) {}

    });
    // audioService is non-null here, because the idle branch returned when the service was null.
    setPlayPauseVisible(audioService.isPlaying());
  }

  // Hands the new playlist to the service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist svc = audioService.getPlaylist();
      if (svc != null) {
        Playlist.ensureInitialized();
        // The callers have already stored newPlaylist in the playlist field, so this compares the
        // service's playlist with the new one. A service playlist that differs and does not match
        // the new one either is left untouched.
        if (!svc.sameAs(playlist)) {
          if (!svc.matches(newPlaylist)) {
            return;
          }
          // Keeps the service's own index when it still points at the service's current item;
          // otherwise searches newPlaylist for that item, first as an item and then by URL. For
          // example, a service whose index 3 no longer holds its current item, found at 5 in
          // newPlaylist, makes 5 current. A -1 from both searches leaves the index unchanged.
          int targetIndex = svc.getCurrentIndex();
          if (targetIndex == -1 || !AudioItem.isSameTrack(svc.getItem(targetIndex),
              audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              targetIndex = newPlaylist.indexOf(item);
              if (targetIndex == -1) {
                targetIndex = newPlaylist.indexOf(item.url);
              }
            } else {
              targetIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(targetIndex)) {
            newPlaylist.setCurrentIndex(targetIndex);
          }
        }
        // The new playlist takes the service's playback state, so the rows can show the right
        // status.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      // Also reached when the service had no playlist, which then simply receives the new one.
      audioService.setPlaylist(newPlaylist);
      audioService.trackIndex = 0;
    }
  }

  /**
   * Reflects the service's playback broadcasts in the controls. Every broadcast is ignored unless
   * the service holds this activity's playlist.
   */
  public class AudioServiceReceiver
      extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isServicePlayingPlaylist()) {
        return;
      }
      if ("com.ixlerel.dev16586.app790736.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.ixlerel.dev16586.app790736.extra.STATE");
        intent.getIntExtra("com.ixlerel.dev16586.app790736.extra.PLAYER_TYPE", 0);
        // valueOf throws if the STATE extra is absent or is not the name of a PlaybackState.
        PlaybackState playState = PlaybackState.valueOf(stateName);
        switch (playState) {
          // Preparing shows pause, stops the blink and resets the position before playback begins.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getTrackTitle());
            }
            setPlayPauseVisible(true);
            stopTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          // Playing does a full refresh, which also restarts the one-second poller.
          case Playing:
            updatePlaybackUi();
            setPlayPauseVisible(true);
            stopTitleBlink();
            break;
          // Paused offers play and starts blinking the elapsed time.
          case Paused:
            setPlayPauseVisible(false);
            if (titleBlinker != null) {
              titleBlinker.start();
            }
            break;
          // Stopped resets the position and buttons, and blanks the title unless it already shows
          // the no_track text.
          case Stopped:
            if (seekBar == null) {
              seekBar = findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            setPlayPauseVisible(false);
            stopTitleBlink();
            if (statusText != null
                && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }
        // The list is redrawn after every state change, so the rows reflect the new playback
        // state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.ixlerel.dev16586.app790736.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates apply only while the seek bar is held; an absent extra reads as 0.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.ixlerel.dev16586.app790736.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.ixlerel.dev16586.app790736.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.ixlerel.dev16586.app790736.extra.NOW_PLAYING_TEXT");
        // An empty text shows the no_track text. A non-empty text is blanked when the service is
        // stopped and the title is not the no_track text, matching the Stopped case above.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else {
          if (audioService != null
              && audioService.getPlaybackState() == PlaybackState.Stopped
              && statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitle(text);
      } else if (!"com.ixlerel.dev16586.app790736.broadcast.TRACK_CHANGED".equals(action)
          && "com.ixlerel.dev16586.app790736.broadcast.ERROR".equals(action)) {
        // Errors replace the title with the message; TRACK_CHANGED is excluded above and causes no
        // action.
        String errorMessage = intent.getStringExtra("com.ixlerel.dev16586.app790736.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }

  }

  public class AudioCacheServiceReceiver
      extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

  }

  public class SetRingtoneReceiver
      extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.ixlerel.dev16586.app790736.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.ixlerel.dev16586.app790736.SetRingtoneService.ERROR".equals(action);
      }
    }

  }

  /**
   * Handles the PlaylistManager's results. A loaded or expanded playlist replaces the activity's,
   * a playlist that could not be loaded triggers an expansion, and an expansion error stops the
   * spinner.
   */
  public class PlaylistManagerReceiver
      extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ixlerel.dev16586.app790736.Audioplayer_1592341547_3a0336e4ca.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Checked before the field is replaced, so it compares the service with the old playlist.
        boolean matchService = serviceUsesPlaylist();
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlist = Audioplayer_1592341547_3a0336e4ca_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          // The manager's playlist takes the current shuffle and repeat modes before it is synced,
          // shown and saved.
          Audioplayer_1592341547_3a0336e4ca.this.playlist = playlist;
          Audioplayer_1592341547_3a0336e4ca.this.playlist.repeatMode = repeatMode;
          Audioplayer_1592341547_3a0336e4ca.this.playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(Audioplayer_1592341547_3a0336e4ca.this.playlist);
          loadPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // The loaded playlist is written back to the JSON file through a SAVE request.
          savePlaylist();
          // A service that had no playlist, or one matching the old playlist, is switched to the
          // new instance outright.
          if (matchService) {
            audioService.setPlaylist(Audioplayer_1592341547_3a0336e4ca.this.playlist);
            audioService.trackIndex = 0;
          }
          updatePlaybackUi();
          // A service paused on this playlist starts the elapsed-time blink again after the
          // refresh above.
          if (audioService != null && isServicePlayingPlaylist()) {
            if (audioService.getPlaybackState() == PlaybackState.Paused) {
              if (titleBlinker != null) {
                titleBlinker.start();
              }
            }
          }
        }
      } else if ("com.ixlerel.dev16586.app790736.Audioplayer_1592341547_3a0336e4ca.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When no saved playlist could be loaded, it is rebuilt by expansion.
        expandPlaylist();
      } else if ("com.ixlerel.dev16586.app790736.Audioplayer_1592341547_3a0336e4ca.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same as PLAYLIST_LOADED but without the SAVE request, since the expansion was started
        // with SAVE_AFTER_EXPANDING, and the spinner stops whether or not a playlist arrived.
        boolean matchService = serviceUsesPlaylist();
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlist = Audioplayer_1592341547_3a0336e4ca_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Audioplayer_1592341547_3a0336e4ca.this.playlist = playlist;
          Audioplayer_1592341547_3a0336e4ca.this.playlist.repeatMode = repeatMode;
          Audioplayer_1592341547_3a0336e4ca.this.playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(Audioplayer_1592341547_3a0336e4ca.this.playlist);
          loadPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (matchService) {
            audioService.setPlaylist(Audioplayer_1592341547_3a0336e4ca.this.playlist);
            audioService.trackIndex = 0;
          }
        }
        stopRefreshAnimation();
      } else if ("com.ixlerel.dev16586.app790736.Audioplayer_1592341547_3a0336e4ca.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.ixlerel.dev16586.app790736.Audioplayer_1592341547_3a0336e4ca.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.ixlerel.dev16586.app790736.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws on a status name that is not a PlaylistStatus. Only ERROR_EXPANDING
          // changes anything, by stopping the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_SAVING:
              break;
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
          }
        }
      }
    }

    /**
     * True when the service has no playlist or one matching the activity's; false when no service
     * is bound.
     */
    private boolean serviceUsesPlaylist() {
      return audioService != null &&
          (audioService.getPlaylist() == null ||
          audioService.getPlaylist().matches(playlist));
    }

  }
}
