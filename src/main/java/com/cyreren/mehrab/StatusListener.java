package com.cyreren.mehrab;

/** Placeholder until the cache lands. */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheStatus newStatus);
}
