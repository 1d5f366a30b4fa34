package com.cyreren.mehrab;

/**
 * Shows only the item's title and description. Unlike the listener, this path calls
 * accessPrepareTrackInfo before the fields are filled.
 */
final class Audio626550$18 implements Runnable {

    final Audio626550 this$0;
    final AudioItem val$item;

    Audio626550$18(Audio626550 activity, AudioItem item) {
        this.this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio626550.accessClearTrackInfo(this.this$0);
        Audio626550.accessPrepareTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        Audio626550.accessRefreshTrackInfo(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
