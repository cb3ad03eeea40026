package com.ixlerel.dev16586.app790736;

final class Audioplayer_1592341539_2bb27fa5ad$17 implements MetadataCallback {

    final Audioplayer_1592341539_2bb27fa5ad player;
    final AudioItem item;

    Audioplayer_1592341539_2bb27fa5ad$17(final Audioplayer_1592341539_2bb27fa5ad player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    /**
     * Fills the player's info fields for the item and shows dialog 2. Empty strings stand in when
     * no metadata was found.
     */
    @Override
    public final void onMetadataLoaded(TrackInfo trackInfo) {
        this.player.removeDialog(3);
        Audioplayer_1592341539_2bb27fa5ad.finishTrackInfoLookup(this.player);
        // Title and URL always come from the item, and the comment is always cleared.
        this.player.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.player.infoArtist = trackInfo.artist;
            this.player.infoAlbum = trackInfo.album;
            this.player.infoGenre = trackInfo.genre;
        } else {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoGenre = "";
        }

        this.player.infoComment = "";
        this.player.infoUrl = this.item.url;

        // Every info field is overwritten in both branches, so dialog 2 never shows values left
        // from an earlier item.
        Audioplayer_1592341539_2bb27fa5ad.updateTrackInfo(this.player);

        this.player.trackInfoShown = true;
        Audioplayer_1592341539_2bb27fa5ad.prepareTrackInfoDialog(this.player);
        this.player.showDialog(2);
    }
}
