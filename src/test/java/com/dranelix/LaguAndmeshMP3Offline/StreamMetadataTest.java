/*
 * Checks StreamMetadata.parse on Shoutcast status lines: the six numeric fields in order, a title
 * that keeps its commas, and the shared empty instance for lines that don't fit.
 */
package com.dranelix.LaguAndmeshMP3Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StreamMetadataTest
{
    @Test
    public void statusLineGivesEachFieldAndATitleWithCommas()
    {
        // The first six fields are numbers; everything after the sixth comma, commas included,
        // becomes the title.
        StreamMetadata metadata = StreamMetadata.parse("3,1,9,100,5,128,Artist, The - Song");

        assertEquals(3, metadata.currentListeners);
        assertEquals(1, metadata.online);
        assertEquals(9, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(5, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Artist, The - Song", metadata.getSongTitle());
    }

    @Test
    public void lineOfAnotherFormGivesNoMetadata()
    {
        assertSame(StreamMetadata.empty(), StreamMetadata.parse("Not a status line"));
        // A non-number in a numeric field ("many") also yields the same empty instance, not a
        // partly filled one.
        assertSame(StreamMetadata.empty(), StreamMetadata.parse("3,1,9,many,5,128,Song"));
    }
}
