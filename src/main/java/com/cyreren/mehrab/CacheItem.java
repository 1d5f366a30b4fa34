package com.cyreren.mehrab;

/** Placeholder until the cache lands. */
public class CacheItem {
    public enum CacheStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }
    public boolean pinned;
    public CacheStatus status = CacheStatus.NONE;
    public String fileName;
    static CacheItem empty() { return new CacheItem(); }
}
