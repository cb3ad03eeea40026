/*
 * A stand-in for a live stream server (SHOUTcast style), which this machine does not have: it
 * streams an MP3 file over and over at its bitrate on /stream, and serves the status page /7.html
 * that the app reads, "current,status,peak,max,in all,bitrate,song", with the listener counts
 * taken from its open /stream connections and the song named after the file.
 *
 * Run: java stubs/LiveStreamServer.java [port] [file] [max listeners]
 * (defaults: 8772 serve/remote.mp3 32)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class LiveStreamServer {

    private static final int[] MPEG1_LAYER3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};

    private final byte[] audio;
    private final int bitrate;
    private final String song;
    private final int maxListeners;
    private final AtomicInteger current = new AtomicInteger();
    private final AtomicInteger total = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final HttpServer server;

    private LiveStreamServer(int port, File file, int maxListeners) throws IOException {
        this.audio = Files.readAllBytes(file.toPath());
        this.bitrate = bitrate(audio);
        this.song = file.getName().replaceFirst("\\.[^.]*$", "");
        this.maxListeners = maxListeners;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            final Thread thread = new Thread(runnable, "live-stream");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/7.html", this::status);
        server.createContext("/stream", this::stream);
        server.start();
    }

    /**
     * Starts a server in the background and returns it.
     */
    public static LiveStreamServer start(int port, File file, int maxListeners) throws IOException {
        return new LiveStreamServer(port, file, maxListeners);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8772;
        final File file = new File(args.length > 1 ? args[1] : "serve/remote.mp3");
        start(port, file, args.length > 2 ? Integer.parseInt(args[2]) : 32);
        System.out.println("Live stream of " + file + " on http://localhost:" + port + "/stream");
    }

    private void status(HttpExchange exchange) throws IOException {
        final String page = "<html><body>" + current.get() + ",1," + peak.get() + "," + maxListeners + ","
                + total.get() + "," + bitrate + "," + song + "</body></html>";
        final byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Sends the file round and round at its bitrate until the listener goes.
     */
    private void stream(HttpExchange exchange) throws IOException {
        if (current.get() >= maxListeners) {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        peak.accumulateAndGet(current.incrementAndGet(), Math::max);
        total.incrementAndGet();
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", song);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        exchange.sendResponseHeaders(200, 0);
        final int chunk = Math.max(bitrate * 1000 / 8 / 10, 1024);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int pos = 0; ; pos = (pos + chunk) % audio.length) {
                out.write(audio, pos, Math.min(chunk, audio.length - pos));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException gone) {
            // the listener has gone
        } finally {
            current.decrementAndGet();
            exchange.close();
        }
    }

    /**
     * The bitrate in the first MPEG-1 layer III frame header after any ID3v2 tag.
     */
    private static int bitrate(byte[] data) {
        int pos = 0;
        if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            pos = 10 + ((data[6] & 0x7F) << 21 | (data[7] & 0x7F) << 14 | (data[8] & 0x7F) << 7 | (data[9] & 0x7F));
        }
        for (; pos + 2 < data.length; pos++) {
            if ((data[pos] & 0xFF) == 0xFF && (data[pos + 1] & 0xFE) == 0xFA) {
                return MPEG1_LAYER3_KBPS[(data[pos + 2] & 0xF0) >> 4];
            }
        }
        return 0;
    }
}
