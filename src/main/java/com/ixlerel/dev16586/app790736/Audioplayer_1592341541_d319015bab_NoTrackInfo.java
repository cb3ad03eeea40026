/*
 * Shows the track-info dialog for an item when no metadata is available. It closes dialog 3,
 * resets and refreshes the track-info state, fills only the title and description and leaves the
 * other fields empty, then applies the views and shows dialog 2.
 */
package com.ixlerel.dev16586.app790736;

final class Audioplayer_1592341541_d319015bab_NoTrackInfo implements Runnable {
    final Audioplayer_1592341547_3a0336e4ca outer;
    final AudioItem item;

    Audioplayer_1592341541_d319015bab_NoTrackInfo(Audioplayer_1592341547_3a0336e4ca outer, AudioItem item) {
        this.outer = outer; this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1592341547_3a0336e4ca.clearTrackInfoState(outer);
        // Here refreshTrackInfoDisplay runs before the fields are filled, unlike the metadata callback.
        Audioplayer_1592341547_3a0336e4ca.refreshTrackInfoDisplay(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audioplayer_1592341547_3a0336e4ca.applyTrackInfoViews(outer);
        // Set after the views are filled, just before the dialog opens.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
