/*
 * Runnable for a failed track-info lookup: it dismisses dialog 3 and shows a long toast saying the
 * track info could not be fetched, with no track-info dialog.
 */
package com.ixlerel.dev16586.app790736;

import android.widget.Toast;

final class Audioplayer_1592341547_3a0336e4ca_TrackInfoFailure implements Runnable {
    final Audioplayer_1592341547_3a0336e4ca audioplayer;

    Audioplayer_1592341547_3a0336e4ca_TrackInfoFailure(final Audioplayer_1592341547_3a0336e4ca audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
