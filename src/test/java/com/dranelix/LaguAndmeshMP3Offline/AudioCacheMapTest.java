/*
 * Tests the audio cache map in isolation: how it merges with another map, how it evicts entries
 * past its capacity, and how it saves and loads. Files are real files in the Robolectric
 * application's storage, so the tests can check that files exist and are removed.
 */
package com.dranelix.LaguAndmeshMP3Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Gives the URI a new file name, sets its keep flag and status, then creates an empty file
     * there. mkdirs is needed because the cache directory may not exist yet, and the file must
     * exist so a test can see it deleted.
     */
    private static void downloaded(AudioCacheMap map, String uri, boolean keep) throws Exception
    {
        map.setPath(uri, map.newFilename(uri));
        map.setKeep(uri, keep);
        map.setStatus(uri, CacheItem.Status.DOWNLOADED);
        File file = new File(map.getFilePath(uri));
        file.getParentFile().mkdirs();
        file.createNewFile();
    }

    @Test
    public void mapTakesInTheEntriesOfTheOtherMapWhichWinOverItsOwn()
    {
        // Capacity 10 keeps eviction out of this test; a null listener means no callbacks.
        AudioCacheMap loaded = new AudioCacheMap(10, null);
        loaded.setStatus("a", CacheItem.Status.DOWNLOADED);
        loaded.setStatus("b", CacheItem.Status.DOWNLOADED);
        AudioCacheMap current = new AudioCacheMap(10, null);
        current.setStatus("b", CacheItem.Status.QUEUED);
        current.setStatus("c", CacheItem.Status.QUEUED);

        // Expected result: "a" is kept from loaded, "b" takes current's QUEUED over loaded's
        // DOWNLOADED, and "c" is added.
        loaded.mergeInto(current);

        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getStatus("a"));
        assertEquals(CacheItem.Status.QUEUED, loaded.getStatus("b"));
        assertEquals(CacheItem.Status.QUEUED, loaded.getStatus("c"));
    }

    @Test
    public void pastItsCapacityTheOldestEntryNotKeptIsDroppedWithItsFile() throws Exception
    {
        List<String> deleted = new ArrayList<>();
        // The listener records its first and third arguments; the test expects exactly one call,
        // with "old" and true.
        AudioCacheMap map = new AudioCacheMap(2, (from, to, result) -> deleted.add(from + " " + result));
        downloaded(map, "kept", true);
        downloaded(map, "old", false);
        File oldFile = new File(map.getFilePath("old"));

        // A third entry goes past capacity 2. "kept" is spared by its keep flag, so "old" is
        // dropped and its file deleted.
        map.setStatus("new", CacheItem.Status.QUEUED);

        assertTrue(map.hasItem("kept"));
        assertFalse(map.hasItem("old"));
        assertFalse(oldFile.exists());
        assertEquals("[old true]", deleted.toString());
    }

    @Test
    public void savedMapLoadsBackAndACancelledSaveWritesNothing() throws Exception
    {
        AudioCacheMap map = new AudioCacheMap(10, null);
        downloaded(map, "a", true);
        map.setProgress("a", 1234);
        map.save(context, "cache.dat", new CancelSignal());

        AudioCacheMap loaded = new AudioCacheMap(10, null);
        // A fresh map reads the file back, so the completion flag, progress and path all come from
        // disk.
        loaded.load(context, "cache.dat", new CancelSignal());
        assertTrue(loaded.getItem("a").complete);
        assertEquals(1234, loaded.getItem("a").progress);
        assertEquals(map.getFilePath("a"), loaded.getFilePath("a"));

        CancelSignal cancelled = new CancelSignal();
        // Cancelled before saving starts, so the save must not even create the file.
        cancelled.cancel();
        map.save(context, "other.dat", cancelled);
        assertFalse(context.getFileStreamPath("other.dat").exists());
    }
}
