package com.cyreren.mehrab;

import android.app.IntentService;
import android.content.Intent;

/** Placeholder until its part lands. */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() { super("AudioCacheSaver"); }
    @Override
    protected void onHandleIntent(Intent intent) { }
}
