/*
 * Tests AudioService as the launcher screen drives it, covering row taps, seek, pause, play, stop,
 * prev and next, repeat and shuffle modes, track completion, sharing, and a play request with no
 * screen. Each test gets a fresh Host and takes from it the one AudioService instance the screen
 * binds to. Tests act on views or menu items and then settle the Host, so started intents reach
 * the service and the loopers run before any assertion. otherPlaylist gives the service a list
 * with a different id, which the screen must not take as its own.
 */
package com.ixlerel.dev16586.app790736;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;

import com.ixlerel.dev16586.app790736.AudioService.PlaybackState;
import com.ixlerel.dev16586.app790736.Playlist.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Playback through AudioService, shuffle and repeat, share.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.StartRecorder.class)
public class PlaybackTest {

    private Host host;
    private ActivityController<Audioplayer_1592341547_3a0336e4ca> controller;
    private Audioplayer_1592341547_3a0336e4ca activity;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        Servers.start();
        host = new Host();
        // Taken before launch so a test can give the service another playlist before the screen
        // binds to it.
        service = host.service(AudioService.class);
    }

    private void launch() {
        controller = Ui.launch(host);
        activity = controller.get();
    }

    private String shown(int id) {
        return Ui.text(activity.getWindow().getDecorView(), id);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Every click is followed by settle, so the service has the click's intent before the next
        // assertion.
        host.settle();
    }

    @Test
    public void rowTapPlaysThroughTheServiceAndTheControlsFollowIt() {
        launch();
        Ui.tapRow(host, activity, 0);

        assertTrue(service.isPlaying());
        assertEquals("Morning", shown(R.id.track_title));
        // 0:30 is Host.DURATION, 30000 ms, as every data source reports it.
        assertEquals("0:30", shown(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // The foreground notification's content intent must reopen this screen and flag that it
        // came from the notification.
        final Intent reopen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audioplayer_1592341547_3a0336e4ca.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 12000 ms shows as 0:12.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        host.settle();
        assertEquals(12000, service.getPosition());
        assertEquals("0:12", shown(R.id.time_current));

        click(R.id.pause);
        assertEquals(PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Checks ">= 12000" because the position may have moved on after resuming.
        assertTrue("resumed, not restarted", service.getPosition() >= 12000);

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());
        // After stop the title is empty, not "No track" as it is before any play.
        assertEquals("", shown(R.id.track_title));
    }

    @Test
    public void prevAndNextMoveTheServiceWhileItPlaysThisPlaylist() {
        launch();
        // Row 1 is Evening; next gives Untagged, and two prevs from there end on Morning, row 0.
        Ui.tapRow(host, activity, 1);
        click(R.id.next);
        assertEquals("Untagged", shown(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Morning", shown(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void prevAndNextMoveTheLocalSelectionWhileTheServicePlaysAnotherPlaylist() {
        service.setPlaylist(otherPlaylist());
        launch();
        // With the other playlist loaded, the clicks only move the activated row: two nexts leave
        // row 1 activated, one prev row 0, and the service gets no track.
        click(R.id.next);
        click(R.id.next);
        assertTrue(Ui.row(activity, 1).isActivated());
        click(R.id.prev);
        assertTrue(Ui.row(activity, 0).isActivated());
        assertEquals("No track", shown(R.id.track_title));
        assertFalse(service.hasTrack());
    }

    @Test
    public void aStateBroadcastWhileAnotherPlaylistPlaysIsIgnored() {
        service.setPlaylist(otherPlaylist());
        launch();
        final Intent playing = new Intent("com.ixlerel.dev16586.app790736.broadcast.STATE_CHANGED");
        playing.putExtra("com.ixlerel.dev16586.app790736.extra.STATE", PlaybackState.Playing.name());
        // The broadcast says Playing, but the service holds otherPlaylist, so the pause button is
        // expected to stay hidden.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(playing);
        host.settle();
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        launch();
        // Row 6, Episode 2, is the last row. Running 30500 ms, DURATION plus 500, lets it finish.
        Ui.tapRow(host, activity, 6);
        host.run(Host.DURATION + 500);
        assertEquals("the end of the list with repeat off", PlaybackState.Stopped, service.getPlaybackState());

        // The first repeat click sets ONE_TRACK, so Episode 2 plays again. The second sets
        // ALL_TRACKS, so the end of Episode 2 wraps to Morning.
        click(R.id.indicator_repeat);
        Ui.tapRow(host, activity, 6);
        host.run(Host.DURATION + 500);
        assertEquals("one track repeats", "Episode 2", service.getCurrentItem().title);

        click(R.id.indicator_repeat);
        host.run(Host.DURATION + 500);
        assertEquals("all tracks wrap to the first", "Morning", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void repeatAndShuffleCycleAreSavedAndKeepTheCurrentTrack() {
        launch();
        // Row 2, Untagged, stays current through the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF and
        // then shuffle on.
        Ui.tapRow(host, activity, 2);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("Untagged", service.getPlaylist().getCurrentItem().title);

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        // A new Host resets static state and builds a new service. What survives is only what the
        // app wrote to its files and preferences, which Host does not clear.
        controller.pause().stop().destroy();
        host = new Host();
        service = host.service(AudioService.class);
        launch();
        assertEquals(RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUnknownSavedRepeatModeNameThrows() {
        // Stores an unknown repeat-mode name under the key the screen reads; the launch is
        // expected to throw IllegalArgumentException.
        host.app.getSharedPreferences("com.ixlerel.dev16586.app790736.AudioActivity", 0).edit()
                .putString("REPEAT_MODE", "LOOP").commit();
        launch();
    }

    @Test
    public void shareSendsWhatPlaysOrTheChosenRow() {
        launch();
        Ui.tapRow(host, activity, 3);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Row 3 plays, so share sends its title and its URL on the local server.
        assertEquals("Listening to Remote track http://localhost:8771/remote.mp3", sent.getStringExtra(Intent.EXTRA_TEXT));

        // The long-press pick on row 5, Episode 1, shares that row instead of the playing row 3,
        // with its description in parentheses.
        Ui.longPressPick(host, activity, 5, 4);
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Episode 1 (Local Host, Local Podcast, 2022) http://localhost:8771/episode1.mp3",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * With no screen, a play request for a playlist the service lacks has its manager load it.
     */
    @Test
    public void aPlayRequestForAnotherPlaylistLoadsItThroughItsManagerFirst() throws Exception {
        LauncherTest.savePlaylist("{\"url\":\"morning.mp3\",\"title\":\"Saved morning\",\"description\":\"\",\"type\":\"ASSET\"}");
        // The PendingIntent lets the service start the manager's load when it lacks the requested
        // playlist. The id matches the one savePlaylist writes, and index 0 names the saved track.
        final Intent load = Audioplayer_1592341547_3a0336e4ca_PlaylistManager.createLoadIntent(host.app,
                "Audioplayer_1592341547_3a0336e4ca_playlist.json");
        host.app.startService(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 0)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audioplayer_1592341547_3a0336e4ca/playlist_3")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        android.app.PendingIntent.getService(host.app, 1, load, android.app.PendingIntent.FLAG_IMMUTABLE)));
        host.settle();
        assertTrue(service.isPlaying());
        assertEquals("Saved morning", service.getTrackTitle());
    }

    private static Playlist otherPlaylist() {
        // Id "other" differs from every screen's playlist id; its one asset track is titled Other.
        return new Playlist.PlaylistExpander("other", "Other")
                .addTracks(new String[]{"other.mp3"}, new String[]{"Other"}, new String[]{""}, new String[]{"asset"})
                .build();
    }
}
