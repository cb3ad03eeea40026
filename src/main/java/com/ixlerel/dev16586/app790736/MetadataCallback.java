package com.ixlerel.dev16586.app790736;

/**
 * Receives, on the main thread, what a track's tags say of it.
 */
public interface MetadataCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
