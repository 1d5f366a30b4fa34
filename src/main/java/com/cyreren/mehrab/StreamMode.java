package com.cyreren.mehrab;

/**
 * How remote tracks are played: STREAM plays them from the network.
 */
public enum StreamMode {
    STREAM
}
