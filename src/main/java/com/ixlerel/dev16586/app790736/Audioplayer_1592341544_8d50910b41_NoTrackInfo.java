/*
 * Runnable that swaps the owner's dialog 3 for dialog 2, showing track info built only from the
 * item's title and description, with artist, album and shoutcast left blank.
 */
package com.ixlerel.dev16586.app790736;

final class Audioplayer_1592341544_8d50910b41_NoTrackInfo implements Runnable {

    final Audioplayer_1592341547_3a0336e4ca owner;
    final AudioItem item;


    Audioplayer_1592341544_8d50910b41_NoTrackInfo(
            Audioplayer_1592341547_3a0336e4ca owner,
            AudioItem item
    ) {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void run() {

        owner.removeDialog(3);
        Audioplayer_1592341547_3a0336e4ca.clearTrackInfoState(owner);
        // The refresh runs before the fields are filled and before showingTrackInfo is set; the
        // metadata callback refreshes only after both.
        Audioplayer_1592341547_3a0336e4ca.refreshTrackInfoDisplay(owner);

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audioplayer_1592341547_3a0336e4ca.applyTrackInfoViews(owner);

        owner.showingTrackInfo = true;
        owner.showDialog(2);

    }
}
