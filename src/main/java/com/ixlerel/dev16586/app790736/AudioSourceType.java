package com.ixlerel.dev16586.app790736;

/**
 * Where a track comes from, as a playlist's track types array names it (in lower case).
 */
public enum AudioSourceType {
    /** A file in the playlist's asset folder. */
    ASSET,
    /** A remote file, streamed from its URL, or played from the cache once downloaded. */
    STREAM,
    /** A live stream, whose server has a status page. */
    LIVE,
    /** A podcast feed, expanded into its episodes. */
    FEED;

    public boolean isLive() {
        return this == LIVE;
    }

    /**
     * An unknown name counts as a remote file.
     */
    static AudioSourceType fromName(String name) {
        for (AudioSourceType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return STREAM;
    }
}
