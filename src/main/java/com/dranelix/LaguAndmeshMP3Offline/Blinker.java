package com.dranelix.LaguAndmeshMP3Offline;

import android.os.Handler;

/**
 * Runs an action at a fixed interval on the main thread, from the first post of
 * {@link #runnable} until {@link #stop()}.
 */
class Blinker
{
    /**
     * Posts run on the looper of the thread that creates the Blinker.
     */
    final Handler handler = new Handler();
    final long intervalMillis = 500;
    boolean running;

    final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Checked on every run, so clearing the flag ends the cycle without another post.
            if (running) {
                action.run();
                handler.postDelayed(this, intervalMillis);
            }
        }
    };

    private final Runnable action;

    Blinker(Runnable action)
    {
        this.action = action;
    }

    void stop()
    {
        running = false;
        // Also drops a run that is already queued, so the action never fires after stop().
        handler.removeCallbacks(runnable);
    }
}
