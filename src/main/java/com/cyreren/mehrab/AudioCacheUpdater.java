package com.cyreren.mehrab;

import android.app.IntentService;
import android.content.Intent;

/** Placeholder until its part lands. */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() { super("AudioCacheUpdater"); }
    @Override
    protected void onHandleIntent(Intent intent) { }
}
