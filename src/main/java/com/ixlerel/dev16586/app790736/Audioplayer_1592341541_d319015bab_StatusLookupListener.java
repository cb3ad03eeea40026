package com.ixlerel.dev16586.app790736;

/**
 * Lookup listener for one item; results are passed on to loadTrackInfo.
 */
final class Audioplayer_1592341541_d319015bab_StatusLookupListener implements MediaLoader.LookupListener {
    final Audioplayer_1592341547_3a0336e4ca outer;
    final AudioItem item;

    Audioplayer_1592341541_d319015bab_StatusLookupListener(Audioplayer_1592341547_3a0336e4ca outer, AudioItem item) {
        this.outer = outer; this.item = item;
    }

    @Override
    public final void onResult(LookupResult result) {
        outer.loadTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int type) {
        // Only a bad status page or response stores the URL in lastBadHtml; other types are ignored.
        if (type == MediaLoader.ERROR_BAD_STATUS) {
            outer.lastBadHtml = url;
        } else if (type == MediaLoader.ERROR_BAD_RESPONSE) {
            outer.lastBadHtml = url;
        }
    }
}
