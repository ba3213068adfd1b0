package com.dranelix.LaguAndmeshMP3Offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique in the process, so that each PendingIntent keeps its
 * own extras.
 */
final class RequestCodes
{
    /**
     * Codes start at 1000. The atomic counter keeps them unique across threads.
     */
    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    private RequestCodes()
    {
    }

    static int next()
    {
        return nextCode.getAndIncrement();
    }
}
