package com.ixlerel.dev16586.app790736;

/**
 * The cache record of one remote track.
 */
public class CacheItem {

    public enum CacheState {NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR}

    private static final CacheItem DEFAULT = new CacheItem();

    CacheState state = CacheState.NONE;
    /**
     * The downloaded copy is kept (the cached flag).
     */
    boolean pinned;
    /**
     * The copy's path, and its name in the cache folder.
     */
    String path;
    String fileName;
    /**
     * Where playback was left, in milliseconds.
     */
    int position;

    static CacheItem getDefault() {
        return DEFAULT;
    }

    CacheItem copy() {
        final CacheItem item = new CacheItem();
        item.state = state;
        item.pinned = pinned;
        item.path = path;
        item.fileName = fileName;
        item.position = position;
        return item;
    }
}
