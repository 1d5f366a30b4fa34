package com.cyreren.mehrab;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on a worker thread, through
 * TO_PATH + ".part", which is renamed once complete. An existing TO_PATH is kept unless OVERWRITE
 * is set. It broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES, -1 when unknown) and
 * then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each with all the request's extras, so
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT come back. A response whose MIME type is in
 * UNACCEPTABLE_MIME_TYPES is refused with ERROR.
 * CANCEL acts in onStartCommand on the main thread, because a queued request would wait for the
 * running one: it flags the download of FROM_URI, which stops after the read in progress (a
 * stalled one at the read timeout). A CANCEL for a URI this service does not hold is answered
 * with CANCELLED at once.
 */
public class FileDownloader extends Service
{
    /**
     * Requests queued or running, by URI. Entries are added and the idle check is made on the
     * main thread only, so a request that arrives as the last one ends does not get stopped.
     */
    private final Map<String, AtomicBoolean> downloads = new ConcurrentHashMap<>();
    private ExecutorService executor;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    private final Runnable stopIfIdle = new Runnable() {
        @Override
        public void run() {
            if (downloads.isEmpty())
                stopSelf();
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        for (AtomicBoolean cancelled : downloads.values())
            cancelled.set(true);
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        final String uri = intent != null ? intent.getStringExtra("com.cyreren.mehrab.extra.FROM_URI") : null;
        if (uri != null && uri.length() > 0)
        {
            if ("com.cyreren.mehrab.FileDownloader.action.CANCEL".equals(intent.getAction()))
            {
                AtomicBoolean cancelled = downloads.get(uri);
                if (cancelled != null)
                    cancelled.set(true);
                else
                    broadcastManager.sendBroadcast(answer(intent, "CANCELLED"));
            }
            else if (!downloads.containsKey(uri))
            {
                final AtomicBoolean cancelled = new AtomicBoolean();
                downloads.put(uri, cancelled);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        download(intent, cancelled);
                        downloads.remove(uri);
                        handler.post(stopIfIdle);
                    }
                });
            }
        }
        stopIfIdle.run();
        return START_NOT_STICKY;
    }

    private Intent answer(Intent request, String result)
    {
        Intent intent = new Intent("com.cyreren.mehrab.FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void download(Intent request, AtomicBoolean cancelled)
    {
        String uri = request.getStringExtra("com.cyreren.mehrab.extra.FROM_URI");
        String path = request.getStringExtra("com.cyreren.mehrab.extra.TO_PATH");
        if (path == null || path.length() == 0)
        {
            broadcastManager.sendBroadcast(answer(request, "ERROR").putExtra(
                    "com.cyreren.mehrab.extra.ERROR_MESSAGE", getString(R.string.download_failed, "no path")));
            return;
        }
        File file = new File(path);
        File part = new File(path + ".part");
        boolean overwrite = request.getBooleanExtra("com.cyreren.mehrab.extra.OVERWRITE", false);
        String error = null;
        if (!cancelled.get() && (overwrite || !file.exists()))
        {
            broadcastManager.sendBroadcast(answer(request, "DOWNLOADING"));
            HttpURLConnection connection = null;
            try
            {
                connection = (HttpURLConnection) new URL(uri).openConnection();
                String accept = request.getStringExtra("com.cyreren.mehrab.extra.ACCEPT_HEADER");
                if (accept != null)
                    connection.setRequestProperty("Accept", accept);
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                int code = connection.getResponseCode();
                String type = connection.getContentType();
                String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
                ArrayList<String> refused = request.getStringArrayListExtra("com.cyreren.mehrab.extra.UNACCEPTABLE_MIME_TYPES");
                if (code != HttpURLConnection.HTTP_OK)
                    error = getString(R.string.download_failed, code + " " + connection.getResponseMessage());
                else if (refused != null && refused.contains(mimeType))
                    error = getString(R.string.download_refused_type, mimeType);
                else
                    copy(connection, part, request, cancelled);
            }
            catch (IOException e)
            {
                error = getString(R.string.download_failed, e.getMessage());
            }
            finally
            {
                if (connection != null)
                    connection.disconnect();
            }
            if (!cancelled.get() && error == null && !part.renameTo(file))
                error = getString(R.string.download_failed, path);
            part.delete();
        }
        if (cancelled.get())
            broadcastManager.sendBroadcast(answer(request, "CANCELLED"));
        else if (error != null)
            broadcastManager.sendBroadcast(answer(request, "ERROR").putExtra("com.cyreren.mehrab.extra.ERROR_MESSAGE", error));
        else
            broadcastManager.sendBroadcast(answer(request, "DOWNLOADED"));
    }

    /**
     * Reports progress every 1% of a known length, but not more often than every 64 KB.
     */
    private void copy(HttpURLConnection connection, File part, Intent request, AtomicBoolean cancelled) throws IOException
    {
        long total = connection.getContentLength();
        long step = Math.max(total / 100, 65536);
        long done = 0;
        long reported = 0;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
        {
            byte[] buffer = new byte[16384];
            for (int n; !cancelled.get() && (n = in.read(buffer)) >= 0; )
            {
                out.write(buffer, 0, n);
                done += n;
                if (done - reported >= step)
                {
                    reported = done;
                    broadcastManager.sendBroadcast(answer(request, "PROGRESS").
                            putExtra("com.cyreren.mehrab.extra.PROGRESS_BYTES", done).
                            putExtra("com.cyreren.mehrab.extra.TOTAL_BYTES", total));
                }
            }
        }
    }
}
