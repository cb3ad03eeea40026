package com.ixlerel.dev16586.app790736;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * How the user wants podcast episodes played; stored in the default preferences.
 */
final class PodcastPreferences {

    private static final String KEY_AUDIO_SOURCE_TYPE = "audio_source_type";

    private PodcastPreferences() {
    }

    /**
     * STREAM unless the user chose otherwise.
     */
    static AudioSourceType getAudioSourceType(Context context) {
        return AudioSourceType.fromName(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_AUDIO_SOURCE_TYPE, AudioSourceType.STREAM.name()));
    }
}
