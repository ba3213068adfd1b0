/*
 * Checks the player screen through Screen: which row carries the current-track mark, the entries
 * of a row's long-press menu, and the text sent by share from a row and from the options menu.
 */
package com.dranelix.LaguAndmeshMP3Offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
    private final AppHost host = new AppHost();

    private Screen launch() throws Exception
    {
        return new Screen(host, host.<Audio613044>launch(null).get());
    }

    /**
     * A row counts as marked when its background is a ColorDrawable of R.color.current_track; any
     * other background type fails the cast.
     */
    private static boolean isMarked(Screen screen, int position)
    {
        return ((ColorDrawable) screen.row(position).getBackground()).getColor()
                == screen.activity.getResources().getColor(R.color.current_track);
    }

    @Test
    public void tapOnARowWithoutThePlayerMovesTheSelection() throws Exception
    {
        // With AudioService unbindable the screen runs without its player, so only the selection
        // moves.
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, AudioService.class));
        Screen screen = launch();

        // Tapping row 2 and then Next should leave row 3 marked and row 0 unmarked, while the
        // title stays "No track".
        screen.tapRow(2);
        screen.click(R.id.next);

        assertEquals(false, isMarked(screen, 0));
        assertEquals(true, isMarked(screen, 3));
        assertEquals("No track", screen.text(R.id.track_title));
    }

    @Test
    public void longPressOpensTheTrackMenu() throws Exception
    {
        Screen screen = launch();

        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share", "Play"), screen.openRowMenu(0));
    }

    @Test
    public void shareFromARowSendsItsDescription() throws Exception
    {
        Screen screen = launch();

        screen.chooseFromRowMenu(3, "Share");

        Intent sent = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Row 3 points at RemoteMusicServer's /music/ path on localhost port 18613.
        assertEquals("Listening to Remote tone http://localhost:18613/music/remote_tone.mp3",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareFromTheOptionsMenuSendsTheCurrentTrack() throws Exception
    {
        Screen screen = launch();
        // Tapping row 1 makes "Tone B" the current track that the options-menu share then sends.
        screen.tapRow(1);

        screen.chooseOption(R.id.share);

        assertEquals("Listening to Tone B",
                shadowOf(screen.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
