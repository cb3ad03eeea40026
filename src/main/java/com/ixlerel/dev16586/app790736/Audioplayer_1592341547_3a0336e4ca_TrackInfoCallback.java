/*
 * Metadata callback that builds the track-info fields from two sources: title and description from
 * the item, and artist, album and year from the returned TrackInfo. It then swaps dialog 3 for
 * dialog 2.
 */
package com.ixlerel.dev16586.app790736;

final class Audioplayer_1592341547_3a0336e4ca_TrackInfoCallback implements MetadataCallback {
    final Audioplayer_1592341547_3a0336e4ca audioplayer;
    final AudioItem item;

    Audioplayer_1592341547_3a0336e4ca_TrackInfoCallback(final Audioplayer_1592341547_3a0336e4ca audioplayer,
            final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audioplayer.removeDialog(3);
        Audioplayer_1592341547_3a0336e4ca.clearTrackInfoState(audioplayer);

        audioplayer.trackInfoTitle = item.title;
        // A null result is not treated as a failure. The three fields become empty strings and the
        // dialog is still shown, so the user sees only the title and description.
        if (trackInfo != null) {
            audioplayer.trackInfoArtist = trackInfo.artist;
            audioplayer.trackInfoAlbum = trackInfo.album;
            audioplayer.trackInfoYear = trackInfo.year;
        } else {
            audioplayer.trackInfoArtist = "";
            audioplayer.trackInfoAlbum = "";
            audioplayer.trackInfoYear = "";
        }
        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoDescription = item.description;
        Audioplayer_1592341547_3a0336e4ca.applyTrackInfoViews(audioplayer);
        audioplayer.showingTrackInfo = true;
        Audioplayer_1592341547_3a0336e4ca.refreshTrackInfoDisplay(audioplayer);
        audioplayer.showDialog(2);
    }
}
