/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying track info could not be
 * obtained.
 */
package com.ixlerel.dev16586.app790736;

import android.widget.Toast;

final class Audioplayer_1592341544_8d50910b41_TrackInfoFailure implements Runnable {

    final Audioplayer_1592341547_3a0336e4ca owner;


    Audioplayer_1592341544_8d50910b41_TrackInfoFailure(Audioplayer_1592341547_3a0336e4ca owner) {
        this.owner = owner;
    }


    @Override
    public final void run() {
        owner.removeDialog(3);
        // The owner serves as the toast's Context.
        Toast.makeText(owner,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
