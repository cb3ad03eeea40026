package com.ixlerel.dev16586.app790736;

final class Audioplayer_1592341544_8d50910b41_TrackInfoCallback implements MetadataCallback {

    final Audioplayer_1592341547_3a0336e4ca owner;
    final AudioItem item;


    Audioplayer_1592341544_8d50910b41_TrackInfoCallback(
            Audioplayer_1592341547_3a0336e4ca owner,
            AudioItem item
    ) {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(TrackInfo meta) {

        // Track fields are filled before applyTrackInfoViews; showingTrackInfo is set before the
        // refresh and the dialog.
        owner.removeDialog(3);
        Audioplayer_1592341547_3a0336e4ca.clearTrackInfoState(owner);

        owner.trackInfoTitle = item.title;
        // With no metadata, artist and album are blank; title and description always come
        // from the item.
        if (meta != null) {
            owner.trackInfoArtist = meta.artist;
            owner.trackInfoAlbum = meta.album;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audioplayer_1592341547_3a0336e4ca.applyTrackInfoViews(owner);

        owner.showingTrackInfo = true;
        Audioplayer_1592341547_3a0336e4ca.refreshTrackInfoDisplay(owner);

        owner.showDialog(2);
    }
}
