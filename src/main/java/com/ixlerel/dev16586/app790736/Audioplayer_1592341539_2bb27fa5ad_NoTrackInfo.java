/*
 * Shows dialog 2 for one item when no metadata is available. It closes dialog 3 and resets the
 * player's track info state, takes the title from the item, blanks artist, album and Shoutcast,
 * applies these to the views, and sets showingTrackInfo before opening dialog 2.
 */
package com.ixlerel.dev16586.app790736;

final class Audioplayer_1592341539_2bb27fa5ad_NoTrackInfo implements Runnable {

    final Audioplayer_1592341547_3a0336e4ca player;
    final AudioItem item;

    Audioplayer_1592341539_2bb27fa5ad_NoTrackInfo(final Audioplayer_1592341547_3a0336e4ca player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Audioplayer_1592341547_3a0336e4ca.clearTrackInfoState(this.player);
        // Here the refresh runs before the fields are filled and before showingTrackInfo is set;
        // the metadata callback refreshes after both.
        Audioplayer_1592341547_3a0336e4ca.refreshTrackInfoDisplay(this.player);
        this.player.trackInfoTitle = this.item.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoShoutcast = "";
        Audioplayer_1592341547_3a0336e4ca.applyTrackInfoViews(this.player);
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
