/*
 * Drives playback through the Audio613044 screen and checks AudioService and the views together.
 * Taps, buttons, the seek bar, row menus and the options menu go in through the Screen helper.
 * Assertions read the player's state, position and modes, and the text and visibility of the
 * screen's views. Advancing the host by TRACK_MILLIS plus 100 ms ends the current track, so the
 * repeat and shuffle rules can act. Mode toasts are read through ShadowToast, and the playback
 * notification through the shadow NotificationManager.
 */
package com.dranelix.LaguAndmeshMP3Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    private final AppHost host = new AppHost();
    /**
     * Read directly, so assertions don't depend only on what the views show.
     */
    private final AudioService player = host.service(AudioService.class);

    /**
     * The intent is handed to host.launch; null launches with no extras.
     */
    private Screen launch(Intent extras) throws Exception
    {
        return new Screen(host, host.<Audio613044>launch(extras).get());
    }

    private String playing()
    {
        // Gives the current title while playing and the state name otherwise, so one assertion
        // covers both; a paused player gives "Paused".
        return player.isPlaying() ? player.getCurrentItem().title : player.getState().name();
    }

    @Test
    public void tapOnARowPlaysThatTrack() throws Exception
    {
        Screen screen = launch(null);

        screen.tapRow(1);

        assertEquals("Tone B", playing());
        assertEquals("Tone B", screen.text(R.id.track_title));
        // The seek bar's maximum is the track length in milliseconds.
        assertEquals(AppHost.TRACK_MILLIS, ((SeekBar) screen.activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:02", screen.text(R.id.time_total));
        // While playing, the play button is gone and pause is shown.
        assertEquals(View.GONE, screen.activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void pauseBlinksTheTimeUntilPlayResumesAndStopResets() throws Exception
    {
        Screen screen = launch(null);
        screen.tapRow(0);
        host.advance(1000);
        assertEquals("0:01", screen.text(R.id.time_current));

        screen.click(R.id.pause);
        assertEquals(AudioService.State.Paused, player.getState());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
        // While paused, the current time blinks: hidden after 500 ms, shown again after another
        // 500.
        host.advance(500);
        assertEquals(View.INVISIBLE, screen.activity.findViewById(R.id.time_current).getVisibility());
        host.advance(500);
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.time_current).getVisibility());
        host.advance(500);

        screen.click(R.id.play);
        assertEquals("Tone A", playing());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.time_current).getVisibility());
        // Resuming keeps the position reached before the pause.
        assertTrue(player.getPosition() >= 1000);

        // Stop resets the title, time and seek bar, and brings the play button back.
        screen.chooseOption(R.id.stop);
        assertEquals(AudioService.State.Stopped, player.getState());
        assertEquals("No track", screen.text(R.id.track_title));
        assertEquals("0:00", screen.text(R.id.time_current));
        assertEquals(0, ((SeekBar) screen.activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousGoThroughThePlayer() throws Exception
    {
        Screen screen = launch(null);
        screen.tapRow(0);

        screen.click(R.id.next);
        assertEquals("Tone B", playing());
        assertEquals("Tone B", screen.text(R.id.track_title));

        screen.click(R.id.prev);
        // From row 1, the first prev returns to row 0 and the second lands on the row titled Live
        // radio.
        screen.click(R.id.prev);
        assertEquals("Live radio", playing());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception
    {
        Screen screen = launch(null);
        screen.tapRow(0);
        SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);

        // The listener is called as if the user dragged to 1500 ms (fromUser true).
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.settle();

        // The player seeks to exactly that position, and 1500 ms shows as 0:01.
        assertEquals(1500, player.getPosition());
        assertEquals("0:01", screen.text(R.id.time_current));
    }

    @Test
    public void trackEndAdvancesByRepeatMode() throws Exception
    {
        Screen screen = launch(null);
        screen.tapRow(0);
        // With the starting repeat mode, the end of a track moves on to the next row.
        host.advance(AppHost.TRACK_MILLIS + 100);
        assertEquals("Tone B", playing());

        // Each click steps the repeat mode and toasts it: current song, then all songs, then off.
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        host.advance(AppHost.TRACK_MILLIS + 100);
        assertEquals("Tone B", playing());

        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // Row 4 is the last row, so with all songs repeating its end wraps to Tone A.
        screen.tapRow(4);
        host.advance(AppHost.TRACK_MILLIS + 100);
        assertEquals("Tone A", playing());

        screen.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // With repeat off, the end of the last row stops the player and clears the title.
        screen.tapRow(4);
        host.advance(AppHost.TRACK_MILLIS + 100);
        assertEquals(AudioService.State.Stopped, player.getState());
        assertEquals("No track", screen.text(R.id.track_title));
    }

    @Test
    public void shufflePlaysInTheScreensShuffleOrder() throws Exception
    {
        Screen screen = launch(null);

        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The shuffle order lists row indexes in play order. Tapping the row in its second place
        // and pressing next must reach the row in its third place.
        java.util.List<Integer> order = player.getPlaylist().shuffleOrder;
        screen.tapRow(order.get(1));
        screen.click(R.id.next);

        assertEquals(order.get(2).intValue(), player.getPlaylist().getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
    }

    @Test
    public void modesChosenInTheMenuAreKeptAcrossARestart() throws Exception
    {
        ActivityController<Audio613044> first = host.launch(null);
        Screen screen = new Screen(host, first.get());
        screen.chooseOption(R.id.repeat_mode_all);
        screen.chooseOption(R.id.shuffle_mode_on);
        // Destroying the first screen and settling lets the modes be stored before the second
        // launch.
        first.pause().stop().destroy();
        host.settle();

        screen = launch(null);
        screen.tapRow(0);

        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        // From ALL_TRACKS the next step is off, which shows the indicator follows the restored
        // mode.
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoPlayTrackPlaysOnceThePlayerIsBound() throws Exception
    {
        // Row 2 starts without any tap once the player is bound.
        Screen screen = launch(new Intent().putExtra("AutoPlayTrack", 2));

        assertEquals("Tone C", playing());
        assertEquals("Tone C", screen.text(R.id.track_title));
    }

    @Test
    public void notificationWhilePlayingOpensTheScreen() throws Exception
    {
        Screen screen = launch(null);
        screen.tapRow(0);
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(R.id.audio_playback_notification);

        // Sending the notification's content intent must start the screen, flagged as opened from
        // the notification.
        notification.contentIntent.send();
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Audio613044.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));

        screen.click(R.id.pause);
        // Pausing removes the playback notification.
        assertNull(shadowOf(manager).getNotification(R.id.audio_playback_notification));
    }

    @Test
    public void rowMenuPlaysPausesResumesStartsOverAndStops() throws Exception
    {
        Screen screen = launch(null);
        screen.chooseFromRowMenu(2, "Play");
        host.advance(1000);
        // While row 2 plays, menu entries five to seven are Pause, Stop and Start over.
        assertEquals(Arrays.asList("Pause", "Stop", "Start over"), screen.openRowMenu(2).subList(5, 8));

        screen.chooseFromRowMenu(2, "Start over");
        // Start over rewinds below the 1000 ms already played.
        assertTrue(player.getPosition() < 1000);
        screen.chooseFromRowMenu(2, "Pause");
        assertEquals(AudioService.State.Paused, player.getState());
        screen.chooseFromRowMenu(2, "Resume");
        assertEquals("Tone C", playing());
        screen.chooseFromRowMenu(2, "Stop");
        assertEquals(AudioService.State.Stopped, player.getState());
    }
}
