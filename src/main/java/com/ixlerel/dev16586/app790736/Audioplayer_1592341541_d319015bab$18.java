package com.ixlerel.dev16586.app790736;

/**
 * Fills the info from item alone, with artist, album and year empty, then opens dialog 2.
 */
final class Audioplayer_1592341541_d319015bab$18 implements Runnable {
    final Audioplayer_1592341541_d319015bab outer;
    final AudioItem item;

    Audioplayer_1592341541_d319015bab$18(Audioplayer_1592341541_d319015bab outer, AudioItem item) {
        this.outer = outer; this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1592341541_d319015bab.access$4500(outer);
        // Here access$4700 runs before the fields are filled, unlike the metadata callback.
        Audioplayer_1592341541_d319015bab.access$4700(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1592341541_d319015bab.access$4300(outer);
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
}
