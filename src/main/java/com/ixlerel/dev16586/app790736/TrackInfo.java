package com.ixlerel.dev16586.app790736;

/**
 * What a track's tags say of it; an absent tag is an empty string.
 */
public class TrackInfo {

    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
