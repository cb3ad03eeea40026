/*
 * Tests the four PlaylistManager services, both through the launcher screen and through intents
 * sent to each one directly. listen registers a local receiver that records each broadcast as its
 * last action segment plus any STATUS extra. request builds an explicit action intent naming the
 * screen's file, and send starts it and settles. prepare clears the record, listens for a
 * manager's screen and hands the manager an empty playlist through its static setters, so expand,
 * load and save have a list to work on. The last two tests check load by file age, and the cancel
 * of PlaylistExpander against a local HTTP server that never answers.
 */
package com.ixlerel.dev16586.app790736;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The expandable playlist of the launcher screen and the four playlist managers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.StartRecorder.class)
public class PlaylistManagerTest {

    private static final String PACKAGE = "com.ixlerel.dev16586.app790736.";
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
    private static final String FILE = "Audioplayer_1592341547_3a0336e4ca_playlist.json";

    private Host host;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Servers.start();
        host = new Host();
    }

    private void listen(String screen) {
        final IntentFilter filter = new IntentFilter();
        // Subscribes to the five broadcast actions of one screen's manager.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PACKAGE + screen + ".PlaylistManager.broadcast." + name);
        }
        // Every category of an intent must appear in the filter, so adding DEFAULT lets intents
        // that carry that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String status = intent.getStringExtra(EXTRA + "STATUS");
                // The greedy pattern strips everything up to the last dot: an action ending in
                // ".PLAYLIST_NOT_LOADED" with STATUS NOT_FOUND is recorded as "PLAYLIST_NOT_LOADED
                // NOT_FOUND".
                broadcasts.add(intent.getAction().replaceFirst(".*\\.", "") + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private Intent request(Class<?> manager, String screen, String action) {
        // Explicit intent to the given manager class; the action names the screen, and FILENAME is
        // "<screen>_playlist.json".
        return new Intent(PACKAGE + screen + ".PlaylistManager.action." + action, null, host.app, manager)
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
    }

    private void send(Intent intent) {
        host.app.startService(intent);
        host.settle();
    }

    private String saved(String file) throws Exception {
        // Reads a file from the app's files directory as UTF-8.
        return new String(Files.readAllBytes(host.app.getFileStreamPath(file).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void theScreenExpandsTheFeedAtFirstAndLoadsTheSavedListAfter() throws Exception {
        listen("Audioplayer_1592341547_3a0336e4ca");
        ActivityController<Audioplayer_1592341547_3a0336e4ca> controller = Ui.launch(host);
        // With no saved file, the first launch reports NOT_FOUND, then expands the shipped arrays
        // and saves the result.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertTrue(saved(FILE).contains("episode2.mp3"));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1592341547_3a0336e4ca_PlaylistManager.getStatus(host.app));

        // Editing the saved title shows whether the second launch reads the file or the arrays.
        Files.write(host.app.getFileStreamPath(FILE).toPath(),
                saved(FILE).replace("Episode 2", "Saved episode").getBytes(StandardCharsets.UTF_8));
        controller.pause().stop().destroy();
        broadcasts.clear();
        // The new Host resets static state but keeps files, so this launch loads the edited list
        // and its row 6 shows the new title.
        host = new Host();
        listen("Audioplayer_1592341547_3a0336e4ca");
        controller = Ui.launch(host);
        assertEquals("Saved episode", Ui.rowTitles(controller.get()).get(6));
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
    }

    @Test
    public void refreshExpandsAgainWithItsSpinnerAndStopAndRestartSaveAndReload() {
        final ActivityController<Audioplayer_1592341547_3a0336e4ca> controller = Ui.launch(host);
        // Listening only after launch keeps the launch's own broadcasts out of the record.
        listen("Audioplayer_1592341547_3a0336e4ca");
        final MenuItem refresh = shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh);

        controller.get().onOptionsItemSelected(refresh);
        // The spinner is the refresh item's expanded action view while the expand runs; settling
        // lets the expand finish and collapses it.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(7, Ui.rowTitles(controller.get()).size());

        controller.pause().stop();
        host.settle();
        controller.restart().start().resume();
        host.settle();
        // The refresh gives EXPANDED and SAVED, the stop gives SAVED, and the restart gives LOADED
        // and SAVED.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"),
                broadcasts);
    }

    private static final Class<?>[] MANAGERS = {Audioplayer_1592341539_2bb27fa5ad_PlaylistManager.class,
            Audioplayer_1592341541_d319015bab_PlaylistManager.class, Audioplayer_1592341544_8d50910b41_PlaylistManager.class,
            Audioplayer_1592341547_3a0336e4ca_PlaylistManager.class};

    /**
     * Hands the manager the playlist a screen would, and names the screen.
     */
    private String prepare(Class<?> manager) throws Exception {
        final String screen = manager.getSimpleName().replace("_PlaylistManager", "");
        broadcasts.clear();
        listen(screen);
        final Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(screen + "/playlist_1", screen);
        for (java.lang.reflect.Method setter : manager.getDeclaredMethods()) {
            // Every static method whose name starts with "set" and whose first parameter is a
            // Playlist gets its own freshly built empty list.
            if (setter.getName().startsWith("set") && setter.getParameterTypes()[0] == Playlist.class) {
                setter.invoke(null, shell.build());
            }
        }
        return screen;
    }

    private Intent expand(Class<?> manager, String screen) {
        // Every manager is given the same screen's four arrays, so each one expands the same seven
        // tracks, with Episode 1 at index 5.
        return request(manager, screen, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1592341547_3a0336e4ca_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1592341547_3a0336e4ca_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1592341547_3a0336e4ca_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1592341547_3a0336e4ca_track_types);
    }

    /**
     * The managers run here without a screen. A play request waiting for the list gets the
     * expanded one, and a file that is no playlist ends the load with ERROR_LOADING.
     */
    @Test
    public void eachManagerLoadsExpandsAndSavesByIntent() throws Exception {
        final AudioService player = host.service(AudioService.class);
        for (Class<?> manager : MANAGERS) {
            final String screen = prepare(manager);
            // The play request names the manager's playlist id before the manager has expanded it,
            // with track index 5.
            player.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_PLAYLIST_ID,
                    screen + "/playlist_1").putExtra(AudioService.EXTRA_TRACK_INDEX, 5), 0, 1);
            send(expand(manager, screen).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            assertEquals(screen, "Episode 1", player.getCurrentItem().title);
            assertTrue(player.isPlaying());
            send(request(manager, screen, "LOAD"));
            send(request(manager, screen, "SAVE"));
            // The record holds, in order, the expand with its save, then the load and the save.
            assertEquals(screen, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
            assertTrue(saved(screen + "_playlist.json").contains("\"title\":\"Episode 1\""));
            // getStatus is static and takes a ContextWrapper, so it is found by that signature and
            // invoked on no instance.
            assertEquals(PlaylistStatus.SAVED, manager.getDeclaredMethod("getStatus", android.content.ContextWrapper.class).invoke(null, host.app));

            // "[]" is valid JSON but no playlist. The failed load is the fifth broadcast, at index
            // 4, after the four checked above.
            Files.write(host.app.getFileStreamPath(screen + "_playlist.json").toPath(), "[]".getBytes(StandardCharsets.UTF_8));
            send(request(manager, screen, "LOAD"));
            assertEquals(screen, "PLAYLIST_NOT_LOADED ERROR_LOADING", broadcasts.get(4));
        }
    }

    /**
     * An expand that was queued before a cancel reaches the manager is reported cancelled, once.
     */
    @Test
    public void anExpandHandledAfterACancelIsReportedOnceAsCancelled() throws Exception {
        for (Class<?> manager : MANAGERS) {
            final String screen = prepare(manager);
            // A separate instance called directly, so both intents are queued on its worker before
            // settle lets the worker handle them in order.
            final android.app.Service service = org.robolectric.Robolectric.buildService(
                    manager.asSubclass(android.app.Service.class)).create().get();
            service.onStartCommand(request(manager, screen, "CANCEL"), 0, 1);
            service.onStartCommand(expand(manager, screen), 0, 2);
            host.settle();
            assertEquals(screen, Arrays.asList("ERROR CANCELLED_EXPANDING"), broadcasts);
        }
    }

    @Test
    public void aSavedListLoadsOnlyWhenItIsNotOlderThanTheMaxAge() throws Exception {
        listen("Audioplayer_1592341547_3a0336e4ca");
        final Class<?> manager = Audioplayer_1592341547_3a0336e4ca_PlaylistManager.class;
        final String screen = "Audioplayer_1592341547_3a0336e4ca";
        LauncherTest.savePlaylist("");
        final String fresh = saved(FILE);
        final long now = System.currentTimeMillis();
        // With a 24-hour max age, a file 25 hours old and one stamped an hour ahead are both
        // reported STALE. With a max age of 0, both load.
        for (long age : new long[]{25 * 3600 * 1000L, -3600 * 1000L}) {
            Files.write(host.app.getFileStreamPath(FILE).toPath(),
                    fresh.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + (now - age)).getBytes(StandardCharsets.UTF_8));
            send(request(manager, screen, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 24 * 3600 * 1000L));
            send(request(manager, screen, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        }
        // An empty filename ends in ERROR with ERROR_LOADING instead of PLAYLIST_NOT_LOADED.
        send(request(manager, screen, "LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED STALE",
                "PLAYLIST_LOADED", "ERROR ERROR_LOADING"), broadcasts);
    }

    @Test
    public void anUnreachableFeedAddsNoTracksAndACancelStopsTheFetch() throws Exception {
        final String[] none = {""};
        // The feed URL on port 8771 serves no feed, so only a.mp3 is added and size is 1.
        final Playlist unreachable = new Playlist.PlaylistExpander("id", "Title")
                .addTracks(new String[]{"a.mp3", "http://localhost:8771/no-feed.xml"}, new String[]{"A", "Feed"}, none,
                        new String[]{"asset", "feed"})
                .build();
        assertEquals(1, unreachable.size());

        // Port 0 lets the system pick a free port. The handler waits 5 s before closing, so a
        // fetch stays blocked until it is cancelled.
        final HttpServer stalled = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        stalled.createContext("/", exchange -> {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        stalled.start();
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Title");
        final Thread fetch = new Thread(() -> expander.addTracks(
                new String[]{"http://localhost:" + stalled.getAddress().getPort() + "/feed.xml", "b.mp3"},
                new String[]{"Feed", "B"}, none, new String[]{"feed", "asset"}));
        final long start = System.currentTimeMillis();
        fetch.start();
        // Waits up to 200 × 10 ms, 2 s, for the expander to start, then 100 ms more so the request
        // is under way when cancel comes.
        for (int i = 0; i < 200 && !expander.isRunning(); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
        expander.cancel();
        fetch.join();
        // Under 3 s shows that cancel ended the fetch before the server's 5 s wait was over.
        assertTrue(System.currentTimeMillis() - start < 3000);
        stalled.stop(0);
        assertTrue(expander.isCancelled());
        // After the cancel nothing is added, not even b.mp3, which comes after the feed.
        assertEquals(0, expander.build().size());
    }
}
