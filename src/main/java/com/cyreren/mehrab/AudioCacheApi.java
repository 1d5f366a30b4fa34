package com.cyreren.mehrab;

/** Placeholder until the cache lands. */
public interface AudioCacheApi {
    boolean deleteCachedFile(String key);
    String getCurrentPath();
    CacheItem getItem(String uri);
    boolean isCached(String uri);
    boolean isReady(String uri);
    boolean downloadIfMissing(String uri);
    void setItemSizeAndStatus(String uri, int size, CacheItem.CacheStatus status);
    void setPinned(String uri, boolean value);
    String getFilePath(String uri);
    String getFileNameFor(String uri);
    void setProgress2(String uri, int progressPercentage);
    void setStatus(String uri, CacheItem.CacheStatus status);
}
