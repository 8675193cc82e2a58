package com.drarivex.rnaitsong;

import android.os.Handler;

/**
 * Runs the given Runnable every intervalMillis while running. The owner posts tick and sets
 * running; cancel stops it.
 */
final class StatusBlinker {
    final Handler handler = new Handler();
    final long intervalMillis = 500L;
    boolean running;
    final Runnable tick;

    StatusBlinker(final Runnable blink) {
        tick = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    blink.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    void cancel() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
