/*
 * Forwards a playlist lookup result for one audio item to Audio626550's track info display, and
 * for error codes -3 or -1 records the failing URL in the activity's lastBadUrl.
 */
package com.cyreren.mehrab;

final class StreamTrackInfoListener implements PlaylistLoader.LoadListener {

    final Audio626550 activity;
    final AudioItem item;

    StreamTrackInfoListener(Audio626550 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        Audio626550.accessShowTrackInfo(activity, item, result);
    }

    @Override
    public final void onError(String url, int code) {
        if ((code == -3) || (code == -1))
            activity.lastBadUrl = url;
    }
}
