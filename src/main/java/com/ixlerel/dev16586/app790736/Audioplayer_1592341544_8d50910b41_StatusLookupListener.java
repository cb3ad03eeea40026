package com.ixlerel.dev16586.app790736;

/**
 * Lookup listener bound to one item; results go to the owner together with that item.
 */
final class Audioplayer_1592341544_8d50910b41_StatusLookupListener implements MediaLoader.LookupListener {

    final Audioplayer_1592341547_3a0336e4ca owner;
    final AudioItem item;


    Audioplayer_1592341544_8d50910b41_StatusLookupListener(
            Audioplayer_1592341547_3a0336e4ca owner,
            AudioItem item
    ) {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void onResult(LookupResult result) {
        owner.loadTrackInfo(item, result);
    }


    @Override
    public final void onError(String url, int errCode) {
        // only these error codes keep the reported URL
        if (errCode == MediaLoader.ERROR_BAD_STATUS || errCode == MediaLoader.ERROR_BAD_RESPONSE) {
            // Other error codes are ignored and leave lastBadHtml unchanged.
            owner.lastBadHtml = url;
        }
    }
}
