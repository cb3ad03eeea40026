package com.ixlerel.dev16586.app790736;

final class Audioplayer_1592341544_8d50910b41$17 implements MetadataCallback {

    final Audioplayer_1592341544_8d50910b41 owner;
    final AudioItem item;


    Audioplayer_1592341544_8d50910b41$17(
            Audioplayer_1592341544_8d50910b41 owner,
            AudioItem item
    ) {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(TrackInfo meta) {

        // Track fields are filled before updateTrackInfo; trackInfoReady is set before the image
        // and dialog are shown.
        owner.removeDialog(3);
        owner.finishLookup();

        owner.infoTitle = item.title;
        // With no metadata, artist, album and genre are blank; title and description always come
        // from the item.
        if (meta != null) {
            owner.infoArtist = meta.artist;
            owner.infoAlbum = meta.album;
            owner.infoGenre = meta.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.updateTrackInfo();

        owner.trackInfoReady = true;
        owner.displayImage();

        owner.showDialog(2);
    }
}
