package com.cyreren.mehrab;

/** Placeholder until the cache lands. */
public class AudioCacheMap {
    public interface CacheDeleteListener { void onFileDeleted(String file, String path, boolean deleted); }
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);
    CacheDeleteListener deleteListener;
    StatusListener statusListener;
    AudioCacheMap(int maxSize, CacheDeleteListener listener) { deleteListener = listener; }
    void mergeFrom(AudioCacheMap other) { }
    boolean containsItem(String uri) { return false; }
    CacheItem getItem(String uri) { return CacheItem.empty(); }
    boolean isReady(String uri) { return false; }
    CacheItem.CacheStatus getStatus(String uri) { return CacheItem.CacheStatus.NONE; }
    void setStatus(String uri, CacheItem.CacheStatus status) { }
    void setPinned(String uri, boolean value) { }
    String getFilePath(String uri) { return ""; }
    void setFilePath(String uri, String path) { }
    String createFilePath(String uri) { return ""; }
    String getDirectory() { return ""; }
    String getFileNameFor(String uri) { return ""; }
    void setItemSizeAndStatus(String uri, int size, CacheItem.CacheStatus status) { }
    void setProgress(String uri, int progress) { }
}
