package com.cyreren.mehrab;

/**
 * A Shoutcast server's status, as its status page (7.html) gives it.
 */
public class PlaylistResult {

    private static final PlaylistResult EMPTY = new PlaylistResult();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String title = "";

    /**
     * The one shared instance that stands for no data (callers compare by reference).
     */
    public static PlaylistResult empty() {
        return EMPTY;
    }

    /**
     * The song playing now, "" when there is none.
     */
    public String getTitle() {
        return title;
    }
}
