package com.ixlerel.dev16586.app790736;

final class Audioplayer_1592341544_8d50910b41$18 implements Runnable {

    final Audioplayer_1592341544_8d50910b41 owner;
    final AudioItem item;


    Audioplayer_1592341544_8d50910b41$18(
            Audioplayer_1592341544_8d50910b41 owner,
            AudioItem item
    ) {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void run() {

        // Fills track info from the item alone, with every metadata field blank.
        owner.removeDialog(3);
        owner.finishLookup();
        owner.displayImage();

        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.updateTrackInfo();

        // Set before the dialog is shown, as in the metadata callback.
        owner.trackInfoReady = true;
        owner.showDialog(2);

    }
}
