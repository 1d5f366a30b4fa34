package com.cyreren.mehrab;

/**
 * One entry of an AudioCacheMap, keyed by the item's URL. path is the full path of the cached
 * copy and fileName its last segment; pinned is set while that copy is complete and kept.
 */
public class CacheItem
{
    public enum CacheStatus
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING,
        PAUSED, STOPPED
    }

    public final String key;
    public String path = "";
    public String fileName = "";
    public boolean pinned;
    public CacheStatus status = CacheStatus.NONE;
    public int size;
    public int progress;

    CacheItem(String key)
    {
        this.key = key;
    }

    /**
     * A fresh entry for no URL, returned where a lookup finds nothing.
     */
    public static CacheItem empty()
    {
        return new CacheItem("");
    }
}
