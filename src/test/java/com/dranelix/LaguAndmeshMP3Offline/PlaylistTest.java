/*
 * Unit tests of Playlist itself: moving through tracks under each repeat and shuffle mode, and a
 * save-and-load round trip through Playlist.PlaylistLoader in app-private storage. threeTracks
 * builds a fixed list of an asset, a remote file and a live stream. next returns the new index, or
 * -1 when a track end should stop playback.
 */
package com.dranelix.LaguAndmeshMP3Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist threeTracks(Playlist.RepeatMode repeatMode, Playlist.ShuffleMode shuffleMode)
    {
        // The builder takes the tracks as parallel arrays: URIs, titles, a third array of equal
        // length, and type names.
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.id = "test";
        builder.repeatMode = repeatMode;
        builder.shuffleMode = shuffleMode;
        return builder.setTracks(new String[] { "a.mp3", "http://host/b.mp3", "http://host/c" },
                new String[] { "A", "B", "C" }, new String[] { "", "", "" },
                new String[] { "asset", "remote", "live" }).build();
    }

    @Test
    public void trackEndAtTheLastTrackFollowsTheRepeatMode()
    {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        playlist.setCurrentIndex(2);
        // With repeat off, a track end at the last index returns -1 and leaves the index
        // unchanged, while a manual next wraps to 0.
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));

        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK returns the same index on a track end. ALL_TRACKS wraps to 0, and previous
        // from 0 wraps back to 2.
        assertEquals(2, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.previous());
    }

    @Test
    public void shuffledPlaylistPlaysEachTrackOnceInItsOrder()
    {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        // Starting at the first shuffled place, each track end returns the next entry of
        // shuffleOrder, and -1 after the third. The index stays on the third entry, so previous
        // returns the second.
        playlist.setCurrentIndex(playlist.shuffleOrder.get(0));

        assertEquals(playlist.shuffleOrder.get(1).intValue(), playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(playlist.shuffleOrder.get(2).intValue(), playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(playlist.shuffleOrder.get(1).intValue(), playlist.previous());
    }

    @Test
    public void savedPlaylistLoadsBackWhole() throws Exception
    {
        Playlist saved = threeTracks(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
        saved.setCurrentIndex(1);
        // The playlist is written to test.json by a loader wrapping it, read back by a fresh
        // loader, and rebuilt into a Playlist.
        new Playlist.PlaylistLoader(saved).save(context, "test.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test.json");
        Playlist loaded = new Playlist(loader, context);

        assertEquals(Playlist.PlaylistLoader.LoadState.COMPLETED, loader.state);
        assertTrue(loaded.isSamePlaylist(saved));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // The "live" type name comes back as LIVE_STREAM, and the remote URI is kept as given.
        assertEquals(AudioItem.Type.LIVE_STREAM, loaded.getItem(2).type);
        assertEquals("http://host/b.mp3", loaded.getItemUri(1));
    }

    @Test
    public void fileThatIsNotAPlaylistFailsTheLoad() throws Exception
    {
        try (FileOutputStream out = context.openFileOutput("test.json", Context.MODE_PRIVATE)) {
            // JSON cut off after its first key must leave the loader FAILED.
            out.write("{\"id\":".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();

        loader.load(context, "test.json");

        assertEquals(Playlist.PlaylistLoader.LoadState.FAILED, loader.state);
    }
}
