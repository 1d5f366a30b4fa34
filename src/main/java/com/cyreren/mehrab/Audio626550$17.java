package com.cyreren.mehrab;

/**
 * Fills the track info fields for one item, then shows dialog 2.
 */
final class Audio626550$17 implements TrackInfoListener {

    final Audio626550 this$0;
    final AudioItem val$item;

    Audio626550$17(Audio626550 activity, AudioItem item) {
        this.this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first. Dialog 2 is shown only after showingTrackInfo is set and the
        // info is prepared.
        this.this$0.removeDialog(3);
        Audio626550.accessClearTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = val$item.title;

        // A null trackInfo blanks these fields so nothing from an earlier track remains. The
        // Shoutcast field is always cleared.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        Audio626550.accessRefreshTrackInfo(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio626550.accessPrepareTrackInfo(this.this$0);
        this.this$0.showDialog(2);
    }
}
