package com.ixlerel.dev16586.app790736;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * The servers that the shipped playlist names: the files and feed of serve/ over HTTP on 8771, and
 * the live stream stub from stubs/ on 8772. Started once a test run.
 */
final class Servers {

    private Servers() {
    }

    static synchronized void start() throws Exception {
        try {
            final HttpServer files = HttpServer.create(new InetSocketAddress("localhost", 8771), 0);
            files.createContext("/", exchange -> {
                final File file = new File("serve", exchange.getRequestURI().getPath());
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().set("Content-Type",
                            file.getName().endsWith(".xml") ? "application/rss+xml" : "audio/mpeg");
                    exchange.sendResponseHeaders(200, file.length());
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file.toPath(), out);
                    }
                }
                exchange.close();
            });
            files.start();
            // The stub lies in the default package, so it is found by name.
            Class.forName("LiveStreamServer").getMethod("start", int.class, File.class, int.class)
                    .invoke(null, 8772, new File("serve/remote.mp3"), 32);
        } catch (BindException e) {
            // started by an earlier test class of this run
        }
    }
}
