/*
 * Runnable that fills the player's track-info fields from the audio item alone. It takes the title
 * and description from the item, blanks artist, album, year and shoutcast, pushes the fields to
 * the views, and swaps dialog 3 for dialog 2.
 */
package com.ixlerel.dev16586.app790736;

final class Audioplayer_1592341547_3a0336e4ca_NoTrackInfo implements Runnable {
    final Audioplayer_1592341547_3a0336e4ca audioplayer;
    final AudioItem item;

    Audioplayer_1592341547_3a0336e4ca_NoTrackInfo(final Audioplayer_1592341547_3a0336e4ca audioplayer,
            final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Audioplayer_1592341547_3a0336e4ca.clearTrackInfoState(audioplayer);
        Audioplayer_1592341547_3a0336e4ca.refreshTrackInfoDisplay(audioplayer);
        // These assignments come after refreshTrackInfoDisplay has already run; only the later
        // applyTrackInfoViews call comes after the new values.
        audioplayer.trackInfoTitle = item.title;
        audioplayer.trackInfoArtist = "";
        audioplayer.trackInfoAlbum = "";
        audioplayer.trackInfoYear = "";
        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoDescription = item.description;
        Audioplayer_1592341547_3a0336e4ca.applyTrackInfoViews(audioplayer);
        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(2);
    }
}
