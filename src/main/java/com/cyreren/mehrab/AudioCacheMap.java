package com.cyreren.mehrab;

import android.app.ActivityThread;
import android.content.Context;

import com.cyreren.mehrab.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The cache entries of one cache file, keyed by URL, oldest first. Entries are made by setStatus
 * and setFilePath. Past maxSize entries the oldest one that is neither pinned nor downloading is
 * dropped and its file deleted, which deleteListener hears of. statusListener hears of every
 * change of an entry's status or pin. The methods may be called from any thread; statusListener
 * is called outside the lock.
 */
public class AudioCacheMap
{
    public interface CacheDeleteListener
    {
        void onFileDeleted(String file, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public CacheDeleteListener deleteListener;
    public StatusListener statusListener;
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, CacheDeleteListener deleteListener)
    {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean containsItem(String uri)
    {
        return uri != null && items.containsKey(uri);
    }

    /**
     * The live entry, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String uri)
    {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * True when the entry records a finished copy: a file path, and pinned or DOWNLOADED. READY
     * does not count, as AudioCacheService also sets it once the copy is deleted. Whether the
     * file is still there is for the caller to check.
     */
    public synchronized boolean isReady(String uri)
    {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null && item.path.length() > 0 &&
                (item.pinned || item.status == CacheStatus.DOWNLOADED);
    }

    public synchronized CacheStatus getStatus(String uri)
    {
        return getItem(uri).status;
    }

    /**
     * Makes the entry if there is none. statusListener is told only when the status changes.
     */
    public void setStatus(String uri, CacheStatus status)
    {
        if (uri == null || uri.length() == 0 || status == null)
            return;
        synchronized (this)
        {
            CacheItem item = obtain(uri);
            if (item.status == status)
                return;
            item.status = status;
        }
        changed(uri, status);
    }

    public void setItemSizeAndStatus(String uri, int size, CacheStatus status)
    {
        if (uri == null || uri.length() == 0)
            return;
        synchronized (this)
        {
            obtain(uri).size = size;
        }
        setStatus(uri, status);
    }

    /**
     * Acts on an existing entry only; a change is reported with the entry's status.
     */
    public void setPinned(String uri, boolean value)
    {
        CacheStatus status;
        synchronized (this)
        {
            CacheItem item = uri != null ? items.get(uri) : null;
            if (item == null || item.pinned == value)
                return;
            item.pinned = value;
            status = item.status;
        }
        changed(uri, status);
    }

    public synchronized void setProgress(String uri, int progressPercentage)
    {
        CacheItem item = uri != null ? items.get(uri) : null;
        if (item != null)
            item.progress = progressPercentage;
    }

    /**
     * The entry's path for a URL. A plain file name (an entry's fileName) that is no key gives
     * its path in the cache directory; anything else gives "".
     */
    public String getFilePath(String uri)
    {
        if (uri == null || uri.length() == 0)
            return "";
        synchronized (this)
        {
            CacheItem item = items.get(uri);
            if (item != null)
                return item.path;
        }
        return uri.indexOf('/') < 0 ? new File(getDirectory(), uri).getPath() : "";
    }

    public synchronized void setFilePath(String key, String path)
    {
        if (key == null || key.length() == 0)
            return;
        CacheItem item = obtain(key);
        item.path = path != null ? path : "";
        item.fileName = AudioCacheService.fileNameOf(item.path);
    }

    public String createFilePath(String key)
    {
        return new File(getDirectory(), getFileNameFor(key)).getPath();
    }

    /**
     * The directory that holds the cached copies: "audio_cache" in the application's external
     * files directory, or in its cache directory while external storage is missing.
     */
    public String getDirectory()
    {
        // The map is made before any service has a context (AudioCacheService builds one in a
        // field initializer), so the directory is found through the running application.
        Context context = ActivityThread.currentApplication();
        File dir = context.getExternalFilesDir("audio_cache");
        if (dir == null)
            dir = new File(context.getCacheDir(), "audio_cache");
        return dir.getPath();
    }

    /**
     * Example: "http://host/files/a b.ogg?x=1" gives "<hash of the URL>_a_b.ogg". The hash keeps
     * apart the same name from different URLs.
     */
    public String getFileNameFor(String uri)
    {
        if (uri == null || uri.length() == 0)
            return "";
        String name = uri.replaceAll("[?#].*$", "");
        name = AudioCacheService.fileNameOf(name).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 64)
            name = name.substring(name.length() - 64);
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    /**
     * Takes in the entries of other. An entry of other replaces this map's entry for the same URL
     * unless only this map's entry is pinned, so a kept copy is not forgotten.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        ArrayList<CacheItem> theirs;
        synchronized (other)
        {
            theirs = new ArrayList<>(other.items.values());
        }
        synchronized (this)
        {
            for (CacheItem item : theirs)
            {
                CacheItem mine = items.get(item.key);
                if (mine == null || !mine.pinned || item.pinned)
                    items.put(item.key, item);
            }
        }
    }

    /**
     * Writes the entries as JSON through a temporary file, so a failed write leaves the old file.
     * A download in flight is written as QUEUED, which the activity's cache sync starts again.
     */
    void write(File file) throws IOException
    {
        String text;
        try
        {
            JSONArray array = new JSONArray();
            synchronized (this)
            {
                for (CacheItem item : items.values())
                {
                    array.put(new JSONObject().put("key", item.key).put("path", item.path).
                            put("pinned", item.pinned).put("status", (item.status == CacheStatus.DOWNLOADING ?
                            CacheStatus.QUEUED : item.status).name()).
                            put("size", item.size));
                }
            }
            text = new JSONObject().put("items", array).toString();
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
        // A temporary file of its own, as the saver and the updater may write the same file at once.
        File temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        try (OutputStream out = new FileOutputStream(temp))
        {
            out.write(text.getBytes("UTF-8"));
        }
        if (!temp.renameTo(file))
        {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Throws FileNotFoundException when the file is absent, and IOException when it is not a cache
     * file.
     */
    static AudioCacheMap read(File file) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file))
        {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try
        {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject o = array.getJSONObject(i);
                String key = o.getString("key");
                map.setFilePath(key, o.optString("path"));
                CacheItem item = map.items.get(key);
                item.pinned = o.optBoolean("pinned");
                item.status = CacheStatus.valueOf(o.optString("status", CacheStatus.NONE.name()));
                item.size = o.optInt("size");
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            throw new IOException(e);
        }
        return map;
    }

    private CacheItem obtain(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem(uri);
            items.put(uri, item);
            dropOverflow(uri);
        }
        return item;
    }

    private void dropOverflow(String newKey)
    {
        Iterator<CacheItem> iterator = items.values().iterator();
        while (items.size() > maxSize && iterator.hasNext())
        {
            CacheItem item = iterator.next();
            if (item.pinned || item.key.equals(newKey) || item.status == CacheStatus.QUEUED ||
                    item.status == CacheStatus.DOWNLOADING)
                continue;
            iterator.remove();
            File file = new File(item.path);
            if (item.path.length() > 0 && file.exists())
            {
                boolean deleted = file.delete();
                if (deleteListener != null)
                    deleteListener.onFileDeleted(item.key, item.path, deleted);
            }
        }
    }

    private void changed(String uri, CacheStatus status)
    {
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, status);
    }
}
