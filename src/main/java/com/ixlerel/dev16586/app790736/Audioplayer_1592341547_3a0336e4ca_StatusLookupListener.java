package com.ixlerel.dev16586.app790736;

/**
 * Forwards a lookup result to the player; on an error it keeps the URL from certain responses
 * and has the player report the error.
 */
final class Audioplayer_1592341547_3a0336e4ca_StatusLookupListener implements MediaLoader.LookupListener {
    final Audioplayer_1592341547_3a0336e4ca audioplayer;
    final AudioItem item;

    Audioplayer_1592341547_3a0336e4ca_StatusLookupListener(final Audioplayer_1592341547_3a0336e4ca audioplayer,
            final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onResult(final LookupResult result) {
        audioplayer.loadTrackInfo(item, result);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only a bad status page or response stores the URL; any other code leaves lastBadHtml
        // unchanged.
        if (code == MediaLoader.ERROR_BAD_STATUS || code == MediaLoader.ERROR_BAD_RESPONSE) {
            audioplayer.lastBadHtml = url;
        }
        audioplayer.onLookupError();
    }
}
