/*
 * Opens the Track info dialog from a row's menu and reads its text views. It covers a bundled
 * asset, a live stream whose server answers with its status, and a live stream whose server is not
 * running.
 */
package com.dranelix.LaguAndmeshMP3Offline;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.dranelix.LaguAndmeshMP3Offline.stubs.RemoteMusicServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    private final AppHost host = new AppHost();

    /**
     * Opens the row's track info and returns the info dialog once it shows.
     */
    private Dialog trackInfo(int position) throws Exception
    {
        new Screen(host, host.<Audio613044>launch(null).get()).pickFromRowMenu(position, "Track info");
        // The row menu is an android.app.AlertDialog, so waiting for a showing support AlertDialog
        // skips the menu and stops at the info dialog.
        host.pumpUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id)
    {
        TextView view = dialog.findViewById(id);
        // A hidden view gives null, so the tests can assert that a section is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetShowsItsTitleAndDescription() throws Exception
    {
        Dialog dialog = trackInfo(0);

        assertEquals("Tone A", text(dialog, R.id.title_text));
        assertEquals("Placeholder tone, 440 Hz, two seconds", text(dialog, R.id.description_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void liveStreamShowsTheStatusOfItsServer() throws Exception
    {
        // Nothing has opened /stream, so the status line reports 0 listeners, while max listeners
        // 32, the 32 kbps bitrate and the title "Remote tone" come from the server's constants.
        try (RemoteMusicServer server = RemoteMusicServer.start()) {
            Dialog dialog = trackInfo(4);

            assertEquals("Live radio\n\nRemote tone", text(dialog, R.id.title_text));
            assertEquals("Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: 32 kbps",
                    text(dialog, R.id.shoutcast_text));
        }
    }

    @Test
    public void liveStreamWhoseServerDoesNotAnswerShowsItsTitle() throws Exception
    {
        // No server runs here, so only the "Live radio" title shows and the status view stays
        // hidden.
        Dialog dialog = trackInfo(4);

        assertEquals("Live radio", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
    }
}
