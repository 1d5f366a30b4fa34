package com.cyreren.mehrab;

import android.os.Handler;

/**
 * Runs a task every delayMillis on the main thread while running. The caller starts it by posting
 * runnable and setting running; stop() ends it.
 */
final class BlinkTimer {

    final Handler handler = new Handler();
    final long delayMillis = 500;
    boolean running;
    final Runnable runnable;

    BlinkTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    task.run();
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
