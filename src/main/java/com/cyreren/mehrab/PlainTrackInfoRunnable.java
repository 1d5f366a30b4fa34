/*
 * Replaces the progress dialog with the track info dialog, filling the activity's track info
 * fields from the item's title and description alone.
 */
package com.cyreren.mehrab;

/**
 * Shows only the item's title and description. Unlike the listener, this path calls
 * accessPrepareTrackInfo before the fields are filled.
 */
final class PlainTrackInfoRunnable implements Runnable {

    final Audio626550 activity;
    final AudioItem item;

    PlainTrackInfoRunnable(Audio626550 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio626550.DIALOG_GETTING_TRACK_INFO);
        Audio626550.accessClearTrackInfo(activity);
        Audio626550.accessPrepareTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        // Set to empty explicitly, so whatever the clear and prepare steps leave, only the title
        // and description carry text.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Refreshes once every field is assigned, and before the dialog is shown.
        Audio626550.accessRefreshTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(Audio626550.DIALOG_TRACK_INFO);
    }
}
