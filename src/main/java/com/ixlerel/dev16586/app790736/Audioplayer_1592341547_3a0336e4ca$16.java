package com.ixlerel.dev16586.app790736;

/**
 * Forwards a lookup result to the player and keeps the HTML from certain responses.
 */
final class Audioplayer_1592341547_3a0336e4ca$16 implements TrackLookup.LookupListener {
    final Audioplayer_1592341547_3a0336e4ca audioplayer;
    final AudioItem item;

    Audioplayer_1592341547_3a0336e4ca$16(final Audioplayer_1592341547_3a0336e4ca audioplayer,
            final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onResult(final LookupResult result) {
        audioplayer.loadTrackInfo(item, result);
    }

    @Override
    public final void onResponse(final String html, final int result) {
        // Only codes -3 and -1 store the HTML; any other code leaves lastBadHtml unchanged.
        if (result == -3 || result == -1) {
            audioplayer.lastBadHtml = html;
        }
    }
}
