package com.cyreren.mehrab;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's files directory and answers SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The saver and the updater are started with startForegroundService, which from Android 8 on
     * wants startForeground soon after. The notification goes when the service stops.
     */
    static void showForeground(Service service)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            service.startForeground(R.id.audio_cache_save_notification,
                    new NotificationCompat.Builder(service, "audio_cache").
                            setSmallIcon(android.R.drawable.stat_notify_sync).
                            setContentTitle(service.getString(R.string.status_saving_cache)).
                            setCategory(NotificationCompat.CATEGORY_SERVICE).build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        showForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra("com.cyreren.mehrab.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (map != null)
        {
            try
            {
                map.write(getFileStreamPath(fileName));
                result = "SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.cyreren.mehrab.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.cyreren.mehrab.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
