package com.dranelix.LaguAndmeshMP3Offline;

/**
 * One entry of an {@link AudioCacheMap}: the state of a track's download and of its playback.
 */
public class CacheItem
{
    /**
     * The download and playback states share this one enum.
     */
    public enum Status
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * One instance is shared by every caller of empty(), so writing to its fields changes it for
     * all of them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public Status status = Status.NONE;

    /**
     * The stored file, relative to the cache directory; empty while there is none.
     */
    public String filePath = "";

    /**
     * Set once the download is complete: the file is kept and never evicted.
     */
    public boolean complete;

    /**
     * The saved playback position in milliseconds.
     */
    public int progress;

    static CacheItem empty()
    {
        return EMPTY;
    }
}
