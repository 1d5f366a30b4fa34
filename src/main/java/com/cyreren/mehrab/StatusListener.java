package com.cyreren.mehrab;

import com.cyreren.mehrab.CacheItem.CacheStatus;

/**
 * Told when an entry of an AudioCacheMap changes: its status, or whether its copy is pinned.
 */
public interface StatusListener
{
    void onStatusChanged(String uri, CacheStatus newStatus);
}
