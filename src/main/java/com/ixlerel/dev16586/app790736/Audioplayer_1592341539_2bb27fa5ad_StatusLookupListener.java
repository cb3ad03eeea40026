package com.ixlerel.dev16586.app790736;

/**
 * Passes lookup results for one item back to the player.
 */
final class Audioplayer_1592341539_2bb27fa5ad_StatusLookupListener implements MediaLoader.LookupListener {

    final Audioplayer_1592341547_3a0336e4ca player;
    final AudioItem item;

    Audioplayer_1592341539_2bb27fa5ad_StatusLookupListener(final Audioplayer_1592341547_3a0336e4ca player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(LookupResult lookupResult) {
        this.player.loadTrackInfo(this.item, lookupResult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only a bad status page or response stores the URL on the player; other codes are ignored.
        if (code == MediaLoader.ERROR_BAD_STATUS || code == MediaLoader.ERROR_BAD_RESPONSE) {
            this.player.lastBadHtml = url;
        }
    }
}
