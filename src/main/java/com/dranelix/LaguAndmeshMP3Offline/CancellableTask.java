package com.dranelix.LaguAndmeshMP3Offline;

/**
 * Work that another thread can ask to stop. The work checks {@link #isCancelled()} as it goes.
 */
public interface CancellableTask
{
    /**
     * Only asks the work to stop; the work notices at its next check.
     */
    void cancel();

    boolean isCancelled();
}
