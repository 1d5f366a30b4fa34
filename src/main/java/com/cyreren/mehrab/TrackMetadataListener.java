package com.cyreren.mehrab;

/**
 * Answer of AssetMetadataTask and StreamMetadataTask: an item holding the title, artist, album
 * and year found in the file (null where the file has none).
 */
public interface TrackMetadataListener {
    void onMetadataLoaded(AudioItem item);
}
