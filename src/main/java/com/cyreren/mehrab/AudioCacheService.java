/*
 * Keeps one active in-memory audio cache map, tied to a cache file name, and drives separate
 * loader, saver, updater and downloader services through local broadcasts. Requests come in as
 * onStartCommand actions or through the AudioCacheApi methods of a bound client. Downloads run as
 * FileDownloader services, and their replies update the map's status, the pending-download set and
 * a foreground progress notification. Every status change stamps lastModifiedTime. When the active
 * download count drops to zero, or the service is destroyed, a save starts if the map changed
 * since the last completed save. Maps are handed between components through the static cacheMaps
 * registry, keyed by cache file name.
 */
package com.cyreren.mehrab;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.cyreren.mehrab.AudioCacheMap.CacheDeleteListener;
import com.cyreren.mehrab.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach these methods through the ServiceBinder returned by onBind. Started clients
 * use the intent actions handled in onStartCommand. Most API methods forward to cacheMap and
 * return an empty value once onDestroy has cleared it.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * URIs whose download, or whose hand-off to the updater, has not yet been reported finished.
     * The field is null instead of empty once the last entry goes, so every reader checks for null
     * first.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once per download call that gets past the pending check and lowered in
     * onDownloadFinished. At zero, foreground mode ends and a save may start, so each raise needs
     * exactly one matching finish.
     */
    private int activeDownloadCount;
    private NotificationManager notificationManager;
    /**
     * Built once and shared, so each progress update replaces the text and bar of the same
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set only in onCreate; every broadcast helper and the status listener use it, so none of them
     * may run earlier.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Static, so entries outlive any one service instance; a map registered here can still be
     * reached by name after onDestroy.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * The cache file the active map belongs to; empty until switchCacheFile sets it. download
     * stamps it into each request so replies can be matched to the file they were made for.
     */
    String currentFileName = "";
    private String pendingLoadName = "";
    /**
     * Copied from saveStartedTime, not taken from the clock, when a matching SAVED reply arrives.
     */
    private long lastSavedTime;
    /**
     * When the save in flight was started; a change after it is not known to be in that save.
     */
    private long saveStartedTime;
    /**
     * Stamped by every status change in the active map and by each load or merge; compared with
     * lastSavedTime in isModified.
     */
    private long lastModifiedTime;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, empty when none. Saver replies count only when their FILENAME
     * equals it.
     */
    private String currentSaveName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight, empty when none; loadCache will not start a second load for the
     * same name.
     */
    private String currentLoadName;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Extra listener told of each status change after the local broadcast, when it is not null.
     */
    private StatusListener statusListener;

    /**
     * Capacity given to every map this service creates.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * Attached to each map the service makes current, so the map's own deletions become DELETED
     * broadcasts on success or ERROR broadcasts carrying the failed path.
     */
    private CacheDeleteListener cacheDeleteListener = new CacheDeleteListener() {
        @Override
        public void onFileDeleted(final String file, final String path, boolean deleted) {
            if (deleted)
                broadcastDeleted(file, path);
            else
                broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Declared after cacheDeleteListener because field initializers run in declaration order;
     * placed earlier, the map would receive a null listener. Its status listener is attached only
     * in onCreate, once broadcastManager exists.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);

    /**
     * The count is raised on every call, although startForeground with the same id only replaces
     * the one notification. Each call must later be matched by onDownloadFinished.
     */
    private void startForegroundNotification(Notification notification)
    {
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Asks AudioCacheUpdater to record a finished download in a cache file other than the active
     * one. Its SAVED, CANCELLED or ERROR reply is handled by AudioCacheUpdaterReceiver. If any of
     * the three strings is null or empty, nothing starts and no reply will come.
     */
    private static void startUpdater(AudioCacheService service, final String targetFileName,
                                     final String uri, final String path, final Intent srcIntent)
    {
        if (targetFileName != null && !targetFileName.isEmpty() &&
                uri != null && !uri.isEmpty() &&
                path != null && !path.isEmpty())
        {
            Intent intent = new Intent("com.cyreren.mehrab.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, service.getApplicationContext(), AudioCacheUpdater.class);
            if (srcIntent != null)
                intent.putExtras(srcIntent.getExtras());
            intent.putExtra("com.cyreren.mehrab.extra.AUDIO_CACHE_FILENAME", targetFileName);
            intent.putExtra("com.cyreren.mehrab.extra.KEY", uri);
            intent.putExtra("com.cyreren.mehrab.extra.PATH", path);
            // On Android O and later, a service started this way must call startForeground soon
            // after it starts, or the platform stops it.
            ContextCompat.startForegroundService(service, intent);
        }
    }

    /**
     * A null map removes the name's entry; a null or empty name is ignored. The registry is a
     * ConcurrentHashMap, which accepts no null values, so removal is the only way to store "none".
     */
    public static void putCacheMap(String audioCacheFileName, AudioCacheMap map)
    {
        if (audioCacheFileName != null && audioCacheFileName.length() > 0)
        {
            // Created on the first store; until then getCacheMap returns null for every name.
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null)
            {
                if (map != null)
                    cacheMaps.put(audioCacheFileName, map);
                else
                    cacheMaps.remove(audioCacheFileName);
            }
        }
    }

    /**
     * Reads the flag written by markNotFound from the same preferences file that holds saved
     * positions. An empty name gives false. The name must not be null, because its length is read
     * before any check.
     */
    static boolean isNotFound(Context context, String filename)
    {
        boolean result = false;
        if (filename.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (preferences != null)
                result = preferences.getBoolean("notfound_" + filename, false);
        }
        return result;
    }

    /**
     * Starts AudioCacheSaver for the named file unless a save with that same name is already in
     * flight. A different name replaces currentSaveName, so replies for the earlier save no longer
     * match and are ignored.
     */
    private void startSaver(String fileNameToSave, AudioCacheMap map)
    {
        if (fileNameToSave != null && fileNameToSave.length() > 0)
        {
            if (map != null)
            {
                if (!fileNameToSave.equals(currentSaveName))
                {
                    // start a new service.
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // The intent carries only the file name, so the map is published in the
                    // registry under that name before the saver starts.
                    AudioCacheService.putCacheMap(fileNameToSave, map);
                    intent.putExtra("com.cyreren.mehrab.extra.FILENAME", fileNameToSave);
                    currentSaveName = fileNameToSave;
                    // Stamped before the saver starts. A status change after this moment gets a
                    // later time, so isModified stays true once SAVED sets lastSavedTime to this
                    // value.
                    saveStartedTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything is registered, or when the name has
     * no entry.
     */
    public static AudioCacheMap getCacheMap(String audioCacheFileName)
    {
        return audioCacheFileName != null && audioCacheFileName.length() > 0 && cacheMaps != null ?
                cacheMaps.get(audioCacheFileName) : null;
    }

    /**
     * Stores true under "notfound_" plus the name; apply writes it to disk in the background. A
     * null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles a LOADED reply for a file loaded only to be merged. The loaded map takes the current
     * map's items, becomes current under currentFileName, and the source file is deleted, flagged
     * not found and dropped from the registry. Example: with current "main" and loaded "old", the
     * "old" map gains the items of "main", is registered as "main", and notfound_old is set. It
     * returns false when the name is empty, equals currentFileName, or has no registered map.
     */
    static boolean mergeAndDelete(AudioCacheService service, String fileName)
    {
        boolean result = false;
        if (fileName != null && fileName.length() > 0 && !fileName.equals(service.currentFileName))
        {
            AudioCacheMap map = getCacheMap(fileName);
            if (map != null)
            {
                if (map != null)
                {
                    // The loaded map gets this service's listeners, so its later changes broadcast
                    // like those of any active map.
                    map.deleteListener = service.cacheDeleteListener;
                    map.statusListener = service.cacheStatusListener;
                    // Merging is skipped when the loaded map is already the active object, so no
                    // map is merged into itself.
                    if (map != service.cacheMap && service.cacheMap != null)
                    {
                        map.mergeFrom(service.cacheMap);
                    }
                    service.cacheMap = map;
                    // Registering under the current name makes later saves and getCacheMap calls
                    // for that name see the merged map.
                    putCacheMap(service.currentFileName, service.cacheMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete runs as a FileDeleteTask whose callback ignores the result.
                File infoFile = service.getFileStreamPath(fileName);
                final String infoFilePath = infoFile.getAbsolutePath();
                if (infoFile.exists())
                {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean result) {

                        }
                    });
                    task.execute(infoFilePath);
                }
                markNotFound(service, fileName);
                // The name is dropped from the registry last, after its map has been taken over
                // and its file queued for deletion.
                if (fileName != null && fileName.length() > 0 && cacheMaps != null)
                    cacheMaps.remove(fileName);
                result = true;
            }
        }
        return result;
    }

    /**
     * Saves the active map under currentFileName only when lastModifiedTime is later than
     * lastSavedTime. startSaver ignores an empty name, so nothing happens before a cache file is
     * chosen.
     */
    private void saveIfModified()
    {
        if (isModified())
        {
            System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Sent in place of any downloader broadcast when download finds the file already present; no
     * download service starts.
     */
    private void broadcastAlreadyInCache(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.cyreren.mehrab.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyreren.mehrab.extra.FROM_URI", uri);
        intent.putExtra("com.cyreren.mehrab.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a change stamped at 1000 ms and a save started at 1200 ms give false. Another
     * change at 1300 ms gives true again, even while that save is still in flight.
     */
    private boolean isModified()
    {
        return lastModifiedTime > lastSavedTime;
    }

    /**
     * Every status change in a map carrying this listener marks the service modified and is
     * rebroadcast as STATUS_CHANGE with the enum's name, so newStatus must not be null.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheStatus newStatus) {
            lastModifiedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.cyreren.mehrab.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cyreren.mehrab.extra.STATUS", newStatus.name());
            intent.putExtra("com.cyreren.mehrab.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null)
                statusListener.onStatusChanged(uri, newStatus);
        }
    };

    /**
     * Writes the active map under the given name, which need not be currentFileName.
     */
    final void saveCache(String audiocacheFileName)
    {
        startSaver(audiocacheFileName, cacheMap);
    }

    /**
     * Each downloader reply counts when it names the current cache file or when its URI is already
     * in the active map. Otherwise only the pending bookkeeping, or an updater hand-off, is done.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String targetFileName = intent.getStringExtra("com.cyreren.mehrab.extra.AUDIO_CACHE_FILENAME");
            // Compares the cache file stamped into the request by download with the file active
            // now. A file switch since then, or a missing extra, makes this false.
            boolean isCurrentFile = targetFileName != null && targetFileName.equals(currentFileName);
            if ("com.cyreren.mehrab.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("com.cyreren.mehrab.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentFile || cacheMap.containsItem(uri)))
                {
                    String path = intent.getStringExtra("com.cyreren.mehrab.extra.TO_PATH");
                    cacheMap.setStatus(uri, CacheStatus.DOWNLOADING);
                    // Adding to a set, so a URI already added by download stays a single entry.
                    addPendingDownload(uri);
                    broadcastDownloading(uri, path);
                }
            }
            if ("com.cyreren.mehrab.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uri = intent.getStringExtra("com.cyreren.mehrab.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (isCurrentFile || cacheMap.containsItem(uri))
                    {
                        String path = intent.getStringExtra("com.cyreren.mehrab.extra.TO_PATH");
                        // A finished download is pinned and marked DOWNLOADED. The status change
                        // stamps lastModifiedTime, so the next saveIfModified saves it.
                        cacheMap.setPinned(uri, true);
                        cacheMap.setStatus(uri, CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.cyreren.mehrab.extra.AUTOPLAY", false))
                        {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.cyreren.mehrab.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                            {
                                // A cancelled PendingIntent is skipped; the rest of the handling
                                // continues.
                                try { pendingIntent.send(); } catch (PendingIntent.CanceledException ex) {}
                            }
                        }
                        // Read before removePendingDownload clears the entry. Example: a URI added
                        // by download and reported for the current file gives true both ways, and
                        // finishes once.
                        boolean wasPending = isPendingDownload(uri);
                        boolean finished = isCurrentFile || wasPending;
                        removePendingDownload(AudioCacheService.this, uri);
                        broadcastDownloaded(uri, path);
                        if (finished)
                        {
                            onDownloadFinished(AudioCacheService.this);
                        }
                    }
                    // A reply for another cache file also goes to the updater, even when the URI
                    // is in the active map. When the URI is not in the active map, its pending
                    // entry stays until the updater's reply clears it and finishes the download.
                    if (!isCurrentFile)
                    {
                        String path = intent.getStringExtra("com.cyreren.mehrab.extra.TO_PATH");
                        // update the other cache file...
                        startUpdater(AudioCacheService.this, targetFileName, uri, path, intent);
                    }
                }
            }
            if ("com.cyreren.mehrab.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uri = intent.getStringExtra("com.cyreren.mehrab.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentFile || cacheMap.containsItem(uri)))
                {
                    long progressBytes = intent.getLongExtra("com.cyreren.mehrab.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.cyreren.mehrab.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra("com.cyreren.mehrab.extra.TO_PATH");
                    // Only the last path segment is shown, for example "c.mp3" for "/x/y/c.mp3".
                    final String filename = path != null ? fileNameOf(path) : "";
                    // Both byte counts are cast to int for setProgress. The notification uses the
                    // same id as the foreground one, so it updates it in place.
                    Notification notification = getNotificationBuilder().setContentText(filename).
                            setProgress((int)totalBytes, (int)progressBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.cyreren.mehrab.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.cyreren.mehrab.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentFile || cacheMap.containsItem(uri)))
                {
                    // A cancelled item keeps its entry with status CANCELLED; only the pending set
                    // and the download count are unwound.
                    cacheMap.setStatus(uri, CacheStatus.CANCELLED);
                    boolean wasPending = isPendingDownload(uri);
                    if (isCurrentFile || wasPending)
                    {
                        removePendingDownload(AudioCacheService.this, uri);
                        onDownloadFinished(AudioCacheService.this);
                    }
                }
                else if (isPendingDownload(uri))
                {
                    // begun for a cache file the service has since switched away from
                    removePendingDownload(AudioCacheService.this, uri);
                    onDownloadFinished(AudioCacheService.this);
                }
            }
            if ("com.cyreren.mehrab.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.cyreren.mehrab.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentFile || cacheMap.containsItem(uri)))
                {
                    // The item's status is set to ERROR before listeners hear of the failure.
                    cacheMap.setStatus(uri, CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.cyreren.mehrab.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.cyreren.mehrab.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The downloader's message travels in the ERROR_MESSAGE extra. With no
                        // message, broadcastError sends an empty FILE extra instead.
                        errorIntent.putExtra("com.cyreren.mehrab.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.cyreren.mehrab.extra.FILE", uri);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();
                    boolean wasPending = isPendingDownload(uri);
                    if (isCurrentFile || wasPending)
                    {
                        removePendingDownload(AudioCacheService.this, uri);
                        onDownloadFinished(AudioCacheService.this);
                    }
                }
                else if (isPendingDownload(uri))
                {
                    // begun for a cache file the service has since switched away from
                    removePendingDownload(AudioCacheService.this, uri);
                    onDownloadFinished(AudioCacheService.this);
                }
            }
        }
    }

    /**
     * Updater replies carry the URI in KEY, not a cache file name. Only URIs still pending lower
     * the download count, so a reply for a URI already finished by FileDownloaderReceiver does not
     * finish it twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyreren.mehrab.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String uri = intent.getStringExtra("com.cyreren.mehrab.extra.KEY");
                if (uri != null && uri.length() > 0)
                {
                    final String path = intent.getStringExtra("com.cyreren.mehrab.extra.PATH");
                    if (intent.getBooleanExtra("com.cyreren.mehrab.extra.AUTOPLAY", false))
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.cyreren.mehrab.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                        {
                            try { pendingIntent.send(); } catch (PendingIntent.CanceledException ex) {}
                        }
                    }
                    // A SAVED reply always broadcasts DOWNLOADED; only a URI still pending also
                    // leaves the pending set and finishes.
                    if (isPendingDownload(uri))
                    {
                        removePendingDownload(AudioCacheService.this, uri);
                        broadcastDownloaded(uri, path);
                        onDownloadFinished(AudioCacheService.this);
                    }
                    else
                    {
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            else if ("com.cyreren.mehrab.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.cyreren.mehrab.extra.KEY");
                if (uri != null && uri.length() > 0)
                {
                    if (isPendingDownload(uri))
                    {
                        removePendingDownload(AudioCacheService.this, uri);
                        onDownloadFinished(AudioCacheService.this);
                    }
                }
            }
            else if ("com.cyreren.mehrab.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.cyreren.mehrab.extra.KEY");
                if (uri != null && uri.length() > 0)
                {
                    if (isPendingDownload(uri))
                    {
                        removePendingDownload(AudioCacheService.this, uri);
                        onDownloadFinished(AudioCacheService.this);
                    }
                }
            }
        }
    }

    /**
     * Replies count only when FILENAME equals the save in flight; replies for a replaced save are
     * dropped. Every counted reply clears currentSaveName, then starts pendingLoadName when it is
     * set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyreren.mehrab.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String targetFileName = intent.getStringExtra("com.cyreren.mehrab.extra.FILENAME");
                if (targetFileName != null && targetFileName.equals(currentSaveName))
                {
                    // Example: a save starts at 1200, a change comes at 1300 and SAVED at 1500.
                    // lastSavedTime becomes 1200, less than 1300, so the change is still saved
                    // next time.
                    lastSavedTime = saveStartedTime;
                    broadcastSaved(targetFileName);
                    currentSaveName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0)
                    {
                        // After a save completes, start any pending load operation.
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            else if ("com.cyreren.mehrab.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String targetFileName = intent.getStringExtra("com.cyreren.mehrab.extra.FILENAME");
                if (targetFileName != null && targetFileName.equals(currentSaveName))
                {
                    // CANCELLED and ERROR leave lastSavedTime as it was, so the changes stay
                    // marked modified and the next saveIfModified tries again.
                    broadcastCancelled(targetFileName);
                    currentSaveName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0)
                    {
                        // Start any pending load operation.
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            else if ("com.cyreren.mehrab.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String targetFileName = intent.getStringExtra("com.cyreren.mehrab.extra.FILENAME");
                if (targetFileName != null && targetFileName.equals(currentSaveName))
                {
                    broadcastError();
                    currentSaveName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0)
                    {
                        // Start any pending load operation.
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    private void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.cyreren.mehrab.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyreren.mehrab.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * With no registered map for the name, a fresh empty map becomes current and a load starts;
     * the old map's items are not carried over. With a registered map, it becomes current, and
     * merge folds the old map into it first. currentFileName changes last, in both cases.
     */
    final void switchCacheFile(String targetFileName, boolean merge)
    {
        AudioCacheMap newMap = getCacheMap(targetFileName);
        if (newMap == null)
        {
            // The placeholder is registered under the name, so the LOADED reply's switchCacheFile
            // finds a map. If the registry then holds a different, loaded map, the placeholder's
            // items are merged into it.
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
            cacheMap.statusListener = cacheStatusListener;
            AudioCacheService.putCacheMap(targetFileName, cacheMap);
            loadCache(targetFileName);
        }
        else
        {
            newMap.deleteListener = cacheDeleteListener;
            newMap.statusListener = cacheStatusListener;
            if (merge)
            {
                if (cacheMap != null && newMap != cacheMap) {
                    newMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = newMap;
        }
        currentFileName = targetFileName;
    }

    /**
     * Loader replies are matched by FILENAME. MERGE_AND_DELETE replies are for folding another
     * file into the active map, so they never make that file current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyreren.mehrab.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String targetFileName = intent.getStringExtra("com.cyreren.mehrab.extra.FILENAME");
                if (targetFileName != null && targetFileName.length() > 0)
                {
                   if (intent.getBooleanExtra("com.cyreren.mehrab.extra.MERGE_AND_DELETE", false))
                   {
                       if (mergeAndDelete(AudioCacheService.this, targetFileName))
                       {
                           // Marked modified so that the merged result is written at the next
                           // saveIfModified.
                           lastModifiedTime = System.currentTimeMillis();
                           broadcastLoaded(targetFileName);
                       }
                   }
                   else if (targetFileName.equals(currentFileName))
                   {
                       // Merge is true, so items the placeholder gained while the load ran, such
                       // as download statuses, are kept in the loaded map.
                       switchCacheFile(targetFileName, true);
                       if (targetFileName.equals(pendingLoadName))
                       {
                           pendingLoadName = "";
                       }

                       // Marked modified so that the merged map is written back at the next
                       // saveIfModified.
                       lastModifiedTime = System.currentTimeMillis();
                       broadcastLoaded(targetFileName);
                       currentLoadName = "";
                   }
                   else if (targetFileName.equals(currentLoadName))
                   {
                       // registered under its name by the loader, for a later switchCacheFile
                       currentLoadName = "";
                   }
                }
            }
            else if ("com.cyreren.mehrab.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String targetFileName = intent.getStringExtra("com.cyreren.mehrab.extra.FILENAME");
                if (targetFileName != null && targetFileName.equals(currentLoadName))
                {
                    broadcastCancelled(targetFileName);
                    currentLoadName = "";
                }
            }
            else if ("com.cyreren.mehrab.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                    String targetFileName = intent.getStringExtra("com.cyreren.mehrab.extra.FILENAME");
                // For a merge load, a missing file is only flagged through markNotFound, so
                // isNotFound reports it later; no error is broadcast.
                if (intent.getBooleanExtra("com.cyreren.mehrab.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, targetFileName);
                }
                else if (targetFileName != null && targetFileName.equals(currentLoadName))
                {
                    broadcastError();
                    currentLoadName = "";
                }
            }
            else if ("com.cyreren.mehrab.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String targetFileName = intent.getStringExtra("com.cyreren.mehrab.extra.FILENAME");
                // Errors of merge loads are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.cyreren.mehrab.extra.MERGE_AND_DELETE", false))
                {
                    if (targetFileName != null && targetFileName.equals(currentLoadName))
                    {
                        broadcastError();
                        currentLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader with startService, not as a foreground service, unless the same name
     * is already loading. A null or empty name does nothing.
     */
    final void loadCache(String audiocacheFileName)
    {
        if (audiocacheFileName != null && audiocacheFileName.length() > 0) {
            if (!audiocacheFileName.equals(currentLoadName)) {
                // start a new service.
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.cyreren.mehrab.extra.FILENAME", audiocacheFileName);
                currentLoadName = audiocacheFileName;
                startService(intent);
                // Starting the load that was queued in pendingLoadName clears it, so the saver
                // receiver will not start it again.
                if (audiocacheFileName != null && audiocacheFileName.equals(pendingLoadName))
                {
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Tells listeners the named file's map is now current or merged.
     */
    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.cyreren.mehrab.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyreren.mehrab.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.cyreren.mehrab.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyreren.mehrab.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first because the status listener attached below and every receiver use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Channel id "audio_cache" is the one getNotificationBuilder uses. On Android O and
            // later it must exist before the download notification is posted.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer normally supplies the map. A new one is made when it is null or
        // the shared empty map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
        }
        // Attached only now, because the listener sends through broadcastManager, which was null
        // during field initialization.
        cacheMap.statusListener = cacheStatusListener;

        // Each receiver is registered once, guarded by its field, and unregistered and nulled in
        // onDestroy. Every filter also accepts CATEGORY_DEFAULT, which every broadcast this
        // service sends carries.
        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.cyreren.mehrab.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.cyreren.mehrab.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.cyreren.mehrab.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.cyreren.mehrab.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.cyreren.mehrab.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null)
        {
            IntentFilter saverIntentFilter = new IntentFilter("com.cyreren.mehrab.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.cyreren.mehrab.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.cyreren.mehrab.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // A new instance starts with no save in flight, so the first saveIfModified is not
                // mistaken for a duplicate.
                currentSaveName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter loaderIntentFilter = new IntentFilter("com.cyreren.mehrab.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.cyreren.mehrab.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.cyreren.mehrab.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.cyreren.mehrab.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                currentLoadName = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter updaterIntentFilter = new IntentFilter("com.cyreren.mehrab.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.cyreren.mehrab.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.cyreren.mehrab.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
        }
    }

    /**
     * Returns the text after the last '/', or after the last '\\' only when there is no '/'.
     * Examples: "/a/b.mp3" gives "b.mp3", "C:\\d\\e.mp3" gives "e.mp3", "a/b\\c" gives "b\\c", a
     * bare name comes back unchanged, and null gives "".
     */
    static String fileNameOf(final String path)
    {
        String result = path;
        if (result == null)
            result = "";
        else
        {
            int ix = result.lastIndexOf('/');
            if (ix < 0)
                ix = result.lastIndexOf('\\');
            if (ix >= 0)
                result = result.substring(ix + 1);
        }
        return result;
    }

    /**
     * Created lazily; a duplicate add keeps one entry.
     */
    private void addPendingDownload(String uri)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * Static with an explicit service. It drops the set once empty, so isPendingDownload needs no
     * size check.
     */
    static void removePendingDownload(AudioCacheService service, String uri)
    {
        if (service.pendingDownloads != null)
        {
            service.pendingDownloads.remove(uri);
            if (service.pendingDownloads.isEmpty())
                service.pendingDownloads = null;
        }
    }

    final boolean isPendingDownload(String uri)
    {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Clamping at zero absorbs an extra finish. Example: with the count at 0, a stray reply lowers
     * it to -1, it is reset to 0, and the save and stopForeground run again. Only at zero is a
     * save started and the notification removed by stopForeground(true).
     */
    static void onDownloadFinished(AudioCacheService service)
    {
        --service.activeDownloadCount;
        if (service.activeDownloadCount <= 0)
        {
            service.activeDownloadCount = 0;
            service.saveIfModified();
            service.stopForeground(true);
        }
    }

    /**
     * Built once on the channel created in onCreate; setOnlyAlertOnce keeps later progress updates
     * from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").
                    setContentTitle(getString(R.string.status_downloading)).
                    setCategory(NotificationCompat.CATEGORY_SERVICE).
                    setSmallIcon(android.R.drawable.stat_sys_download).
                    setTicker("").setOnlyAlertOnce(true).
                    setOngoing(true).
                    setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * DOWNLOADING, DOWNLOADED and DELETED broadcasts all carry the item's URI in FROM_URI and its
     * local file in TO_PATH.
     */
    final void broadcastDownloading(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.cyreren.mehrab.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyreren.mehrab.extra.FROM_URI", uri);
        intent.putExtra("com.cyreren.mehrab.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastDownloaded(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.cyreren.mehrab.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyreren.mehrab.extra.FROM_URI", uri);
        intent.putExtra("com.cyreren.mehrab.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.cyreren.mehrab.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyreren.mehrab.extra.FROM_URI", uri);
        intent.putExtra("com.cyreren.mehrab.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Listeners cannot tell from this broadcast which item or file failed. It is used for saver
     * and loader failures and for download errors without a message.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.cyreren.mehrab.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyreren.mehrab.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastError, but it names the item and carries a readable message.
     */
    final void broadcastErrorMessage(String uri, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.cyreren.mehrab.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyreren.mehrab.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.cyreren.mehrab.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers go first, so no late reply reaches a destroyed instance. The final save runs as a
     * separate service, which gets the map from the registry and can finish after this one stops.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            currentSaveName = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            currentLoadName = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfModified();
        // The map stays reachable through the static registry, so its listeners are cleared to
        // stop it calling into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made for each bind, wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start must carry an action; START and SET_ITEM only start the service.
        String action = intent.getAction();
        if (action.equals("com.cyreren.mehrab.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.cyreren.mehrab.AudioCache.action.SAVE_CACHE"))
        {
            String targetFileName = intent.getStringExtra("com.cyreren.mehrab.extra.FILENAME");
            // A missing or empty FILENAME falls back to the active file; if that is empty too,
            // startSaver ignores the request.
            if ((targetFileName == null || targetFileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                targetFileName = currentFileName;
            }
            // With ONLY_IF_CHANGED, a save starts only when isModified is true; without it, it
            // always starts.
            boolean onlyIfChanged = intent.getBooleanExtra("com.cyreren.mehrab.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isModified())
                saveCache(targetFileName);
        }
        else if (action.equals("com.cyreren.mehrab.AudioCache.action.LOAD_CACHE"))
        {
            String targetFileName = intent.getStringExtra("com.cyreren.mehrab.extra.FILENAME");
            if ((targetFileName == null || targetFileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                targetFileName = currentFileName;
            }
            loadCache(targetFileName);
        }
        else if (action.equals("com.cyreren.mehrab.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.cyreren.mehrab.AudioCache.action.DOWNLOAD"))
        {
            String key = intent.getStringExtra("com.cyreren.mehrab.extra.FROM_URI");
            download(key, intent.getBooleanExtra("com.cyreren.mehrab.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.cyreren.mehrab.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.cyreren.mehrab.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.cyreren.mehrab.AudioCache.action.DELETE"))
        {
            String key = intent.getStringExtra("com.cyreren.mehrab.extra.FROM_URI");
            deleteCachedFile(key);
        }
        // The service is not restarted after being killed; requests lost that way are not
        // redelivered.
        return START_NOT_STICKY;
    }

    /**
     * A URI already pending returns true at once and leaves the count alone. Otherwise foreground
     * mode starts before any check, and every exit except a started download calls
     * onDownloadFinished to undo it. For a started download, the downloader's reply undoes it.
     */
    public final boolean download(final String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
    {
        if (isPendingDownload(key))
            return true;
        Notification notification = getNotificationBuilder().setContentText("").build();
        startForegroundNotification(notification);

        if (cacheMap != null && key != null && key.length() > 0)
        {
            // Without overwrite, an item the map marks ready whose file still exists is reported
            // ALREADY_IN_CACHE, and no download starts.
            if (!overwrite && cacheMap.isReady(key))
            {
                String cachedPath = cacheMap.getFilePath(key);
                if (new File(cachedPath).exists())
                {
                    cacheMap.setStatus(key, CacheStatus.READY);
                    broadcastAlreadyInCache(key, cachedPath);
                    onDownloadFinished(this);
                    return true;
                }
            }
            // Initiate a download for the specified file.
            if (NetworkChecker.isAvailable())
            {
                cacheMap.setStatus(key, CacheStatus.QUEUED);
                // The directory is created before the file path is made, and the mkdirs result is
                // not checked.
                new File(cacheMap.getDirectory()).mkdirs();
                String path = cacheMap.createFilePath(key);
                cacheMap.setFilePath(key, path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.cyreren.mehrab.extra.FROM_URI", key);
                downloadIntent.putExtra("com.cyreren.mehrab.extra.TO_PATH", cacheMap.getFilePath(key));
                downloadIntent.putExtra("com.cyreren.mehrab.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.cyreren.mehrab.extra.AUTOPLAY", autoPlay);
                // Lets FileDownloaderReceiver tell later whether the reply still belongs to the
                // active cache file.
                downloadIntent.putExtra("com.cyreren.mehrab.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.cyreren.mehrab.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null)
                    downloadIntent.putExtra("com.cyreren.mehrab.extra.AUTOPLAY_INTENT", autoPlayIntent);
                // The downloader always receives false here; the overwrite argument only skips the
                // already-cached check above.
                downloadIntent.putExtra("com.cyreren.mehrab.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.cyreren.mehrab.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                // Added after the service starts. The DOWNLOADING reply adds the same URI again,
                // which leaves one entry.
                addPendingDownload(key);
                return true;
            }
        }
        // false means no map, an empty key, or no network. The foreground work raised above is
        // closed again.
        onDownloadFinished(this);
        return false;
    }

    @Override
    public final boolean deleteCachedFile(final String key)
    {
        // Nothing happens and false is returned unless there is a map, the key is non-empty, the
        // network is reported available and the item is ready. True is returned even when the item
        // has no path.
        if (cacheMap != null && key != null && key.length() > 0 && NetworkChecker.isAvailable() && cacheMap.isReady(key))
        {
            final String path = cacheMap.getFilePath(key);
            if (path != null && path.length() > 0)
            {
                if (new File(path).exists())
                {
                    // The delete runs in the background; the map is unpinned and reset only in the
                    // callback, after the file is gone.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean result) {
                            if (result)
                            {
                                cacheMap.setPinned(key, false);
                                cacheMap.setStatus(key, CacheStatus.READY);
                                broadcastDeleted(key, path);
                            }
                            else
                            {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    // The file is already missing, so the map is unpinned and reset at once,
                    // without a DELETED broadcast.
                    cacheMap.setPinned(key, false);
                    cacheMap.setStatus(key, CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final String getCurrentPath() {
        if (cacheMap != null)
            return cacheMap.getDirectory();
        return "";
    }

    @Override
    public final CacheItem getItem(String uri) {
        if (cacheMap != null)
            return cacheMap.getItem(uri);
        // After onDestroy, the shared empty item is returned instead of null.
        return CacheItem.empty();
    }

    @Override
    public final boolean isCached(String uri) {
        if (cacheMap != null)
            return cacheMap.containsItem(uri);
        return false;
    }

    @Override
    public final boolean isReady(String uri) {
        if (cacheMap != null)
            return cacheMap.isReady(uri);
        return false;
    }

    @Override
    public final boolean downloadIfMissing(final String uri)
    {
        // Neither overwrite nor autoplay is used, so an item already cached and present returns
        // true without downloading.
        return download(uri, false, false, null);
    }

    @Override
    public final void setItemSizeAndStatus(String uri, int size, CacheStatus status)
    {
        if (cacheMap != null)
            cacheMap.setItemSizeAndStatus(uri, size, status);
    }

    @Override
    public final void setPinned(String uri, boolean value)
    {
        if (cacheMap != null)
            cacheMap.setPinned(uri, value);
    }

    @Override
    public final String getFilePath(String uri)
    {
        if (cacheMap != null)
            return cacheMap.getFilePath(uri);
        return "";
    }

    @Override
    public final String getFileNameFor(String uri)
    {
        if (cacheMap != null)
            return cacheMap.getFileNameFor(uri);
        return "";
    }

    @Override
    public final void setProgress(String uri, int progressPercentage)
    {
        if (cacheMap != null)
            cacheMap.setProgress(uri, progressPercentage);
    }

    /**
     * Keeps the resume position of the item under key, in milliseconds; AudioService starts the
     * item there when it is not resuming a pause.
     */
    public final void savePosition(String key, int position)
    {
        savePosition(this, key, position);
    }

    /**
     * Stored as "position_" plus the key, in the same preferences file as the not-found flags; an
     * empty or null key is ignored.
     */
    static void savePosition(Context context, String key, int position)
    {
        if (key != null && key.length() > 0)
            context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).edit()
                    .putInt("position_" + key, position).apply();
    }

    /**
     * The downloaded copy of a remote item in the shared cache file ("audio_cache.dat", which
     * Audio626550 switches the service to), when its map says it is ready and the file is there;
     * null otherwise (also while no map has been loaded).
     */
    static String getCachedCopy(AudioItem item)
    {
        AudioCacheMap map = getCacheMap("audio_cache.dat");
        if (map != null && item.isCacheable() && map.isReady(item.url))
        {
            String path = map.getFilePath(item.url);
            // A ready entry is not enough: the file must still exist at its path.
            if (path != null && path.length() > 0 && new File(path).exists())
                return path;
        }
        return null;
    }

    /**
     * Gives 0 for a null or empty key and for a key never saved.
     */
    static int getSavedPosition(Context context, String key)
    {
        if (key == null || key.length() == 0)
            return 0;
        return context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getInt("position_" + key, 0);
    }

    /**
     * Runs the map's status listener, so the change is broadcast and marks the cache modified.
     */
    @Override
    public final void setStatus(String uri, CacheStatus status)
    {
        if (cacheMap != null)
            cacheMap.setStatus(uri, status);
    }
}
