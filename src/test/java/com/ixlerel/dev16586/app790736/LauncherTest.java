/*
 * Tests the launcher screen Audioplayer_1592341547_3a0336e4ca, launched through Ui with a fresh
 * Host after Servers.start. The tests check the shipped rows and idle controls, and how the screen
 * treats an empty or broken saved playlist. savePlaylist writes the screen manager's saved-list
 * file before launch, so the screen loads that file instead of expanding the shipped arrays.
 */
package com.ixlerel.dev16586.app790736;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;

/**
 * The launcher screen with the shipped playlist and its controls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.StartRecorder.class)
public class LauncherTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        Servers.start();
        host = new Host();
    }

    @Test
    public void launcherShowsTheShippedPlaylistAndIdleControls() {
        final Audioplayer_1592341547_3a0336e4ca activity = Ui.launch(host).get();

        assertEquals("Audio Player", activity.getSupportActionBar().getTitle().toString());
        // The seven rows come from the shipped arrays, including the two episodes of the feed.
        assertEquals(Arrays.asList("Morning", "Evening", "Untagged", "Remote track", "Live radio", "Episode 1", "Episode 2"),
                Ui.rowTitles(activity));
        assertEquals("No track", Ui.text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:00", Ui.text(activity.getWindow().getDecorView(), R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(1, ((android.view.ViewGroup) activity.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void emptySavedPlaylistShowsNoRowsAndNextDoesNothing() throws Exception {
        savePlaylist("");
        final Audioplayer_1592341547_3a0336e4ca activity = Ui.launch(host).get();

        assertEquals(Collections.emptyList(), Ui.rowTitles(activity));
        activity.findViewById(R.id.next).performClick();
        // Settling lets any service start from the click be delivered before the check that the
        // title is still "No track".
        host.settle();
        assertEquals("No track", Ui.text(activity.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void missingAssetShowsTheErrorAsTitleAndItsInfoToast() throws Exception {
        savePlaylist("{\"url\":\"missing.mp3\",\"title\":\"Missing\",\"description\":\"\",\"type\":\"ASSET\"}");
        final Audioplayer_1592341547_3a0336e4ca activity = Ui.launch(host).get();

        // Tapping the only row plays the missing asset. The failure replaces the title with the
        // error text instead of the track's title.
        Ui.tapRow(host, activity, 0);
        assertEquals("Unable to play Missing", Ui.text(activity.getWindow().getDecorView(), R.id.track_title));

        // The long-press pick on row 0 is expected to show that row's error as a toast.
        Ui.longPressPick(host, activity, 0, 6);
        assertEquals("Unable to open the file", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A fresh saved playlist of the screen's manager, as it writes one.
     */
    static void savePlaylist(String items) throws Exception {
        // The timestamp is now, so a load with a max age accepts the file. playlistId and folder
        // match the id that PlaybackTest sends as EXTRA_PLAYLIST_ID. items is pasted in unescaped:
        // pass comma-separated JSON objects, and "" gives an empty list.
        final String json = "{\"timestamp\":" + System.currentTimeMillis()
                + ",\"playlistId\":\"Audioplayer_1592341547_3a0336e4ca/playlist_3\",\"title\":\"Saved\""
                + ",\"folder\":\"Audioplayer_1592341547_3a0336e4ca/playlist_3\",\"loadMode\":\"AUTOMATIC\""
                + ",\"repeatMode\":\"OFF\",\"shuffleMode\":\"SEQUENTIAL\",\"items\":[" + items + "]}";
        // openFileOutput writes into the app's files directory, the same path
        // getFileStreamPath(FILE) reads; MODE_PRIVATE replaces any earlier file.
        try (OutputStream out = org.robolectric.RuntimeEnvironment.getApplication()
                .openFileOutput("Audioplayer_1592341547_3a0336e4ca_playlist.json", Context.MODE_PRIVATE)) {
            // The stream closes before the screen launches, so the loader always reads the whole
            // file.
            out.write(json.getBytes("UTF-8"));
        }
    }
}
