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
    public final void onError(final String html, final int result) {
        // Only codes -3 and -1 store the HTML; any other code leaves lastBadHtml unchanged.
        if (result == -3 || result == -1) {
            audioplayer.lastBadHtml = html;
        }
        audioplayer.onLookupError();
    }
}
