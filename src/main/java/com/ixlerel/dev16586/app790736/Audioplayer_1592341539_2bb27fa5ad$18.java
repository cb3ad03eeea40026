package com.ixlerel.dev16586.app790736;

final class Audioplayer_1592341539_2bb27fa5ad$18 implements Runnable {

    final Audioplayer_1592341539_2bb27fa5ad player;
    final AudioItem item;

    Audioplayer_1592341539_2bb27fa5ad$18(final Audioplayer_1592341539_2bb27fa5ad player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Audioplayer_1592341539_2bb27fa5ad.finishTrackInfoLookup(this.player);
        Audioplayer_1592341539_2bb27fa5ad.prepareTrackInfoDialog(this.player);
        this.player.infoTitle = this.item.title;
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoGenre = "";
        this.player.infoComment = "";
        this.player.infoUrl = this.item.url;
        Audioplayer_1592341539_2bb27fa5ad.updateTrackInfo(this.player);
        this.player.trackInfoShown = true;
        this.player.showDialog(2);
    }
}
