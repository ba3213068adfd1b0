/*
 * Runs the download cache end to end under Robolectric. Each test launches the Audio613044 screen
 * through AppHost, then starts work from row menus or by sending intents to AudioCacheService,
 * FileDownloader or AudioCacheLoader. It then waits on cache item status, files on storage, the
 * download notification or local broadcasts. A stub RemoteMusicServer is started once for the
 * class and serves the remote track. Helpers write cache files as an earlier run would have left
 * them, so tests can check how the screen loads, merges and checks them. After each test the host
 * is settled so no download is still running when the next one starts.
 */
package com.dranelix.LaguAndmeshMP3Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.dranelix.LaguAndmeshMP3Offline.stubs.RemoteMusicServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest
{
    /**
     * The remote track on the stub server. Appending a query such as "?again" gives a separate
     * cache key for the same server path, which tests use for a second download.
     */
    private static final String REMOTE = "http://localhost:18613/music/remote_tone.mp3";
    /**
     * Shared by every test, so it is started before the first test and closed only after the last
     * one.
     */
    private static RemoteMusicServer server;

    private final AppHost host = new AppHost();
    private final AudioCacheService cache = host.service(AudioCacheService.class);
    /**
     * Filled by the receiver that launch registers: one formatted entry per cache broadcast, in
     * arrival order. Tests compare it through the list's toString.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception
    {
        server = RemoteMusicServer.start();
    }

    @AfterClass
    public static void stopServer()
    {
        server.close();
    }

    @After
    public void finishDownloads()
    {
        // Lets any download or cache save still in flight finish inside the test that began it.
        host.settle();
    }

    private Screen launch() throws Exception
    {
        // Passing null launches the screen with no extras.
        Screen screen = new Screen(host, host.<Audio613044>launch(null).get());
        // Only the already-in-cache and error broadcasts are collected. A filter must list every
        // category an intent carries, so adding CATEGORY_DEFAULT lets broadcasts that carry it
        // still match.
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        filter.addAction(AudioCacheService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String file = intent.getStringExtra(AudioCacheService.EXTRA_FILE);
                String message = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                // Keeps only the part of the action after its last dot, then the file and the
                // error message when present. An action ending in ".ALREADY_IN_CACHE" with no
                // extras is recorded as "ALREADY_IN_CACHE"; an error adds " <uri>: <message>".
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                        + (file != null ? " " + file : "") + (message != null ? ": " + message : ""));
            }
        }, filter);
        return screen;
    }

    private CacheItem item()
    {
        // Looks up the cache entry keyed by the remote URI; tests poll its status and complete
        // flag.
        return cache.getItem(REMOTE);
    }

    private Notification downloading()
    {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The Robolectric shadow returns null when no notification with this id is posted, which
        // the assertNull checks after a download rely on.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    private void requestDownload(String uri)
    {
        // Asks AudioCacheService for a download without going through the row menu, so several
        // requests can be sent back to back.
        host.app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, host.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
    }

    private Screen download() throws Exception
    {
        // Downloads the remote track from row 3 and returns only once its status is DOWNLOADED and
        // the host has settled, for tests that need a finished download first.
        Screen screen = launch();
        screen.chooseFromRowMenu(3, "Download");
        host.pumpUntil(() -> item().status == CacheItem.Status.DOWNLOADED);
        host.settle();
        return screen;
    }

    /**
     * Writes the cache file of an earlier run, whose downloaded copy of the remote track is or is
     * not still on storage.
     */
    private void cacheFileOfAnEarlierRun(String filename, boolean fileOnStorage) throws Exception
    {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        map.setPath(REMOTE, "earlier.mp3");
        map.setKeep(REMOTE, true);
        map.setStatus(REMOTE, CacheItem.Status.DOWNLOADED);
        // Saved under the given name, where getFileStreamPath later finds it, as the pipe test
        // relies on.
        map.save(host.app, filename, new CancelSignal());
        if (fileOnStorage) {
            // The track file goes to the path the map derives for "earlier.mp3". createNewFile
            // throws when the parent directory is missing, so the directories are made first; the
            // file may stay empty because the tests only need it to exist.
            File file = new File(map.getFilePath(REMOTE));
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
    }

    @Test
    public void downloadShowsItsNotificationMarksTheRowAndSavesTheCache() throws Exception
    {
        Screen screen = launch();

        screen.pickFromRowMenu(3, "Download");
        // This first wait stops while the download runs, so the notification can be read before it
        // is removed.
        host.pumpUntil(() -> item().status == CacheItem.Status.DOWNLOADING);
        assertEquals("Downloading", downloading().extras.getString(Notification.EXTRA_TITLE));
        host.pumpUntil(() -> item().status == CacheItem.Status.DOWNLOADED);
        host.settle();

        assertTrue(item().complete);
        // The downloaded copy must have the full length of the served track.
        assertEquals(12225, new File(cache.getItemPath(REMOTE)).length());
        assertNull(downloading());
        assertTrue(screen.openRowMenu(3).contains("Delete download"));
        // A fresh map loaded from audio_cache.dat proves the completed entry reached storage, not
        // only memory.
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        saved.load(host.app, "audio_cache.dat", new CancelSignal());
        assertTrue(saved.getItem(REMOTE).complete);
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedCopy() throws Exception
    {
        Screen screen = launch();
        AudioService player = host.service(AudioService.class);

        screen.chooseFromRowMenu(3, "Download and play");
        // Once playback starts, isStreaming being false shows the player took the downloaded file
        // rather than the remote URI.
        host.pumpUntil(player::isPlaying);

        assertEquals("Remote tone", player.getNowPlayingText());
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception
    {
        Screen screen = launch();
        screen.pickFromRowMenu(3, "Download");
        // Cancelling is only tested once the download is running, hence the wait for DOWNLOADING.
        host.pumpUntil(() -> item().status == CacheItem.Status.DOWNLOADING);

        screen.pickFromRowMenu(3, "Cancel download");
        host.settle();

        assertEquals(CacheItem.Status.CANCELLED, item().status);
        assertFalse(item().complete);
        assertNull(downloading());
    }

    @Test
    public void cancelWithoutAUriStopsTheRunningDownloadAndTheQueuedOneStillRuns() throws Exception
    {
        launch();
        // Two requests are sent; the first is running by the time the cancel arrives.
        requestDownload(REMOTE);
        requestDownload(REMOTE + "?again");
        host.pumpUntil(() -> item().status == CacheItem.Status.DOWNLOADING);

        // The cancel intent carries no URI, so it targets the running download. The queued
        // "?again" download must still complete afterwards.
        host.app.startService(new Intent("com.dranelix.LaguAndmeshMP3Offline.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class));
        host.pumpUntil(() -> cache.getItem(REMOTE + "?again").status == CacheItem.Status.DOWNLOADED);
        host.settle();

        assertEquals(CacheItem.Status.CANCELLED, item().status);
        assertFalse(item().complete);
        assertTrue(cache.getItem(REMOTE + "?again").complete);
        assertNull(downloading());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception
    {
        Screen screen = download();
        File file = new File(cache.getItemPath(REMOTE));

        screen.chooseFromRowMenu(3, "Delete download");
        // The test waits for the file to vanish rather than checking at once, then settles before
        // reading the row menu.
        host.pumpUntil(() -> !file.exists());
        host.settle();

        assertFalse(item().complete);
        assertTrue(screen.openRowMenu(3).contains("Download"));
    }

    @Test
    public void cachedTrackAnswersAlreadyInCacheAndLeavesNoDownloadCounted() throws Exception
    {
        download();

        // A second request for a finished track must answer with ALREADY_IN_CACHE only and post no
        // notification.
        requestDownload(REMOTE);
        host.settle();
        assertEquals("[ALREADY_IN_CACHE]", broadcasts.toString());
        assertNull(downloading());

        // A later download ends with its notification gone: the cache hit was not counted.
        requestDownload(REMOTE + "?again");
        host.pumpUntil(() -> cache.getItem(REMOTE + "?again").status == CacheItem.Status.DOWNLOADED);
        host.settle();
        assertNull(downloading());
    }

    @Test
    public void htmlAnswerFailsTheDownload() throws Exception
    {
        launch();
        // The stub server answers this path with text/html, which the downloader must refuse by
        // MIME type.
        String page = "http://localhost:18613/page.html";

        requestDownload(page);
        host.pumpUntil(() -> cache.getItem(page).status == CacheItem.Status.ERROR);
        host.settle();

        // Error entries carry the URI as the file extra and the message after a colon, as
        // formatted by the receiver in launch.
        assertEquals("[ERROR " + page + ": Unacceptable MIME type text/html: " + page + "]", broadcasts.toString());
        assertNull(downloading());
    }

    @Test
    public void offlineRequestStartsNoDownload() throws Exception
    {
        launch();
        // Clearing the active network info makes the shadow ConnectivityManager report no
        // connection.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        requestDownload(REMOTE);
        host.settle();

        // With no network, the entry never leaves NONE and no notification is posted.
        assertEquals(CacheItem.Status.NONE, item().status);
        assertNull(downloading());
    }

    @Test
    public void cacheFileOfAnEarlierRunIsLoadedAndItsDownloadPlayed() throws Exception
    {
        // The earlier run's file is the shared audio_cache.dat and its track file exists, so the
        // screen must list the row as downloaded and play it locally.
        cacheFileOfAnEarlierRun("audio_cache.dat", true);
        Screen screen = launch();

        assertTrue(screen.openRowMenu(3).contains("Delete download"));
        screen.chooseFromRowMenu(3, "Play");
        assertFalse(host.service(AudioService.class).isStreaming());
    }

    @Test
    public void entriesAreCheckedAgainstStorageWhenTheScreenStarts() throws Exception
    {
        cacheFileOfAnEarlierRun("audio_cache.dat", true);
        // The controller is kept so the screen can later be cycled through stop and start.
        ActivityController<Audio613044> controller = host.launch(null);
        assertTrue(item().complete);

        // The track file is removed outside the cache. The restart must then let the start-up
        // check mark the entry incomplete.
        new File(cache.getItemPath(REMOTE)).delete();
        controller.pause().stop().restart().start().resume();
        host.pumpUntil(() -> !item().complete);
    }

    @Test
    public void cacheFileOfTheScreenIsMergedAndDeleted() throws Exception
    {
        // The earlier run left a cache file named for the screen, beside a shared file holding
        // another entry. Launching must merge both into the cache.
        cacheFileOfAnEarlierRun("Audio613044_cache.dat", true);
        AudioCacheMap shared = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        shared.setPath(REMOTE + "?shared", "shared.mp3");
        shared.save(host.app, "audio_cache.dat", new CancelSignal());

        launch();

        assertTrue(item().complete);
        assertTrue(cache.hasItem(REMOTE + "?shared"));
        // The screen's own file is removed after the merge, and isNotFound must then report it.
        host.pumpUntil(() -> !new File(host.app.getFilesDir(), "Audio613044_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio613044_cache.dat"));
    }

    /**
     * Collects the cache loader's broadcasts, each with the file name it carries.
     */
    private List<String> loaderBroadcasts()
    {
        List<String> loader = new ArrayList<>();
        IntentFilter filter = new IntentFilter(AudioCacheLoader.BROADCAST_CANCELLED);
        filter.addAction(AudioCacheLoader.BROADCAST_LOADED);
        filter.addAction(AudioCacheLoader.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing file name extra concatenates as "null", so a load started without one
                // is recorded as "ERROR null".
                loader.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                        + " " + intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME));
            }
        }, filter);
        return loader;
    }

    @Test
    public void cacheLoadWithoutAFileNameIsAnError()
    {
        List<String> loader = loaderBroadcasts();

        // No EXTRA_FILENAME is given.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class));
        host.settle();

        assertEquals("[ERROR null]", loader.toString());
    }

    @Test
    public void cacheLoadCancelledWhileItRunsIsReportedAndRegistersNothing() throws Exception
    {
        List<String> loader = loaderBroadcasts();
        // The track file is not needed here. Only the cache file's bytes matter: they are kept and
        // later written into the pipe.
        cacheFileOfAnEarlierRun("slow_cache.dat", false);
        File file = host.app.getFileStreamPath("slow_cache.dat");
        byte[] saved = Files.readAllBytes(file.toPath());

        // The file is a pipe, so the load waits in it until the test writes the cache file.
        file.delete();
        // mkfifo must exist on the machine running the tests and exit with status 0.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(AudioCacheLoader.EXTRA_FILENAME, file.getName()));
        // The loader's private activeTask field is read by reflection. Once it is set, the load is
        // blocked in the pipe and the cancel can be sent.
        host.pumpUntil(() -> ReflectionHelpers.getField(host.service(AudioCacheLoader.class), "activeTask") != null);
        host.app.startService(new Intent("com.dranelix.LaguAndmeshMP3Offline.AudioCacheLoader.action.CANCEL", null, host.app, AudioCacheLoader.class));
        // An always-true condition gives the cancel intent a turn before the pipe is fed.
        host.pumpUntil(() -> true);
        // Opening the pipe for writing releases the blocked read, so the cancelled task can
        // finish.
        Files.write(file.toPath(), saved);
        host.settle();

        // Only a CANCELLED broadcast may arrive, and no map may be registered under the file name.
        assertEquals("[CANCELLED slow_cache.dat]", loader.toString());
        assertNull(AudioCacheService.getCacheMap("slow_cache.dat"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception
    {
        launch();
        File target = new File(cache.getCurrentCachePath(), "other.mp3");
        target.getParentFile().mkdirs();

        // FileDownloader is started directly with a target path and another cache file name, so
        // the finished download must be recorded in that file.
        host.app.startService(new Intent(host.app, FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, REMOTE)
                .putExtra(AudioCacheService.EXTRA_TO_PATH, target.getPath())
                .putExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME, "other_cache.dat"));
        // The other cache file appearing on storage marks the end of the recorded download.
        host.pumpUntil(() -> host.app.getFileStreamPath("other_cache.dat").exists());
        host.settle();

        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        other.load(host.app, "other_cache.dat", new CancelSignal());
        assertTrue(other.getItem(REMOTE).complete);
        assertEquals(target.getPath(), other.getFilePath(REMOTE));
        // The entry goes only to other_cache.dat, never into the screen's cache.
        assertFalse(cache.hasItem(REMOTE));
    }
}
