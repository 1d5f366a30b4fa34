/*
 * Closes the DIALOG_GETTING_TRACK_INFO progress dialog, which TrackInfoDialogListener also closes,
 * then shows unable_to_get_track_info.
 */
package com.cyreren.mehrab;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows a long toast.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Audio626550 activity;

    TrackInfoErrorRunnable(Audio626550 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // removeDialog drops the managed dialog, so a later showDialog builds it anew.
        activity.removeDialog(Audio626550.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
