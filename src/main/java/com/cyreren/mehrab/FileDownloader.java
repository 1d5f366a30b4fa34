package com.cyreren.mehrab;

import android.app.IntentService;
import android.content.Intent;

/** Placeholder until its part lands. */
public class FileDownloader extends IntentService {
    public FileDownloader() { super("FileDownloader"); }
    @Override
    protected void onHandleIntent(Intent intent) { }
}
