/*
 * Receives metadata for one item and shows it in the track-info dialog. It closes dialog 3, resets
 * the state, takes the title and description from the item and the artist, album and year from the
 * metadata, then applies the views, refreshes the display and opens dialog 2.
 */
package com.ixlerel.dev16586.app790736;

final class Audioplayer_1592341541_d319015bab_TrackInfoCallback implements MetadataCallback {
    final Audioplayer_1592341547_3a0336e4ca outer;
    final AudioItem item;

    Audioplayer_1592341541_d319015bab_TrackInfoCallback(Audioplayer_1592341547_3a0336e4ca outer, AudioItem item) {
        this.outer = outer; this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo metaData) {
        outer.removeDialog(3);
        Audioplayer_1592341547_3a0336e4ca.clearTrackInfoState(outer);
        outer.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year as empty strings instead of null.
        if (metaData != null) {
            outer.trackInfoArtist = metaData.artist;
            outer.trackInfoAlbum = metaData.album;
            outer.trackInfoYear = metaData.year;
        } else {
            outer.trackInfoArtist = ""; outer.trackInfoAlbum = ""; outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audioplayer_1592341547_3a0336e4ca.applyTrackInfoViews(outer);
        // Set before showDialog(2), but after applyTrackInfoViews.
        outer.showingTrackInfo = true;
        Audioplayer_1592341547_3a0336e4ca.refreshTrackInfoDisplay(outer);
        outer.showDialog(2);
    }
}
