/*
 * Robolectric tests that drive the cache services through their intents and through the activity's
 * long-press menu. They run against local HTTP servers started by Servers.start and, for slow
 * transfers, a throwaway HttpServer. setUp records every cache, downloader and updater broadcast
 * in events as its action without PREFIX, and tags a downloader DOWNLOADED that arrives while the
 * cache service still shows its foreground notification. Tests assert on the records held by
 * cache, the files on disk and the exact order of events, so a new or reordered broadcast breaks
 * them. awaitState and the polling loops idle the main looper so that queued broadcasts get
 * delivered.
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
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev16586.app790736.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Downloads into the cache from the long-press menu, and the intent APIs of the cache services on
 * their own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.StartRecorder.class)
public class CacheTest {

    /**
     * Served by the local server on port 8771; the tests expect its downloaded copy to be 62637
     * bytes.
     */
    private static final String REMOTE = "http://localhost:8771/remote.mp3";
    private static final String PREFIX = "com.ixlerel.dev16586.app790736.";

    private Host host;
    private AudioCacheService cache;
    private HttpServer slow;
    /**
     * Filled by the receiver on the main looper, so entries appear only as that looper runs.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Servers.start();
        host = new Host();
        cache = host.service(AudioCacheService.class);
        final IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "CANCELLED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        filter.addAction(PREFIX + "FileDownloader.broadcast.CANCELLED");
        filter.addAction(PREFIX + "FileDownloader.broadcast.DOWNLOADED");
        filter.addAction(PREFIX + "FileDownloader.broadcast.ERROR");
        filter.addAction(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
        filter.addAction(PREFIX + "AudioCacheUpdater.broadcast.CANCELLED");
        // Listing CATEGORY_DEFAULT lets broadcasts that carry that category match; those without
        // categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The cache service's own receivers, registered first, have handled it.
                events.add(intent.getAction().substring(PREFIX.length())
                        + (intent.getAction().endsWith("FileDownloader.broadcast.DOWNLOADED")
                        && shadowOf(cache).getLastForegroundNotification() != null
                        && !shadowOf(cache).isForegroundStopped() ? " in the foreground" : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Only tests that called slowUrl have a server to stop; stop(0) does not wait for open
        // exchanges.
        if (slow != null) {
            slow.stop(0);
        }
    }

    /**
     * uri may be null for the map actions SAVE_CACHE and LOAD_CACHE, which name no track.
     */
    private Intent cacheIntent(String action, String uri) {
        return new Intent(PREFIX + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", uri);
    }

    private String slowUrl(String contentType) throws Exception {
        // Port 0 lets the system pick a free port, read back below to build the URL.
        slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        slow.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // Declares 4096 bytes but sends 1024, pauses 1.5 s, then sends 3072. A download
            // therefore stays in progress long enough to be cancelled, and a complete one is
            // exactly 4096 bytes.
            exchange.sendResponseHeaders(200, 4096);
            try {
                exchange.getResponseBody().write(new byte[1024]);
                exchange.getResponseBody().flush();
                Thread.sleep(1500);
                exchange.getResponseBody().write(new byte[3072]);
            } catch (Exception e) {
                // the client has gone
            }
            exchange.close();
        });
        slow.start();
        return "http://localhost:" + slow.getAddress().getPort() + "/slow.mp3";
    }

    private void awaitState(String uri, CacheState state) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s, idling the main looper each round so
        // broadcasts queued by the services run; on a timeout the assertion reports the last
        // state.
        for (int i = 0; i < 500 && cache.getCacheItem(uri).state != state; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(state, cache.getCacheItem(uri).state);
    }

    @Test
    public void downloadPlayAndDeleteFromTheLongPressMenu() {
        final Audioplayer_1592341547_3a0336e4ca activity = Ui.launch(host).get();
        // Row 3 offers groups 11 and 12 and row 4 lacks 12; picking 11 on row 3 below caches
        // REMOTE pinned and starts playing it.
        assertTrue(Ui.groups(Ui.contextMenu(activity, 3)).containsAll(Arrays.asList(11, 12)));
        assertFalse(Ui.groups(Ui.contextMenu(activity, 4)).contains(12));

        Ui.longPressPick(host, activity, 3, 11);
        final CacheItem item = cache.getCacheItem(REMOTE);
        assertTrue(item.pinned);
        assertEquals(new File(host.app.getFilesDir(), "audio_cache/" + item.fileName).getPath(), item.path);
        assertEquals(62637, new File(item.path).length());
        assertTrue(events.contains("AudioCache.broadcast.DOWNLOADED"));
        final AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Remote track", player.getCurrentItem().title);
        assertFalse("plays the cached copy", player.isStreaming());

        // Once the track is cached, its row offers groups 16 to 19; picking 19 deletes both the
        // file and the cached mark.
        assertTrue(Ui.groups(Ui.contextMenu(activity, 3)).containsAll(Arrays.asList(16, 17, 18, 19)));
        Ui.longPressPick(host, activity, 3, 19);
        assertFalse(new File(item.path).exists());
        assertFalse(cache.isCached(REMOTE));
        assertTrue(events.contains("AudioCache.broadcast.DELETED"));
    }

    @Test
    public void theScreensCachePassLetsGoOfACopyWhoseFileIsGone() throws Exception {
        // A saved map claims REMOTE is cached at a path that does not exist, written before the
        // activity starts so it is there from the first load.
        final AudioCacheMap saved = new AudioCacheMap();
        saved.setPath(REMOTE, "/gone/remote.mp3");
        saved.setCached(REMOTE, true);
        saved.setStatus(REMOTE, CacheState.DOWNLOADED);
        saved.save(host.app, "audio_cache.dat", new CancelSignal());
        final Audioplayer_1592341547_3a0336e4ca activity = Ui.launch(host).get();
        // The pass runs when the list arrives; the refresh brings it again once the map is loaded.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.settle();
        // The cached mark is dropped, but the record and its path remain.
        assertFalse(cache.isCached(REMOTE));
        assertEquals("/gone/remote.mp3", cache.getCacheItem(REMOTE).path);
    }

    @Test
    public void cancelFromTheLongPressMenuStopsTheRunningDownload() throws Exception {
        final String url = slowUrl("audio/mpeg");
        // One stream item on the slow server, so it is row 0.
        LauncherTest.savePlaylist("{\"url\":\"" + url + "\",\"title\":\"Slow\",\"description\":\"\",\"type\":\"STREAM\"}");
        final Audioplayer_1592341547_3a0336e4ca activity = Ui.launch(host).get();
        // Group 12 starts the download; group 13, offered while it runs, cancels it.
        activity.onContextItemSelected(Ui.entry(activity, 0, 12));
        host.deliverStarted();
        // Waiting for DOWNLOADING makes the cancel hit a running transfer rather than a queued
        // request.
        awaitState(url, CacheState.DOWNLOADING);

        assertTrue(Ui.groups(Ui.contextMenu(activity, 0)).contains(13));
        activity.onContextItemSelected(Ui.entry(activity, 0, 13));
        host.settle();
        assertEquals(CacheState.CANCELLED, cache.getCacheItem(url).state);
        // The cancelled download leaves no partial file at the record's path.
        assertFalse(new File(cache.getCacheItem(url).path).exists());
        assertTrue(events.contains("FileDownloader.broadcast.CANCELLED"));
    }

    @Test
    public void theRecordsOutliveTheProcessInTheirMapFile() {
        // The activity is stopped before the download, then a fresh Host and service stand in for
        // a new process, so the record can only come back from the map file.
        Ui.launch(host).pause().stop();
        host.app.startService(cacheIntent("DOWNLOAD", REMOTE));
        host.settle();
        final String path = cache.getCacheItem(REMOTE).path;

        host = new Host();
        cache = host.service(AudioCacheService.class);
        Ui.launch(host);
        assertTrue(cache.isCached(REMOTE));
        assertEquals(path, cache.getCacheItem(REMOTE).path);
        assertEquals(CacheState.DOWNLOADED, cache.getCacheItem(REMOTE).state);
    }

    @Test
    public void saveCacheWritesTheMapAndLoadCacheReadsItBack() throws Exception {
        // Records set on the live cache are written by SAVE_CACHE to the file named by FILENAME,
        // not to the active one.
        cache.setActiveFile("audio_cache.dat");
        cache.setStatus("http://local", CacheState.STOPPED);
        host.app.startService(cacheIntent("SAVE_CACHE", null).putExtra(PREFIX + "extra.FILENAME", "copy.dat"));
        host.settle();
        final AudioCacheMap copy = new AudioCacheMap();
        copy.load(host.app, "copy.dat", new CancelSignal());
        assertEquals(CacheState.STOPPED, copy.getStatus("http://local"));

        // copy still holds the STOPPED record, so the rewritten active file carries both records
        // for LOAD_CACHE, which reads the active file when no FILENAME is given.
        copy.setStatus("http://saved", CacheState.DOWNLOADED);
        copy.save(host.app, "audio_cache.dat", new CancelSignal());
        host.app.startService(cacheIntent("LOAD_CACHE", null));
        host.settle();
        assertEquals(CacheState.DOWNLOADED, cache.getCacheItem("http://saved").state);
        assertEquals(CacheState.STOPPED, cache.getCacheItem("http://local").state);
    }

    @Test
    public void aCopyAlreadyThereIsNotFetchedAgainButAMissingOneIs() {
        host.app.startService(cacheIntent("DOWNLOAD", REMOTE));
        host.settle();
        host.app.startService(cacheIntent("DOWNLOAD", REMOTE));
        host.settle();
        // The second request finds the copy, ends READY with ALREADY_IN_CACHE and leaves the
        // foreground.
        assertEquals(CacheState.READY, cache.getCacheItem(REMOTE).state);
        assertTrue(shadowOf(cache).isForegroundStopped());

        // With the file deleted, the third request fetches it again; the events below show the
        // three requests in turn.
        new File(cache.getCacheItem(REMOTE).path).delete();
        host.app.startService(cacheIntent("DOWNLOAD", REMOTE));
        host.settle();
        assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADED", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ALREADY_IN_CACHE",
                "FileDownloader.broadcast.DOWNLOADED", "AudioCache.broadcast.DOWNLOADED"), events);
        assertEquals(62637, new File(cache.getCacheItem(REMOTE).path).length());
        host.app.startService(cacheIntent("DELETE", REMOTE));
        host.settle();
        assertFalse(cache.isCached(REMOTE));
    }

    @Test
    public void theServiceLeavesTheForegroundWhenTheLastDownloadEnds() {
        // Both requests are started before either runs, so the first DOWNLOADED comes while the
        // foreground notification is still up and the second after it is stopped.
        host.app.startService(cacheIntent("DOWNLOAD", REMOTE));
        host.app.startService(cacheIntent("DOWNLOAD", "http://localhost:8771/episode1.mp3"));
        host.settle();
        assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADED in the foreground",
                "FileDownloader.broadcast.DOWNLOADED"), events.subList(0, 2));
    }

    @Test
    public void anHtmlPageIsRefused() {
        // Port 8772 serves an HTML page; the downloader rejects it, the record ends in ERROR and
        // no file is kept.
        host.app.startService(cacheIntent("DOWNLOAD", "http://localhost:8772/7.html"));
        host.settle();
        assertEquals(CacheState.ERROR, cache.getCacheItem("http://localhost:8772/7.html").state);
        assertEquals(Arrays.asList("FileDownloader.broadcast.ERROR", "AudioCache.broadcast.ERROR"), events);
        assertFalse(new File(cache.getCacheItem("http://localhost:8772/7.html").path).exists());
    }

    /**
     * A cancel older than the running request is dropped; one with no extras stops whatever runs.
     */
    @Test
    public void theDownloaderIgnoresACancelOlderThanItsRequest() throws Exception {
        final String url = slowUrl("audio/mpeg");
        final File to = new File(host.app.getCacheDir(), "slow.mp3");
        final long started = System.currentTimeMillis();
        final Intent download = new Intent(host.app, FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", url)
                .putExtra(PREFIX + "extra.TO_PATH", to.getPath())
                .putExtra(PREFIX + "extra.TIMESTAMP", started);
        host.app.startService(download);
        host.deliverStarted();
        // 300 ms puts the cancel inside the server's 1.5 s pause, while the transfer is still
        // running.
        Thread.sleep(300);
        host.app.startService(new Intent(PREFIX + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", url)
                .putExtra(PREFIX + "extra.TIMESTAMP", started - 1));
        host.settle();
        // The ignored cancel lets the transfer finish at the declared 4096 bytes, with only a
        // DOWNLOADED event.
        assertEquals(4096, to.length());
        assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADED"), events);

        host.app.startService(download);
        host.deliverStarted();
        Thread.sleep(300);
        host.app.startService(new Intent(PREFIX + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class));
        host.settle();
        // The same request again, then a cancel without extras, makes the second event CANCELLED.
        assertEquals("FileDownloader.broadcast.CANCELLED", events.get(1));
    }

    @Test
    public void aMapFileThatIsNotActiveIsReadAgainOnEachLoad() throws Exception {
        // other.dat is never made active, so what is saved to it after the first load is seen by
        // the second.
        final AudioCacheMap other = new AudioCacheMap();
        other.setStatus("http://a", CacheState.STOPPED);
        other.save(host.app, "other.dat", new CancelSignal());
        final Intent load = cacheIntent("LOAD_CACHE", null).putExtra(PREFIX + "extra.FILENAME", "other.dat");
        host.app.startService(load);
        host.settle();
        other.setStatus("http://a", CacheState.DOWNLOADED);
        other.save(host.app, "other.dat", new CancelSignal());
        host.app.startService(load);
        host.settle();
        assertEquals(CacheState.DOWNLOADED, AudioCacheService.getCacheMap("other.dat").getStatus("http://a"));
    }

    @Test
    public void theUpdaterRecordsADownloadInAMapFileThatIsNotActive() throws Exception {
        // The map is read back from disk, so the assertions check the file the updater wrote;
        // SAVED comes before the cache's DOWNLOADED.
        host.app.startService(new Intent(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED", null, host.app, AudioCacheUpdater.class)
                .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "other_cache.dat")
                .putExtra(PREFIX + "extra.KEY", REMOTE)
                .putExtra(PREFIX + "extra.PATH", "/data/remote.mp3"));
        host.settle();
        final AudioCacheMap map = new AudioCacheMap();
        map.load(host.app, "other_cache.dat", new CancelSignal());
        assertTrue(map.isCached(REMOTE));
        assertEquals(CacheState.DOWNLOADED, map.getStatus(REMOTE));
        assertEquals("/data/remote.mp3", map.getPath(REMOTE));
        assertEquals(Arrays.asList("AudioCacheUpdater.broadcast.SAVED", "AudioCache.broadcast.DOWNLOADED"), events);
    }

    /**
     * The map file is a pipe, so the updater waits in its read, or its write, while the cancel
     * comes and the service is destroyed.
     */
    @Test
    public void theUpdaterStopsAtACancelThatComesWhileItReadsOrWritesTheMap() throws Exception {
        final File map = host.app.getFileStreamPath("other_cache.dat");
        map.getParentFile().mkdirs();
        final Intent update = new Intent(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED", null, host.app, AudioCacheUpdater.class)
                .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "other_cache.dat")
                .putExtra(PREFIX + "extra.KEY", REMOTE)
                .putExtra(PREFIX + "extra.PATH", "/data/remote.mp3");
        final Intent cancel = new Intent(PREFIX + "AudioCacheUpdater.action.CANCEL", null, host.app, AudioCacheUpdater.class);
        for (boolean whileWriting : new boolean[]{false, true}) {
            // In pass one, the updater's open for reading blocks until the test opens the pipe to
            // write; it gets the JSON, and the cancel and deletion come before it can write back.
            // In pass two, a fresh pipe replaces the path while the test writer is still open. The
            // updater's write then blocks until the reader thread below drains it after the
            // cancel.
            pipe(map);
            host.app.startService(update);
            host.deliverStarted();
            try (java.io.FileOutputStream writer = new java.io.FileOutputStream(map)) {
                writer.write("{\"items\":[]}".getBytes());
                if (whileWriting) {
                    pipe(map);
                } else {
                    host.app.startService(cancel);
                    host.deliverStarted();
                    map.delete();
                }
            }
            if (whileWriting) {
                // 300 ms lets the updater reach its blocked write before the cancel is sent.
                Thread.sleep(300);
                host.app.startService(cancel);
                host.deliverStarted();
                final Thread reader = new Thread(() -> {
                    try {
                        java.nio.file.Files.readAllBytes(map.toPath());
                    } catch (java.io.IOException e) {
                        throw new IllegalStateException(e);
                    }
                });
                // Daemon and joined with a 5 s limit, so a reader that never reaches end of stream
                // cannot hang the run.
                reader.setDaemon(true);
                reader.start();
                reader.join(5000);
            }
            // events is cumulative across the passes: one CANCELLED after the first and two after
            // the second, waited for in up to 300 rounds of 10 ms.
            for (int i = 0; i < 300 && events.size() < (whileWriting ? 2 : 1); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // A FIFO is not a regular file either, so this fails only when a regular file was
            // written at the path.
            assertFalse(map.isFile());
        }
        assertEquals(Arrays.asList("AudioCacheUpdater.broadcast.CANCELLED", "AudioCacheUpdater.broadcast.CANCELLED"), events);
    }

    private static void pipe(File file) throws Exception {
        file.delete();
        // Needs a host with the mkfifo command; exit code 0 is asserted so that a failed pipe
        // fails here.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
    }

    @Test
    public void mergingTakesTheOtherMapUnderTheLocalRecordsAndRemembersAMissingFile() throws Exception {
        final AudioCacheMap other = new AudioCacheMap();
        other.setPath("http://a", "/a.mp3");
        other.setStatus("http://a", CacheState.DOWNLOADED);
        other.setStatus("http://b", CacheState.DOWNLOADED);
        other.save(host.app, "other.dat", new CancelSignal());
        cache.setActiveFile("audio_cache.dat");
        host.settle();
        cache.setStatus("http://b", CacheState.QUEUED);

        cache.mergeCache("other.dat");
        host.settle();
        assertEquals("/a.mp3", cache.getPath("http://a"));
        assertEquals(CacheState.QUEUED, cache.getCacheItem("http://b").state);
        assertFalse(host.app.getFileStreamPath("other.dat").exists());

        other.save(host.app, "other.dat", new CancelSignal());
        cache.setStatus("http://a", CacheState.NONE);
        cache.mergeCache("other.dat");
        host.settle();
        assertEquals("a merged file is not read again", CacheState.NONE, cache.getCacheItem("http://a").state);
    }
}
