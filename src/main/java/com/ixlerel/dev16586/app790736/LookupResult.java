package com.ixlerel.dev16586.app790736;

/**
 * A live stream server's status: online or not, its listeners, bitrate and current song.
 */
public class LookupResult {

    private static final LookupResult EMPTY = new LookupResult(0, 0, 0, 0, 0, 0, "");

    final int onlineStatus;
    final int currentListeners;
    final int totalListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String song;

    LookupResult(int onlineStatus, int currentListeners, int totalListeners, int peakListeners, int maxListeners,
            int bitrate, String song) {
        this.onlineStatus = onlineStatus;
        this.currentListeners = currentListeners;
        this.totalListeners = totalListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.song = song;
    }

    /**
     * No status: the dialog shows the track's title alone.
     */
    static LookupResult empty() {
        return EMPTY;
    }

    /**
     * The song now on the stream.
     */
    String getDescription() {
        return song;
    }
}
