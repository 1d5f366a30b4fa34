package com.cyreren.mehrab;

/** Placeholder until track info lands. */
public interface TrackMetadataListener { void onMetadataLoaded(AudioItem item); }
