package com.ixlerel.dev16586.app790736;

final class Audioplayer_1592341539_2bb27fa5ad_TrackInfoCallback implements MetadataCallback {

    final Audioplayer_1592341547_3a0336e4ca player;
    final AudioItem item;

    Audioplayer_1592341539_2bb27fa5ad_TrackInfoCallback(final Audioplayer_1592341547_3a0336e4ca player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    /**
     * Fills the player's info fields for the item and shows dialog 2. Empty strings stand in when
     * no metadata was found.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.player.removeDialog(3);
        Audioplayer_1592341547_3a0336e4ca.clearTrackInfoState(this.player);
        // The title always comes from the item, and the stream section is always cleared.
        this.player.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.player.trackInfoArtist = trackInfo.artist;
            this.player.trackInfoAlbum = trackInfo.album;
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
        }

        this.player.trackInfoShoutcast = "";

        // Artist and album are overwritten in both branches, so dialog 2 never shows them left
        // from an earlier item.
        Audioplayer_1592341547_3a0336e4ca.applyTrackInfoViews(this.player);

        this.player.showingTrackInfo = true;
        Audioplayer_1592341547_3a0336e4ca.refreshTrackInfoDisplay(this.player);
        this.player.showDialog(2);
    }
}
