/*
 * Static helpers that read the current orientation and the screen width from a context's
 * resources.
 */
package com.ixlerel.dev16586.app790736;

import android.content.Context;
import android.content.res.Configuration;

final class DisplayUtils {

    private DisplayUtils() {
    }

    static boolean isLandscape(Context context) {
        // True only for landscape; portrait and any undefined orientation give false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * In pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
