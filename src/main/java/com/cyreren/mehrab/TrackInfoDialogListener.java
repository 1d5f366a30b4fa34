package com.cyreren.mehrab;

/**
 * Fills the track info fields for one item, then shows the track info dialog.
 */
final class TrackInfoDialogListener implements TrackInfoListener {

    final Audio626550 activity;
    final AudioItem item;

    TrackInfoDialogListener(Audio626550 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed first. The track info dialog is shown only after
        // showingTrackInfo is set and the info is prepared.
        activity.removeDialog(Audio626550.DIALOG_GETTING_TRACK_INFO);
        Audio626550.accessClearTrackInfo(activity);
        activity.trackInfoTitle = item.title;

        // A null trackInfo blanks these fields so nothing from an earlier track remains. The
        // Shoutcast field is always cleared.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio626550.accessRefreshTrackInfo(activity);
        activity.showingTrackInfo = true;
        Audio626550.accessPrepareTrackInfo(activity);
        activity.showDialog(Audio626550.DIALOG_TRACK_INFO);
    }
}
