package com.cyreren.mehrab;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG).
 */
final class Audio626550$19 implements Runnable {

    final Audio626550 this$0;

    Audio626550$19(Audio626550 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
