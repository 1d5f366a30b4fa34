package com.cyreren.mehrab;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.cyreren.mehrab.CacheItem.CacheStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME
 * that is not the service's current one: in its registered map if there is one, else in the file
 * itself, made when absent. It answers SAVED or ERROR with all the request's extras, so AUTOPLAY
 * and AUTOPLAY_INTENT come back too.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AudioCacheSaver.showForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null || !"com.cyreren.mehrab.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra("com.cyreren.mehrab.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cyreren.mehrab.extra.KEY");
        String path = intent.getStringExtra("com.cyreren.mehrab.extra.PATH");
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0 &&
                path != null && path.length() > 0)
        {
            try
            {
                File file = getFileStreamPath(fileName);
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null)
                {
                    try
                    {
                        map = AudioCacheMap.read(file);
                    }
                    catch (FileNotFoundException e)
                    {
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                map.setFilePath(key, path);
                map.setPinned(key, true);
                map.setStatus(key, CacheStatus.DOWNLOADED);
                map.write(file);
                result = "SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.cyreren.mehrab.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
