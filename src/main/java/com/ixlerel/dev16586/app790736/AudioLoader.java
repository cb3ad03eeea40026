package com.ixlerel.dev16586.app790736;

import java.nio.charset.Charset;

/**
 * Reads the ID3v2 tag at the head of a loaded track into a TrackInfo: artist, album and year. It
 * hands the result to callback, runs noTrackInfo when the track has no such tags and failure when
 * the tag cannot be read, all on the main thread.
 */
class AudioLoader extends BackgroundLoadTask<Object, TrackInfo> {

    MetadataCallback callback;
    Runnable noTrackInfo;
    Runnable failure;
    private boolean failed;

    /**
     * The headings for a track's terms of use and lyrics and the name of an untitled track are for
     * tags that the info dialog does not show.
     */
    AudioLoader(String disclaimerTitle, String disclaimerDescription, String lyricsTitle,
            String lyricsDescription, String noTitle) {
    }

    /**
     * The first parameter is what was loaded, one char a byte; a remote track's title and URL may
     * follow.
     */
    @Override
    protected TrackInfo doInBackground(Object... params) {
        try {
            return readTag(((String) params[0]).getBytes("ISO-8859-1"));
        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (failed) {
            failure.run();
        } else if (trackInfo == null) {
            noTrackInfo.run();
        } else {
            callback.onTrackInfo(trackInfo);
        }
    }

    /**
     * Null when there is no tag or it names no artist, album or year. Throws for a tag whose frames
     * run past its end.
     */
    static TrackInfo readTag(byte[] data) {
        if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
            return null;
        }
        final int version = data[3];
        final int end = Math.min(10 + syncSafe(data, 6), data.length);
        final int idLength = version == 2 ? 3 : 4;
        final int headerLength = version == 2 ? 6 : 10;
        int pos = 10;
        if ((data[5] & 0x40) != 0 && version > 2) {
            // An extended header; in version 3 its size leaves out its own four bytes.
            pos += version == 4 ? syncSafe(data, pos) : 4 + bigEndian(data, pos, 4);
        }
        String artist = "";
        String album = "";
        String year = "";
        while (pos + headerLength <= end && data[pos] != 0) {
            final String id = new String(data, pos, idLength, Charset.forName("ISO-8859-1"));
            final int size = version == 2 ? bigEndian(data, pos + 3, 3)
                    : version == 4 ? syncSafe(data, pos + 4) : bigEndian(data, pos + 4, 4);
            final int start = pos + headerLength;
            if (size < 0 || start + size > end) {
                throw new IllegalArgumentException("ID3 frame " + id + " runs past the tag");
            }
            if (id.equals("TPE1") || id.equals("TP1")) {
                artist = text(data, start, size);
            } else if (id.equals("TALB") || id.equals("TAL")) {
                album = text(data, start, size);
            } else if (id.equals("TYER") || id.equals("TYE") || id.equals("TDRC")) {
                year = text(data, start, size);
                year = year.length() > 4 ? year.substring(0, 4) : year;
            }
            pos = start + size;
        }
        if (artist.isEmpty() && album.isEmpty() && year.isEmpty()) {
            return null;
        }
        return new TrackInfo(artist, album, year);
    }

    /**
     * A text frame: an encoding byte, then the text, which may end in zeros.
     */
    private static String text(byte[] data, int start, int size) {
        if (size < 1) {
            return "";
        }
        final String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
        final int encoding = data[start];
        if (encoding < 0 || encoding >= charsets.length) {
            throw new IllegalArgumentException("Unknown ID3 text encoding " + encoding);
        }
        return new String(data, start + 1, size - 1, Charset.forName(charsets[encoding]))
                .replaceAll("\u0000+$", "").trim();
    }

    private static int syncSafe(byte[] data, int pos) {
        return (data[pos] & 0x7F) << 21 | (data[pos + 1] & 0x7F) << 14 | (data[pos + 2] & 0x7F) << 7 | (data[pos + 3] & 0x7F);
    }

    private static int bigEndian(byte[] data, int pos, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            value = value << 8 | (data[pos + i] & 0xFF);
        }
        return value;
    }
}
