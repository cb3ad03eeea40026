package com.ixlerel.dev16586.app790736;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info from the long-press menu, for each kind of track.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.StartRecorder.class)
public class TrackInfoTest {

    private static final int TRACK_INFO = 6;

    private Host host;
    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        Servers.start();
        host = new Host();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static String shown(int id) {
        final View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((android.widget.TextView) view).getText().toString() : null;
    }

    @Test
    public void liveStreamShowsTheStatusThatTheStubComputes() throws Exception {
        final InputStream listener = new URL("http://localhost:8772/stream").openStream();
        try {
            listener.read();
            final Audioplayer_1592341547_3a0336e4ca activity = Ui.launch(host).get();
            Ui.longPressPick(host, activity, 4, TRACK_INFO);

            assertEquals("Live radio\n\nremote", shown(R.id.title_text));
            final String status = shown(R.id.shoutcast_text);
            assertTrue(status, status.startsWith("Online\nListeners: 1 now, "));
            assertTrue(status, status.endsWith("Max listeners: 32\nBitrate: 128 kbps"));
            assertNull(shown(R.id.artist_text));
        } finally {
            listener.close();
        }
    }

    @Test
    public void assetTrackShowsItsOwnTags() {
        final Audioplayer_1592341547_3a0336e4ca activity = Ui.launch(host).get();
        Ui.longPressPick(host, activity, 1, TRACK_INFO);

        assertEquals("Evening", shown(R.id.title_text));
        assertEquals("Night Trio", shown(R.id.artist_text));
        assertEquals("Dusk", shown(R.id.album_text));
        assertEquals("2021", shown(R.id.year_text));
        assertEquals("Another tagged track shipped with the app.", shown(R.id.description_text));
        assertNull(shown(R.id.shoutcast_text));
    }

    @Test
    public void trackWithoutTagsShowsTitleAndDescriptionOnly() {
        final Audioplayer_1592341547_3a0336e4ca activity = Ui.launch(host).get();
        Ui.longPressPick(host, activity, 2, TRACK_INFO);

        assertEquals("Untagged", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
        assertNull(shown(R.id.album_text));
        assertNull(shown(R.id.year_text));
        assertEquals("A shipped track without tags.", shown(R.id.description_text));
    }

    @Test
    public void aServerWithABadStatusPageIsRememberedAndNotAskedAgain() throws Exception {
        serve("<html><body>no status here</body></html>", 0);
        LauncherTest.savePlaylist(item("Bad radio", "live"));
        final Audioplayer_1592341547_3a0336e4ca activity = Ui.launch(host).get();

        Ui.longPressPick(host, activity, 0, TRACK_INFO);
        assertEquals("Unable to get the stream status", ShadowToast.getTextOfLatestToast());
        assertEquals(url(), activity.lastBadHtml);

        Ui.longPressPick(host, activity, 0, TRACK_INFO);
        assertEquals(1, requests.get());
        assertEquals("Bad radio", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
    }

    @Test
    public void aTagThatCannotBeReadAndATrackThatCannotBeLoadedShowTheirToasts() throws Exception {
        serve("ID3\u0003\u0000\u0000\u0000\u0000\u0000\u0020TPE1\u0000\u0000\u0001\u0000\u0000\u0000", 0);
        LauncherTest.savePlaylist(item("Broken", "stream") + ",{\"url\":\"http://localhost:8771/gone.mp3\","
                + "\"title\":\"Gone\",\"description\":\"\",\"type\":\"STREAM\"}");
        final Audioplayer_1592341547_3a0336e4ca activity = Ui.launch(host).get();

        Ui.longPressPick(host, activity, 0, TRACK_INFO);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        Ui.longPressPick(host, activity, 1, TRACK_INFO);
        assertEquals("Unable to load the track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLoad() throws Exception {
        serve("", 1000);
        LauncherTest.savePlaylist(item("Slow track", "stream"));
        final Audioplayer_1592341547_3a0336e4ca activity = Ui.launch(host).get();

        activity.onContextItemSelected(Ui.entry(activity, 0, TRACK_INFO));
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(activity.pendingTask instanceof UrlLoadTask);
        final BackgroundLoadTask task = activity.pendingTask;
        progress.cancel();
        host.settle();

        assertTrue(task.isCancelled());
        assertNull(activity.pendingTask);
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void theOpenDialogAndItsFieldsSurviveRecreation() {
        final ActivityController<Audioplayer_1592341547_3a0336e4ca> controller = Ui.launch(host);
        Ui.longPressPick(host, controller.get(), 0, TRACK_INFO);
        controller.recreate();
        host.settle();

        assertTrue(controller.get().showingTrackInfo);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("The Local Band", shown(R.id.artist_text));
        assertEquals("Daybreak", shown(R.id.album_text));
        assertEquals("2019", shown(R.id.year_text));
    }

    private void serve(String page, long delayMillis) throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            final byte[] body = page.getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    private String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/radio";
    }

    private String item(String title, String type) {
        return "{\"url\":\"" + url() + "\",\"title\":\"" + title + "\",\"description\":\"\",\"type\":\""
                + type.toUpperCase() + "\"}";
    }
}
