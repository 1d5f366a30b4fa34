package com.cyreren.mehrab;

import android.app.IntentService;
import android.content.Intent;

/** Placeholder until its part lands. */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() { super("SetRingtoneService"); }
    @Override
    protected void onHandleIntent(Intent intent) { }
}
