package com.cyreren.mehrab;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The stream mode stored under "stream_mode" in the default preferences, STREAM when unset.
     */
    static StreamMode getStreamMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("stream_mode", StreamMode.STREAM.name());
        return StreamMode.valueOf(name);
    }
}
