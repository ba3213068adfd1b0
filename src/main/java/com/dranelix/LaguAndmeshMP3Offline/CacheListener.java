package com.dranelix.LaguAndmeshMP3Offline;

/**
 * Implemented by the owners of audio cache maps.
 */
public interface CacheListener
{
    /**
     * Told of every status change of a cache entry.
     */
    interface StatusListener
    {
        /**
         * Called with the entry's url and the status it just moved to.
         */
        void onStatusChanged(String url, CacheItem.Status status);
    }
}
