/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.ixlerel.dev16586.app790736;

import android.widget.Toast;

final class Audioplayer_1592341541_d319015bab_TrackInfoFailure implements Runnable {
    final Audioplayer_1592341547_3a0336e4ca outer;

    Audioplayer_1592341541_d319015bab_TrackInfoFailure(Audioplayer_1592341547_3a0336e4ca outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
