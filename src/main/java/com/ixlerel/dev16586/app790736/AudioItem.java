/*
 * A track is built from its url, title, description and source type. The artist, album and year
 * fields are filled in later. The item travels through a Parcel, which is written and read in the
 * same seven-field order. Two tracks count as the same when their url and title match.
 */
package com.ixlerel.dev16586.app790736;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. For an asset the url is the file name in the playlist's folder.
 */
public class AudioItem implements Parcelable {

    /**
     * isSameAs rejects this sentinel on either side, so it matches no track, not even itself;
     * isSameTrack(EMPTY, EMPTY) is still true, through the a == b check.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", AudioSourceType.ASSET);

    final String url;
    final String title;
    final String description;
    final AudioSourceType sourceType;
    String artist;
    String album;
    String year;

    public AudioItem(String url, String title, String description, AudioSourceType sourceType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.sourceType = sourceType;
    }

    /**
     * A track that is the same as no other.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    boolean isSameAs(AudioItem other) {
        // TextUtils.equals treats two nulls as equal. Description and source type are ignored, so
        // an asset and a remote track with the same url and title count as the same.
        return other != null && other != EMPTY && this != EMPTY
                && TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title);
    }

    boolean isAsset() {
        return sourceType == AudioSourceType.ASSET;
    }

    boolean isRemote() {
        return !isAsset();
    }

    /**
     * True for a remote track, whose url can be shared.
     */
    boolean hasUrl() {
        return isRemote() && url != null && url.length() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        // The source type travels as its enum name and is read back with valueOf, so the read must
        // use the same constant names.
        dest.writeString(sourceType.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments from left to right, so the three readString calls take url,
            // title and description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    AudioSourceType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
