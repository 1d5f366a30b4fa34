package com.cyreren.mehrab;

/**
 * Load callback for one item: a result goes to accessShowTrackInfo.
 */
final class Audio626550$16 implements PlaylistLoader.LoadListener {

    final Audio626550 this$0;
    final AudioItem val$item;

    Audio626550$16(Audio626550 activity, AudioItem item) {
        this.this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        Audio626550.accessShowTrackInfo(this.this$0, val$item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record lastBadUrl; other codes leave it unchanged.
        if ((code == -3) || (code == -1))
            this.this$0.lastBadUrl = url;
    }
}
