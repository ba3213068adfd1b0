package com.dranelix.LaguAndmeshMP3Offline;

/**
 * A {@link CancellableTask} that is only a flag, set from one thread and read by another.
 */
public class CancelSignal implements CancellableTask
{
    /**
     * Volatile so a cancel from one thread is seen by the thread doing the work.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel()
    {
        cancelled = true;
    }

    @Override
    public boolean isCancelled()
    {
        return cancelled;
    }
}
