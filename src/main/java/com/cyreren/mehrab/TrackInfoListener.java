/*
 * Callback for track info; TrackInfoDialogListener treats null as blank fields.
 */
package com.cyreren.mehrab;

public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
