package com.ixlerel.dev16586.app790736;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A plain stand-in for the ad service, which is not part of this program: it fills the ad slot with
 * a placeholder and serves no ads.
 */
final class AdBanner {

    private AdBanner() {
    }

    static void load(Activity activity, LinearLayout slot) {
        if (slot == null || slot.getChildCount() > 0) {
            return;
        }
        final TextView placeholder = new TextView(activity);
        placeholder.setText(R.string.ad_placeholder);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundResource(R.color.ad_background);
        final int height = Math.round(50 * activity.getResources().getDisplayMetrics().density);
        slot.addView(placeholder, LinearLayout.LayoutParams.MATCH_PARENT, height);
    }

    /**
     * The stand-in has no ads to resume.
     */
    static void resume() {
    }
}
