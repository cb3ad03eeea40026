/*
 * Broadcast receiver whose onReceive has an empty body, so each broadcast it gets is ignored.
 */
package com.ixlerel.dev16586.app790736;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    public AudioIntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
