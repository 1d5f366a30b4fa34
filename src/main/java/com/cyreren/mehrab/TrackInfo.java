/*
 * Plain holder of a track's artist, album and year strings.
 */
package com.cyreren.mehrab;

public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
