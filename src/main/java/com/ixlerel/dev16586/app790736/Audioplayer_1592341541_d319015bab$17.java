package com.ixlerel.dev16586.app790736;

/**
 * Metadata callback for item: closes dialog 3, fills the info fields and opens dialog 2.
 */
final class Audioplayer_1592341541_d319015bab$17 implements MetadataCallback {
    final Audioplayer_1592341541_d319015bab outer;
    final AudioItem item;

    Audioplayer_1592341541_d319015bab$17(Audioplayer_1592341541_d319015bab outer, AudioItem item) {
        this.outer = outer; this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo metaData) {
        outer.removeDialog(3);
        Audioplayer_1592341541_d319015bab.access$4500(outer);
        outer.infoTitle = item.title;
        if (metaData != null) {
            outer.infoArtist = metaData.artist;
            outer.infoAlbum = metaData.album;
            outer.infoYear = metaData.year;
        } else {
            // With no metadata these fields are blanked so values from an earlier track are not
            // shown.
            outer.infoArtist = ""; outer.infoAlbum = ""; outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1592341541_d319015bab.access$4300(outer);
        // Set before showDialog(2), but after access$4300.
        outer.trackInfoLoaded = true;
        Audioplayer_1592341541_d319015bab.access$4700(outer);
        outer.showDialog(2);
    }
}
