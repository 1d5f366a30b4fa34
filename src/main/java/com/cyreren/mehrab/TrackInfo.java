package com.cyreren.mehrab;

/** Placeholder until track info lands. */
public class TrackInfo { public String artist, album, year; }
