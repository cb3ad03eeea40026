package com.ixlerel.dev16586.app790736;

/**
 * The cache settings.
 */
final class CachePrefs {

    /**
     * With the cache off no download starts and kept copies are let go.
     */
    static volatile boolean cacheEnabled = true;
    /**
     * Downloads left queued when the app last stopped are handed to the downloader again.
     */
    static volatile boolean dropQueued = true;

    private CachePrefs() {
    }

    static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    static boolean isDropQueued() {
        return dropQueued;
    }
}
