package com.cyreren.mehrab;

/** Placeholder until track info lands. */
public interface TrackInfoListener { void onTrackInfo(TrackInfo trackInfo); }
