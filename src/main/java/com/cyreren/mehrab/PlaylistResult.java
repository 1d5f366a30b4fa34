package com.cyreren.mehrab;

/** Placeholder until track info lands. */
public class PlaylistResult {
    private static final PlaylistResult EMPTY = new PlaylistResult();
    public int currentListeners, status, peakListeners, maxListeners, uniqueListeners, bitrate;
    static PlaylistResult empty() { return EMPTY; }
    public String getTitle() { return ""; }
}
