package com.cyreren.mehrab;

import android.app.IntentService;
import android.content.Intent;

/** Placeholder until its part lands. */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() { super("AudioCacheLoader"); }
    @Override
    protected void onHandleIntent(Intent intent) { }
}
