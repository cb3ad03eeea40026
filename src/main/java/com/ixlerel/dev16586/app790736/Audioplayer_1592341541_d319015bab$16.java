package com.ixlerel.dev16586.app790736;

/**
 * Lookup listener for one item; results are passed on through access$2900.
 */
final class Audioplayer_1592341541_d319015bab$16 implements TrackLookup.LookupListener {
    final Audioplayer_1592341541_d319015bab outer;
    final AudioItem item;

    Audioplayer_1592341541_d319015bab$16(Audioplayer_1592341541_d319015bab outer, AudioItem item) {
        this.outer = outer; this.item = item;
    }

    @Override
    public final void onResult(LookupResult result) {
        Audioplayer_1592341541_d319015bab.access$2900(outer, item, result);
    }

    @Override
    public final void onError(String message, int type) {
        // Only error types -3 and -1 store the message in trackInfoError; other types are ignored.
        if (type == -3) {
            outer.trackInfoError = message;
        } else if (type == -1) {
            outer.trackInfoError = message;
        }
    }
}
