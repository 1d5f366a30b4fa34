/*
 * Operations on the cache entries of remote items, each keyed by the item's URL: they read an
 * entry's state and file location, change its status, size, progress or pin, and delete or fetch
 * its copy.
 */
package com.cyreren.mehrab;

import com.cyreren.mehrab.CacheItem.CacheStatus;

/**
 * What AudioCacheService offers about the cached copies of remote items, keyed by URL.
 */
public interface AudioCacheApi
{
    boolean deleteCachedFile(String key);
    String getCurrentPath();
    CacheItem getItem(String uri);
    boolean isCached(String uri);
    boolean isReady(String uri);
    boolean downloadIfMissing(String uri);
    void setItemSizeAndStatus(String uri, int size, CacheStatus status);
    void setPinned(String uri, boolean value);
    String getFilePath(String uri);
    String getFileNameFor(String uri);
    void setProgress(String uri, int progressPercentage);
    void setStatus(String uri, CacheStatus status);
}
