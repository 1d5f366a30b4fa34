package com.cyreren.mehrab;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's files directory, registers the map with
 * AudioCacheService.putCacheMap under that name and answers LOADED, FILE_NOT_FOUND or ERROR.
 * FILENAME and MERGE_AND_DELETE go back with the answer.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra("com.cyreren.mehrab.extra.FILENAME");
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0)
        {
            try
            {
                AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(getFileStreamPath(fileName)));
                result = "LOADED";
            }
            catch (FileNotFoundException e)
            {
                result = "FILE_NOT_FOUND";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.cyreren.mehrab.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.cyreren.mehrab.extra.FILENAME", fileName);
        reply.putExtra("com.cyreren.mehrab.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.cyreren.mehrab.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
