/*
 * Closes dialog 3 and shows a long toast saying the track info could not be got, using the player
 * as the toast's context; the player's track info fields are left unchanged.
 */
package com.ixlerel.dev16586.app790736;

import android.widget.Toast;

final class Audioplayer_1592341539_2bb27fa5ad_TrackInfoFailure implements Runnable {

    final Audioplayer_1592341547_3a0336e4ca player;

    Audioplayer_1592341539_2bb27fa5ad_TrackInfoFailure(final Audioplayer_1592341547_3a0336e4ca player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
