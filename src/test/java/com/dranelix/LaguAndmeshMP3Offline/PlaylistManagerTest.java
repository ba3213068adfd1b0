/*
 * Checks how the screen's playlist manager builds, saves, reloads and reports the playlist kept in
 * Audio613044_playlist.json. A first start expands the track arrays and writes the file.
 * runOnceAndEditTheFile then back-dates that file and renames its first track, so a later start
 * shows "Saved tone" when the file was loaded and "Tone A" when the arrays were expanded again.
 * Manager broadcasts are collected through statusesOf, and one test blocks a load on a named pipe
 * to cancel it midway. The last two tests send play intents to AudioService for a playlist the
 * player lacks.
 */
package com.dranelix.LaguAndmeshMP3Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Prefix shared by the manager's actions and broadcasts; statusesOf and the cancel intent
     * append to it.
     */
    private static final String ACTION_PREFIX = "com.dranelix.LaguAndmeshMP3Offline.Audio613044.PlaylistManager.";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. The last factor is long, so multiples such as 2 *
     * DAY_MILLIS are computed in long.
     */
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    private final AppHost host = new AppHost();
    /**
     * The playlist file the manager saves in the app's files directory.
     */
    private final File file = new File(host.app.getFilesDir(), "Audio613044_playlist.json");

    private static String rowTitle(Audio613044 activity, int position)
    {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Titles are read from the adapter rather than from row views.
        return ((PlaylistAdapter) list.getAdapter()).getItem(position).title;
    }

    private JSONObject readFile() throws Exception
    {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Collects the status of each manager broadcast of this name as it arrives.
     */
    private List<String> statusesOf(String broadcast)
    {
        List<String> statuses = new ArrayList<>();
        // A name such as "ERROR" listens for ACTION_PREFIX + "broadcast.ERROR". The status extra
        // of each match is collected.
        IntentFilter filter = new IntentFilter(ACTION_PREFIX + "broadcast." + broadcast);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("com.dranelix.LaguAndmeshMP3Offline.PlaylistManager.extra.STATUS"));
            }
        }, filter);
        return statuses;
    }

    /**
     * Runs the screen once, leaves it, and renames the first track in the saved file.
     */
    private void runOnceAndEditTheFile(long savedAgoMillis) throws Exception
    {
        // Launching and destroying the screen once makes it write the playlist file that is then
        // edited.
        host.<Audio613044>launch(null).pause().stop().destroy();
        host.settle();
        JSONObject json = readFile();
        json.getJSONArray("items").getJSONObject(0).put("title", "Saved tone");
        // savedMillisecs is moved back by savedAgoMillis, which decides whether the next start
        // loads the file or expands the arrays again.
        json.put("savedMillisecs", System.currentTimeMillis() - savedAgoMillis);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void firstStartExpandsTheTrackArraysAndSavesThem() throws Exception
    {
        assertTrue(!file.exists());

        Audio613044 activity = host.<Audio613044>launch(null).get();

        assertEquals("Tone A", rowTitle(activity, 0));
        // All five tracks are written on the first start.
        assertEquals(5, readFile().getJSONArray("items").length());
        assertEquals(PlaylistStatus.SAVED, Audio613044_PlaylistManager.getStoredStatus(activity));
    }

    @Test
    public void secondStartWithinADayLoadsTheFileWithTheModesOfThePreferences() throws Exception
    {
        runOnceAndEditTheFile(60 * 1000L);
        // The repeat mode stored in the preferences must be the one the player ends up with.
        host.app.getSharedPreferences("com.dranelix.LaguAndmeshMP3Offline.AudioActivity", Context.MODE_PRIVATE)
                .edit().putString("REPEAT_MODE", "ONE_TRACK").commit();

        Audio613044 activity = host.<Audio613044>launch(null).get();

        // Sixty seconds is within a day, so the edited title shows.
        assertEquals("Saved tone", rowTitle(activity, 0));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());
    }

    @Test
    public void fileOverADayOldIsExpandedAgain() throws Exception
    {
        runOnceAndEditTheFile(2 * DAY_MILLIS);

        Audio613044 activity = host.<Audio613044>launch(null).get();

        // Two days is too old, so the arrays are expanded again and overwrite the edited file.
        assertEquals("Tone A", rowTitle(activity, 0));
        assertEquals("Tone A", readFile().getJSONArray("items").getJSONObject(0).getString("title"));
    }

    @Test
    public void refreshShowsTheSpinnerWhileItExpandsAgain() throws Exception
    {
        runOnceAndEditTheFile(0);
        Audio613044 activity = host.<Audio613044>launch(null).get();
        assertEquals("Saved tone", rowTitle(activity, 0));

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // While refreshing, the refresh item carries an action view as its spinner; it is gone
        // after settling.
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView());
        host.settle();

        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView());
        assertEquals("Tone A", rowTitle(activity, 0));
        assertEquals("Tone A", readFile().getJSONArray("items").getJSONObject(0).getString("title"));
    }

    @Test
    public void leavingTheScreenSavesThePlaylist() throws Exception
    {
        ActivityController<Audio613044> controller = host.launch(null);
        new Screen(host, controller.get()).tapRow(2);

        // Only pause and stop are run, so saving must not wait for destroy.
        controller.pause().stop();
        host.settle();

        assertEquals(2, readFile().getInt("currentIndex"));
    }

    @Test
    public void loadCancelledWhileItRunsIsReportedAndLoadsNothing() throws Exception
    {
        runOnceAndEditTheFile(0);
        byte[] saved = Files.readAllBytes(file.toPath());
        List<String> errors = statusesOf("ERROR");
        // Clearing the current playlist first means a non-null value afterwards could only come
        // from this load.
        Audio613044_PlaylistManager.setCurrentPlaylist(null);

        // The file is a pipe, so the load waits in it until the test writes the playlist.
        file.delete();
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        host.app.startService(Audio613044_PlaylistManager.createLoadIntent(host.app, file.getName()));
        // Waiting for LOADING ensures the load is blocked in the pipe before the cancel is sent.
        host.pumpUntil(() -> Audio613044_PlaylistManager.getStoredStatus(host.app) == PlaylistStatus.LOADING);
        host.app.startService(new Intent(ACTION_PREFIX + "action.CANCEL", null, host.app, Audio613044_PlaylistManager.class));
        host.pumpUntil(() -> true);
        Files.write(file.toPath(), saved);
        host.settle();

        // The cancel is reported on the ERROR broadcast as CANCELLED_LOADING.
        assertEquals("[CANCELLED_LOADING]", errors.toString());
        assertNull(Audio613044_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void fileThatIsNotAPlaylistIsReportedAsALoadError() throws Exception
    {
        Files.write(file.toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        List<String> statuses = statusesOf("PLAYLIST_NOT_LOADED");

        host.app.startService(Audio613044_PlaylistManager.createLoadIntent(host.app, file.getName()));
        host.settle();

        // Unreadable content is reported on PLAYLIST_NOT_LOADED as ERROR_LOADING, and that status
        // is also stored.
        assertEquals("[ERROR_LOADING]", statuses.toString());
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio613044_PlaylistManager.getStoredStatus(host.app));
    }

    @Test
    public void playRequestForAPlaylistThePlayerLacksWaitsForItsLoad() throws Exception
    {
        runOnceAndEditTheFile(0);
        AudioService player = host.service(AudioService.class);
        // Removing the player's playlist forces the play request to load it.
        player.setPlaylist(null);

        // The pending intent lets the player start the manager's load itself. "Saved tone" then
        // proves the track came from the file.
        Intent play = new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 0)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio613044/playlist_0")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app, 1,
                        Audio613044_PlaylistManager.createLoadIntent(host.app, file.getName()), PendingIntent.FLAG_IMMUTABLE));
        host.app.startService(play);
        host.settle();

        assertTrue(player.isPlaying());
        assertEquals("Saved tone", player.getNowPlayingText());
    }

    @Test
    public void playRequestWaitingForThePlaylistPlaysWhenTheScreenExpandsIt() throws Exception
    {
        AudioService player = host.service(AudioService.class);
        // No load intent is given, so the request has to wait until a playlist with this id
        // appears.
        host.app.startService(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio613044/playlist_0"));
        host.settle();

        // Launching the screen expands the playlist, and the waiting request plays row 1.
        host.launch(null);

        assertTrue(player.isPlaying());
        assertEquals("Tone B", player.getNowPlayingText());
    }
}
