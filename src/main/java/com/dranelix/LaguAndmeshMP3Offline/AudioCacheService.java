/*
 * Keeps an in-memory cache map of downloaded audio for one current cache file, and drives separate
 * services that download files (FileDownloader), record downloads in other cache files
 * (AudioCacheUpdater), and load and save maps (AudioCacheLoader, AudioCacheSaver). Results come
 * back as local broadcasts to four inner receivers, which update the map, the pending-download set
 * and a counter that keeps one foreground notification alive while downloads run. Clients get
 * results through this service's own broadcasts and the status listener. Maps are handed to the
 * loader and saver through a static registry keyed by filename. Loading and saving each track one
 * filename in flight and ignore results for other names.
 */
package com.dranelix.LaguAndmeshMP3Offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A started and bound service that also implements CacheListener; every map it owns gets this
 * service's delete callback and status listener attached, so map changes turn into broadcasts from
 * here.
 */
public class AudioCacheService extends Service implements CacheListener
{
    /**
     * Capacity passed to every AudioCacheMap this service creates when no registered map exists.
     */
    private final static int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Static, so it outlives any one service instance; created lazily on the first registration
     * and shared with the loader and saver, which look maps up by filename through getCacheMap.
     */
    private static Map<String,AudioCacheMap> cacheMapsByName;

    // Downloader
    public final boolean download(String from_uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A second request for a URI already in flight returns true without starting another
        // downloader, notification or counter increment, so activeDownloadCount stays at one per
        // queued download.
        if(isPendingDownload(from_uri)) {
            // Returning true here because it's already downloading
            return true;
        }

        // A missing map or a null or empty URI falls through to false without touching any state.
        if((cacheMap != null) && (from_uri != null) && (from_uri.length() > 0)) {
            // The map's cached flag alone is not trusted: if its file has gone from disk, the code
            // falls through and downloads again, which returns false when offline.
            if(!overwrite && cacheMap.isCached(from_uri)) {
                // Use the cached copy
                String to_uri = cacheMap.getFilePath(from_uri);
                File file = new File(to_uri);
                if(file.exists()) {
                    // The status is set to READY before ALREADY_IN_CACHE is broadcast, so a
                    // receiver that asks the map sees the final status.
                    cacheMap.setStatus(from_uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(from_uri, to_uri);
                    return true;
                }
            }

            // Offline requests queue nothing and return false, even when the map still lists the
            // URI.
            if(ConnectionChecker.isOnline()) {
                // QUEUED is set before the downloader starts, so the later DOWNLOADING,
                // DOWNLOADED, CANCELLED or ERROR broadcasts always follow it.
                cacheMap.setStatus(from_uri, CacheItem.Status.QUEUED);

                File dir_file = new File(cacheMap.getDirectory());
                // The cache directory is created on demand; the result of mkdirs is not checked,
                // and a failure would only show up when the downloader writes.
                dir_file.mkdirs();
                String path = cacheMap.newFilename(from_uri);
                // The new name is stored first and the downloader's target is then read back
                // through getFilePath, so the file is written where the map will look for it
                // later.
                cacheMap.setPath(from_uri, path);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, from_uri);
                downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(from_uri));
                // Restricts the download to audio content types.
                downloadIntent.putExtra("com.dranelix.LaguAndmeshMP3Offline.extra.ACCEPT_HEADER","audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the download with the cache file that was current when it started;
                // FileDownloaderReceiver compares this with currentFilename to decide whether the
                // result belongs to this map or goes to AudioCacheUpdater.
                downloadIntent.putExtra("com.dranelix.LaguAndmeshMP3Offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.dranelix.LaguAndmeshMP3Offline.extra.TIMESTAMP", System.currentTimeMillis());

                if(autoplayIntent != null) {
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT,autoplayIntent);
                }

                // The downloader is always told not to overwrite; the overwrite argument only
                // decides whether the cached-copy check above is skipped.
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);

                ArrayList<String> unacceptable_mimes = new ArrayList<String>();
                // An HTML response (for example an error page served in place of the audio) is
                // listed as unacceptable.
                unacceptable_mimes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.dranelix.LaguAndmeshMP3Offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mimes);

                startService(downloadIntent);

                // The foreground notification is started, and activeDownloadCount incremented, only
                // for a queued download, which a DOWNLOADED, CANCELLED or ERROR broadcast matches.
                NotificationCompat.Builder builder = getNotificationBuilder();
                // The text starts empty; PROGRESS broadcasts fill in the file name and the
                // progress bar on the same builder.
                builder.setContentText("");
                // Increments activeDownloadCount; each terminal broadcast for this URI decrements
                // it, and the last one stops the foreground state.
                startForegroundNotification(builder.build());

                // Added after the downloader is started, so isPendingDownload covers the URI from
                // this point on.
                addPendingDownload(from_uri);

                return true;
            }
        }

        // Reached on a null map, an empty URI, or offline with no usable cached copy.
        return false;
    }

    /**
     * Reads the per-name flag that markNotFound writes, with the key made of a fixed prefix plus
     * the filename; an empty name or a missing key gives false.
     */
    static boolean isNotFound(Context context, String filename)
    {
        if(filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                // The default false means names never marked read as found.
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }

        return false;
    }

    /**
     * Sets the flag that isNotFound reads; nothing in this class clears it, so once set it stays
     * for that name.
     */
    private static void markNotFound(Context context, String filename)
    {
        if((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(
                    SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply writes in the background, so the flag is visible to later reads in
                    // this process at once while the disk write finishes later.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers a map under a filename, or removes the entry when the map is null; null or empty
     * names are ignored and the registry is created on first use.
     */
    static public void registerCacheMap(String filename, AudioCacheMap cacheMap)
    {
        if((filename != null) && (filename.length() > 0)) {
            if(cacheMapsByName == null) {
                cacheMapsByName = new ConcurrentHashMap<String,AudioCacheMap>();
            }

            if(cacheMapsByName != null) {
                if (cacheMap != null) {
                    cacheMapsByName.put(filename, cacheMap);
                } else {
                    cacheMapsByName.remove(filename);
                }
            }
        }
    }

    /**
     * Returns the registered map for a filename, or null for an empty name, an empty registry or
     * an unknown name.
     */
    static public AudioCacheMap getCacheMap(String filename)
    {
        AudioCacheMap cacheMap = null;

        if((filename != null) && (filename.length() > 0)) {
            if(cacheMapsByName != null) {
                cacheMap = cacheMapsByName.get(filename);
            }
        }

        return cacheMap;
    }

    /**
     * Private preferences file that holds only the not-found flags.
     */
    private final static String SHARED_PREFERENCES_NAME = "AudioCacheService";

    /**
     * Downloads and caches a file.
     *
     * @param from_url Original URL of the file to download.
     * @return true if the file is already cached or its download was started, otherwise false.
     */
    public final boolean downloadDefault(String from_url)
    {
        // Shorthand for download with no overwrite, no autoplay and no autoplay intent.
        return download(from_url, false, false,null);
    }

    /**
     * Returns false for a missing map or empty URI, and also whenever offline. When the item is
     * cached it returns true at once; the actual deletion result arrives later through the
     * callback as DELETED or an error broadcast.
     */
    public final boolean deleteItem(final String from_url)
    {
        if((cacheMap == null) ||
                (from_url == null) || (from_url.length() <= 0)) {
            return false;
        }

        // Deletion is only attempted while online; offline calls return false and leave the item
        // untouched.
        if(ConnectionChecker.isOnline()) {
            if (cacheMap.isCached(from_url)) {
                final String path = cacheMap.getFilePath(from_url);
                if ((path != null) && (path.length() > 0)) {
                    File file = new File(path);
                    if (file.exists()) {

                        // Runs after the FileDeleter task ends; on success the item loses its keep
                        // flag and goes back to READY before DELETED is broadcast, on failure only
                        // an error message naming the path is broadcast.
                        FileDeleter.Callback callback = new FileDeleter.Callback() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    cacheMap.setKeep(from_url, false);
                                    cacheMap.setStatus(from_url, CacheItem.Status.READY);
                                    broadcastDeleted(from_url, path);
                                } else {
                                    broadcastErrorMessage(from_url,
                                            AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        };

                        FileDeleter deleter = new FileDeleter(callback);
                        deleter.execute(path);
                    }
                    else {
                        // The file is already gone, so the map is reset the same way as after a
                        // delete, but no DELETED broadcast is sent.
                        cacheMap.setKeep(from_url, false);
                        cacheMap.setStatus(from_url, CacheItem.Status.READY);
                    }
                }

                // True whenever the map reports the item cached, even when its stored path was
                // empty and nothing was deleted.
                return true;
            }
        }

        return false;
    }

    /******************************************************************************
     * File Downloading
     * ***************************************************************************/
    static final String CHANNEL_ID = "audio_cache";
    /**
     * Number of downloads started by download() that still await a terminal broadcast. Each
     * decrement is clamped at zero; reaching zero saves the current cache if changed and drops the
     * foreground notification. Example: two queued downloads give 2, the first DOWNLOADED gives 1,
     * the second gives 0 and stops the foreground state.
     */
    private int activeDownloadCount = 0;
    /**
     * Set in onCreate; PROGRESS updates go through it.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates change the same notification that startForeground
     * shows.
     */
    private NotificationCompat.Builder notificationBuilder = null;

    /**
     * Lazily builds an ongoing, low-key download notification on CHANNEL_ID; later callers change
     * its text and progress in place.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    ;
        }

        return notificationBuilder;
    }

    /**
     * All downloads share one notification id, so a new download replaces the shown notification
     * rather than adding another.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * URIs whose terminal result still affects activeDownloadCount; created lazily and reset to
     * null when it empties. Receivers registered through LocalBroadcastManager run on the main
     * thread, which is where this set is changed.
     */
    private Set<String> pendingDownloads;
    private void addPendingDownload(String from_uri) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(from_uri);
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPendingDownload(String from_uri) {
        return (pendingDownloads != null) &&
                (from_uri != null) &&
                (pendingDownloads.contains(from_uri));
    }

    /**
     * Handles the downloader's DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR broadcasts.
     * Each action is tested in turn and at most one matches a given intent.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Downloads started for the current cache file are processed here,
            // others are handed over to AudioCacheUpdater
            String cacheFilename = intent.getStringExtra("com.dranelix.LaguAndmeshMP3Offline.extra.AUDIO_CACHE_FILENAME");
            // An intent without the tag counts as not current; it is then handled only if the
            // current map already knows the URI.
            boolean isCurrentCacheFile = false;
            if(cacheFilename != null && cacheFilename.equals(currentFilename)) {
                isCurrentCacheFile = true;
            }

            if ("com.dranelix.LaguAndmeshMP3Offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if((from_uri != null) && (from_uri.length() > 0)) {
                    // A download for another cache file whose URI is unknown to the current map is
                    // ignored here.
                    if(!isCurrentCacheFile && !cacheMap.hasItem(from_uri)) {
                        return;
                    }

                    final String to_uri = intent.getStringExtra(EXTRA_TO_PATH);

                    // The URI enters the pending set even when it was started from another cache
                    // file; activeDownloadCount is not changed here.
                    cacheMap.setStatus(from_uri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(from_uri);

                    AudioCacheService.this.broadcastDownloading(from_uri, to_uri);
                }
            }

            if ("com.dranelix.LaguAndmeshMP3Offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if((from_uri != null) && (from_uri.length() > 0)) {

                    // The current map records the download when it started for the current file or
                    // when the map already has the URI; both branches below can run for one
                    // broadcast.
                    if(isCurrentCacheFile || cacheMap.hasItem(from_uri)) {
                        final String to_uri = intent.getStringExtra(EXTRA_TO_PATH);

                        // Marks the downloaded file to be kept before DOWNLOADED is set, so
                        // listeners reacting to the status see the keep flag already set.
                        cacheMap.setKeep(from_uri, true);
                        cacheMap.setStatus(from_uri, CacheItem.Status.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                        // The autoplay intent is sent once the file is in place; a cancelled
                        // PendingIntent is ignored and processing continues.
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }

                        // Taken before the URI is removed below; a download for the current file
                        // counts even if its URI never reached the pending set.
                        boolean wasPending = isCurrentCacheFile || isPendingDownload(from_uri);

                        // Emptying the set resets it to null, the same state as before any
                        // download.
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Sent before the counter update, so listeners hear about the file before
                        // any save or notification removal.
                        AudioCacheService.this.broadcastDownloaded(from_uri, to_uri);

                        // Only downloads counted as pending release a slot, so unrelated
                        // broadcasts cannot lower the counter.
                        if(wasPending) {
                            activeDownloadCount--;
                            if(activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads started for another cache file are forwarded even when the current
                    // map also handled them, so that file's own map records them too.
                    if(!isCurrentCacheFile) {

                        // Let AudioCacheUpdater record the download in the cache file it belongs to
                        final String to_uri = intent.getStringExtra(EXTRA_TO_PATH);

                        // Forwarding needs the tag, the URI and the target path; if any is missing
                        // the result is dropped for that file.
                        if (cacheFilename != null && !cacheFilename.isEmpty() && from_uri != null &&
                                !from_uri.isEmpty() && to_uri != null && !to_uri.isEmpty()) {
                            Intent sendIntent = new Intent("com.dranelix.LaguAndmeshMP3Offline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // Copies all original extras. AudioCacheUpdater then reports back
                                // through its SAVED broadcast, where autoplay is handled unless
                                // the current map already handled it above.
                                sendIntent.putExtras(intent.getExtras());
                                // The current map already sent the autoplay intent above; without
                                // the flag the updater's SAVED broadcast reads autoplay as false
                                // and does not send it a second time.
                                if (cacheMap.hasItem(from_uri)) {
                                    sendIntent.removeExtra(EXTRA_AUTOPLAY);
                                }
                            }

                            sendIntent.putExtra("com.dranelix.LaguAndmeshMP3Offline.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            sendIntent.putExtra("com.dranelix.LaguAndmeshMP3Offline.extra.KEY", from_uri);
                            // KEY and PATH are the names AudioCacheUpdaterReceiver reads back from
                            // the SAVED broadcast.
                            sendIntent.putExtra("com.dranelix.LaguAndmeshMP3Offline.extra.PATH", to_uri);
                            // Started as a foreground service because this may run while the app
                            // is in the background.
                            ContextCompat.startForegroundService(AudioCacheService.this, sendIntent);
                        }
                    }
                }
            }

            if("com.dranelix.LaguAndmeshMP3Offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if((from_uri != null) && (from_uri.length() > 0)) {
                    // Progress is shown for the same downloads that DOWNLOADED would handle.
                    if(isCurrentCacheFile || cacheMap.hasItem(from_uri)) {
                        // Now update the notification with the progress
                        final long progress = intent.getLongExtra("com.dranelix.LaguAndmeshMP3Offline.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.dranelix.LaguAndmeshMP3Offline.extra.TOTAL_BYTES", 0);

                        String to_uri = intent.getStringExtra(EXTRA_TO_PATH);
                        String asset_name = "";

                        // The shown name is the text after the last '/', or after the last '\\' if
                        // there is no '/'. Example: "/data/cache/track.mp3" gives "track.mp3"; a
                        // path with neither separator is shown whole, and a null path leaves it
                        // empty.
                        if (to_uri != null) {
                            int index = to_uri.lastIndexOf('/');
                            if (index < 0) {
                                index = to_uri.lastIndexOf('\\');
                            }

                            if (index >= 0) {
                                asset_name = to_uri.substring(index + 1);
                            } else {
                                asset_name = to_uri;
                            }
                        }

                        // The byte counts are narrowed to int because setProgress takes int
                        // arguments.
                        Notification notification = getNotificationBuilder()
                                .setContentText(asset_name)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the foreground notification's id, so the ongoing notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.dranelix.LaguAndmeshMP3Offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if((from_uri != null) && (from_uri.length() > 0)) {
                    if(isCurrentCacheFile || cacheMap.hasItem(from_uri)) {
                        // The status changes for any handled download, but the pending set and
                        // counter change only for pending or current-file downloads.
                        cacheMap.setStatus(from_uri, CacheItem.Status.CANCELLED);
                        if(isCurrentCacheFile || isPendingDownload(from_uri)) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(from_uri);
                                if(pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloadCount--;
                            if(activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.dranelix.LaguAndmeshMP3Offline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if((from_uri != null) && (from_uri.length() > 0)) {
                    if(isCurrentCacheFile || cacheMap.hasItem(from_uri)) {
                        // ERROR is set on the map first, then announced either with the
                        // downloader's message or as a generic error without a file.
                        cacheMap.setStatus(from_uri, CacheItem.Status.ERROR);
                        // Broadcast the error status
                        String error_message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                        // A non-empty FileDownloader message is re-broadcast with the URI.
                        if ((error_message != null) && (error_message.length() > 0)) {
                            broadcastErrorMessage(from_uri, error_message);
                        } else {
                            broadcastError();
                        }
                        // Releases the slot the same way as DOWNLOADED and CANCELLED, so a failed
                        // download does not keep the notification alive.
                        if(isCurrentCacheFile || isPendingDownload(from_uri)) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(from_uri);
                                if(pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloadCount--;
                            if(activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /******************************************************************************
     * File Updating
     * ***************************************************************************/

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * Handles AudioCacheUpdater's results for downloads forwarded from FileDownloaderReceiver.
         * SAVED always ends in a DOWNLOADED broadcast; CANCELLED and ERROR only release a pending
         * slot and send nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            boolean autoPlay;
            PendingIntent autoPlayIntent;

            if ("com.dranelix.LaguAndmeshMP3Offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String from_uri = intent.getStringExtra("com.dranelix.LaguAndmeshMP3Offline.extra.KEY");
                // Without a key the result cannot be tied to a download and is dropped.
                if ((from_uri == null) || (from_uri.length() <= 0)) {
                    return;
                }

                final String to_uri = intent.getStringExtra("com.dranelix.LaguAndmeshMP3Offline.extra.PATH");

                // The flag is only present when FileDownloaderReceiver forwarded it, which it
                // skips when the current map already handled autoplay.
                autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                if (autoPlay){
                    autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if(autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException e) {

                        }
                    }
                }

                //If this is a pending download, remove it from the pending set and
                //decrement the activeDownloadCount
                if(isPendingDownload(from_uri)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(from_uri);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // DOWNLOADED goes out in both branches; being pending only decides whether a
                    // foreground slot is released.
                    AudioCacheService.this.broadcastDownloaded(from_uri, to_uri);

                    activeDownloadCount--;
                    if(activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
                else {
                    AudioCacheService.this.broadcastDownloaded(from_uri, to_uri);
                }
            } else if ("com.dranelix.LaguAndmeshMP3Offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update releases the slot of a pending download so the notification
                // can end; no status or broadcast is sent.
                final String from_uri = intent.getStringExtra("com.dranelix.LaguAndmeshMP3Offline.extra.KEY");

                if ((from_uri != null) && (from_uri.length() > 0) && isPendingDownload(from_uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from_uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.dranelix.LaguAndmeshMP3Offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled like a cancelled one: the slot is released, but
                // nothing is broadcast.
                final String from_uri = intent.getStringExtra("com.dranelix.LaguAndmeshMP3Offline.extra.KEY");

                if ((from_uri != null) && (from_uri.length() > 0) && isPendingDownload(from_uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from_uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /******************************************************************************
     * File Loading
     * ***************************************************************************/
    private String loadingFilename;
    /**
     * Name of the cache file being saved, or empty when idle. startSave refuses a second save of
     * the same name, and AudioCacheSaverReceiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * A load waiting for a save to finish; any save outcome starts it and clears it, and loadCache
     * also clears it when it starts that name.
     */
    private String queuedFilename = "";

    /**
     * Handles AudioCacheLoader's LOADED, CANCELLED, FILE_NOT_FOUND and ERROR broadcasts. A
     * MERGE_AND_DELETE extra splits each action into two flows: merging another file's map into
     * the current one, or making a loaded file current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.dranelix.LaguAndmeshMP3Offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if((filename != null) && (filename.length() > 0)) {
                    // In the merge flow the loaded file is folded into the current map and then
                    // removed.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.dranelix.LaguAndmeshMP3Offline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean mergedAndConsumed = false;

                        // A merge request for the current file itself is not consumed and
                        // broadcasts nothing.
                        if ((filename.length() > 0) && (!filename.equals(currentFilename))) {
                            // Depends on the loader having registered the loaded map under this
                            // filename; with no registered map nothing happens.
                            AudioCacheMap newCacheMap = getCacheMap(filename);
                            if (newCacheMap != null) {
                                // The loaded map becomes the current one, so it takes over this service's callbacks
                                newCacheMap.deleteCallback = deleteCallback;
                                newCacheMap.statusListener = cacheListener;

                                // When the loaded map is already the current one, no merge runs
                                // and only the bookkeeping below happens.
                                if (newCacheMap != cacheMap) {
                                    if (cacheMap != null) {
                                        // The old current map's entries go into the loaded map,
                                        // which then replaces it as current.
                                        newCacheMap.mergeInto(cacheMap);
                                    }

                                    // The current map is replaced but currentFilename is not, so
                                    // the next line registers the merged map under the current
                                    // name, and later saves of that name write it.
                                    cacheMap = newCacheMap;
                                }

                                registerCacheMap(currentFilename, cacheMap);

                                // The loaded file is resolved in the app's private files
                                // directory.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();

                                // Delete the file that was loaded
                                if (file.exists()) {
                                    // The deletion result is not used.
                                    FileDeleter.Callback callback = new FileDeleter.Callback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // The result is not needed here
                                        }
                                    };

                                    FileDeleter deleter = new FileDeleter(callback);
                                    deleter.execute(path);
                                }

                                // Marks the merged name as not found, so isNotFound reports true
                                // for it from now on.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename.length() > 0) {
                                    if (cacheMapsByName != null) {
                                        // Drops the registry entry for the merged name, the same
                                        // effect as registerCacheMap with a null map.
                                        cacheMapsByName.remove(filename);
                                    }
                                }

                                mergedAndConsumed = true;
                            }
                        }

                        if(mergedAndConsumed) {
                            // Raising lastActivityTime makes hasUnsavedChanges true, so the next
                            // saveCurrentCache writes the merged map.
                            lastActivityTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    } else {
                        // Loads of names other than the current one are ignored in this flow.
                        if (filename.equals(currentFilename)) {
                            // If the loader registered no map, setCurrentCache creates an empty
                            // one and calls loadCache; since loadingFilename still equals this
                            // name until cleared below, that call returns at once rather than
                            // loading again.
                            setCurrentCache(filename, true);

                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }

                            lastActivityTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            // Cleared only after setCurrentCache, which keeps the reload guard
                            // above in effect.
                            loadingFilename = "";
                        }
                    }
                }
            } else if("com.dranelix.LaguAndmeshMP3Offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load this service is tracking is reported as cancelled.
                if((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            } else if("com.dranelix.LaguAndmeshMP3Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean mergeAndDelete = intent.getBooleanExtra("com.dranelix.LaguAndmeshMP3Offline.extra.MERGE_AND_DELETE", false);
                // A merge source that is missing is only flagged, so isNotFound reports it; no
                // error broadcast is sent.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            } else if("com.dranelix.LaguAndmeshMP3Offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.dranelix.LaguAndmeshMP3Offline.extra.MERGE_AND_DELETE", false);
                // Errors while loading a merge source are ignored; only the tracked non-merge load
                // reports an error.
                if (!mergeAndDelete) {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /******************************************************************************
     * Loading / Saving Status Receivers
     * ***************************************************************************/
    String currentFilename = "";
    /**
     * Raised on every status change and after each load or merge; compared with lastSaveTime by
     * hasUnsavedChanges.
     */
    private long lastActivityTime;
    /**
     * Set when a save this service started completes; both start at zero, so a fresh service has
     * no unsaved changes.
     */
    private long lastSaveTime;

    /**
     * START only brings the service up; onStartCommand does nothing else for it.
     */
    public static final String ACTION_START = "com.dranelix.LaguAndmeshMP3Offline.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.dranelix.LaguAndmeshMP3Offline.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.dranelix.LaguAndmeshMP3Offline.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.dranelix.LaguAndmeshMP3Offline.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.dranelix.LaguAndmeshMP3Offline.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.dranelix.LaguAndmeshMP3Offline.AudioCache.action.DELETE";

    /**
     * Actions this service broadcasts through the local broadcast manager; all carry
     * CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.dranelix.LaguAndmeshMP3Offline.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_CANCELLED = "com.dranelix.LaguAndmeshMP3Offline.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED = "com.dranelix.LaguAndmeshMP3Offline.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_DOWNLOADED = "com.dranelix.LaguAndmeshMP3Offline.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.dranelix.LaguAndmeshMP3Offline.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.dranelix.LaguAndmeshMP3Offline.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_LOADED = "com.dranelix.LaguAndmeshMP3Offline.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.dranelix.LaguAndmeshMP3Offline.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_STATUS_CHANGE = "com.dranelix.LaguAndmeshMP3Offline.AudioCache.broadcast.STATUS_CHANGE";

    // input extras
    public static final String EXTRA_FROM_URI = "com.dranelix.LaguAndmeshMP3Offline.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.dranelix.LaguAndmeshMP3Offline.extra.TO_PATH";
    public static final String EXTRA_FILENAME = "com.dranelix.LaguAndmeshMP3Offline.extra.FILENAME";
    /**
     * With this set, SAVE_CACHE writes only when hasUnsavedChanges is true.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.dranelix.LaguAndmeshMP3Offline.extra.ONLY_IF_CHANGED";
    /**
     * Makes download() skip the cached-copy check and fetch again.
     */
    public static final String EXTRA_OVERWRITE = "com.dranelix.LaguAndmeshMP3Offline.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.dranelix.LaguAndmeshMP3Offline.extra.AUTOPLAY";
    /**
     * A PendingIntent sent once the download is recorded, when AUTOPLAY is also set.
     */
    public static final String EXTRA_AUTOPLAY_INTENT = "com.dranelix.LaguAndmeshMP3Offline.extra.AUTOPLAY_INTENT";

    // output extras
    public static final String EXTRA_STATUS = "com.dranelix.LaguAndmeshMP3Offline.extra.STATUS";
    /**
     * Holds the item's URL in STATUS_CHANGE and ERROR broadcasts; empty for generic errors.
     */
    public static final String EXTRA_FILE = "com.dranelix.LaguAndmeshMP3Offline.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.dranelix.LaguAndmeshMP3Offline.extra.ERROR_MESSAGE";

    /**
     * Package-level access to the capacity used for new maps.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Handles AudioCacheSaver's SAVED, CANCELLED and ERROR results. Each clears savingFilename and
     * then starts any queued load; only SAVED updates lastSaveTime, so after a cancelled or failed
     * save the changes still count as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dranelix.LaguAndmeshMP3Offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Ignore results for files this service is not saving
                if ((filename == null) || (!filename.equals(savingFilename))) {
                    return;
                }
                lastSaveTime = System.currentTimeMillis();

                broadcastSaved(filename);

                // Cleared before a queued load starts, so a save of the same name is accepted
                // again.
                savingFilename = "";

                // If the queuedFilename is not empty, start loading the cache for the queuedFilename
                if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                    loadCache(queuedFilename);
                    // Also clears the queue when loadCache returned early because that name was
                    // already loading.
                    queuedFilename = "";
                }
            } else if ("com.dranelix.LaguAndmeshMP3Offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Ignore results for files this service is not saving
                if ((filename == null) || (!filename.equals(savingFilename))) {
                    return;
                }

                broadcastCancelled(filename);

                // Like SAVED, but lastSaveTime stays the same, so the next saveCurrentCache tries
                // again.
                savingFilename = "";

                // If the queuedFilename is not empty, start loading the cache for the queuedFilename
                if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                    loadCache(queuedFilename);
                    queuedFilename = "";
                }
            } else if ("com.dranelix.LaguAndmeshMP3Offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Ignore results for files this service is not saving
                if ((filename == null) || (!filename.equals(savingFilename))) {
                    return;
                }

                broadcastError();

                savingFilename = "";

                // If the queuedFilename is not empty, start loading the cache for the queuedFilename
                if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                    loadCache(queuedFilename);
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Set in onCreate; every broadcast and receiver here uses it, so none of them leave the app
     * process.
     */
    LocalBroadcastManager localBroadcastManager;

    /* Receivers */

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver is created and registered once in onCreate and unregistered in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;


    /**
     * Receives every status change after it is broadcast, when not null.
     */
    private CacheListener.StatusListener statusListener;

    /**
     * Each bind gets a new binder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Runs before any onStartCommand, so the broadcast manager, connectivity checker, notification
     * channel and receivers all exist before downloads, loads or saves start.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Must run before download() or deleteItem() call ConnectionChecker.isOnline.
        ConnectionChecker.init(getApplicationContext());

        notificationManager = (NotificationManager) this.getSystemService(
                Context.NOTIFICATION_SERVICE);

        // Notification channels exist from Android O on; without the channel the foreground
        // notification would not show there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelDescription = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelDescription,
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, no badge, lights or vibration, hidden on the lock screen: the
            // download notification stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);

            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already made a map, so this only replaces a null map or the
        // DEFAULT one with a fresh map.
        if((cacheMap == null) ||
                (cacheMap == AudioCacheMap.DEFAULT)) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }

        // Set here rather than in the field initializer, since cacheListener is declared after
        // cacheMap and is still null when cacheMap is built.
        cacheMap.statusListener = cacheListener;

        // Register file downloader receiver
        if(downloaderReceiver == null) {
            // Each filter lists every action its receiver handles; an action missing here would
            // never reach the receiver.
            IntentFilter filter = new IntentFilter("com.dranelix.LaguAndmeshMP3Offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dranelix.LaguAndmeshMP3Offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dranelix.LaguAndmeshMP3Offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dranelix.LaguAndmeshMP3Offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dranelix.LaguAndmeshMP3Offline.FileDownloader.broadcast.ERROR");
            // A broadcast that carries no categories still matches a filter with a category, and
            // the broadcasts here carry none or CATEGORY_DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranelix.LaguAndmeshMP3Offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dranelix.LaguAndmeshMP3Offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dranelix.LaguAndmeshMP3Offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so the first save of any name is accepted.
                savingFilename = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranelix.LaguAndmeshMP3Offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dranelix.LaguAndmeshMP3Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dranelix.LaguAndmeshMP3Offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dranelix.LaguAndmeshMP3Offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight.
                loadingFilename = "";
            }
        }

        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranelix.LaguAndmeshMP3Offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dranelix.LaguAndmeshMP3Offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dranelix.LaguAndmeshMP3Offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Only delegates; running downloads are not stopped when the task is removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Unregisters all receivers first, so results that arrive during shutdown are dropped. The
     * save is started before the map is detached and released.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSave registers the map by filename, so the saver can still fetch it after the field
        // is nulled below.
        saveCurrentCache();

        if (cacheMap != null) {
            // Detaches this service's callbacks, so a map still in the registry no longer calls
            // into this instance.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }

        // Clear and dereference the cache map
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Dispatches the public ACTION_ intents. START and SET_ITEM need no work here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty name falls back to the current cache file; if both are empty, startSave
            // returns without saving.
            if(((filename == null) || (filename.length() == 0)) &&
                    (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }

            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

            // Without ONLY_IF_CHANGED the save runs even when nothing changed.
            if(!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Same fallback as for saving, so LOAD_CACHE with no name reloads the current file.
            if(((filename == null) || (filename.length() == 0)) &&
                    (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }

            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            String from_uri = intent.getStringExtra(EXTRA_FROM_URI);

            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            // The boolean result is not reported back to the sender; the outcome arrives as
            // broadcasts.
            download(from_uri, overwrite, autoplay, pendingIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String from_uri = intent.getStringExtra(EXTRA_FROM_URI);

            deleteItem(from_uri);
        }

        // The system does not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;

    }

    /**
     * Starts AudioCacheSaver for one name. Empty names, a null map or a save already running for
     * the same name are ignored. The map is registered under the name first, because the saver
     * gets only the filename and must look the map up.
     */
    private void startSave(String filename, AudioCacheMap cacheMap)
    {
        if ((filename == null) || (filename.length() <= 0)) {
            return;
        }

        if ((cacheMap == null) || (filename.equals(savingFilename))) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);

        registerCacheMap(filename, cacheMap);

        intent.putExtra(EXTRA_FILENAME, filename);

        // Set before the saver starts, so its result broadcast matches this name.
        savingFilename = filename;

        // Started as a foreground service, so it can run while the app is in the background.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts AudioCacheLoader for one name, ignoring empty names and a load already running for
     * the same name. The loader gets only the filename; results arrive at
     * AudioCacheLoaderReceiver.
     */
    final void loadCache(String filename)
    {
        if ((filename == null) || (filename.length() <= 0) || (filename.equals(loadingFilename))) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // Set before the loader starts, so its result broadcast matches this name.
        loadingFilename = filename;

        startService(intent);

        // Starting the queued name here keeps a later save from starting it again.
        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * Makes a filename current. With no registered map it installs an empty one, registers it and
     * starts a load, whose LOADED broadcast calls back here. With a registered map it attaches
     * this service's callbacks, optionally merges the old map in, and switches to it.
     */
    final void setCurrentCache(String filename, boolean merge)
    {
        AudioCacheMap newCacheMap = getCacheMap(filename);
        if (newCacheMap == null) {
            // Nothing loaded yet: start with an empty map and load the file
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cacheMap.statusListener = cacheListener;
            registerCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            newCacheMap.deleteCallback = deleteCallback;
            newCacheMap.statusListener = cacheListener;

            // Merging is skipped when asked not to, when there is no old map, or when the
            // registered map is already current.
            if (merge && (cacheMap != null) && (newCacheMap != cacheMap)) {
                newCacheMap.mergeInto(cacheMap);
            }

            cacheMap = newCacheMap;
        }

        // Set in both branches, so downloads started afterwards are tagged with this name.
        currentFilename = filename;
    }

    /**
     * True when the last activity is newer than the last completed save. Example: activity at 5000
     * ms and save at 4000 ms gives true; a save at 6000 ms gives false.
     */
    private boolean hasUnsavedChanges() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Starts a save whatever hasUnsavedChanges says; the ONLY_IF_CHANGED check is made by the
     * caller.
     */
    final void saveCache(String filename)
    {
        startSave(filename, cacheMap);
    }

    /**
     * Saves the current map under currentFilename only when it changed; called after the last
     * download ends and from onDestroy.
     */
    private void saveCurrentCache()
    {
        if(hasUnsavedChanges()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * False when the service has no map, as after onDestroy.
     */
    public final boolean isFileAvailable(String url) {
        if(cacheMap != null) {
            return cacheMap.isCached(url);
        }

        return false;
    }

    /**
     * Empty when the service has no map.
     */
    public final String getCurrentCachePath() {
        if(cacheMap != null) {
            return cacheMap.getDirectory();
        }

        return "";
    }

    public final String getItemPath(String url) {
        if(cacheMap != null) {
            return cacheMap.getFilePath(url);
        }

        return "";
    }

    /**
     * Full path of a cache item's stored file, which is kept relative to the cache directory.
     */
    public final String getCacheFilePath(String storedPath) {
        return new File(getCurrentCachePath(), storedPath).getAbsolutePath();
    }

    public final String getItemPathAlt(String url) {
        if(cacheMap != null) {
            return cacheMap.getFilePathAlt(url);
        }

        return "";
    }

    /**
     * Given to every map this service makes current; turns deletions reported by the map into
     * DELETED or error broadcasts. It must be declared before cacheMap, which uses it in its
     * initializer.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {

        @Override
        public final void onDeleted(String from_uri, String to_uri, boolean result) {
            if (result) {
                broadcastDeleted(from_uri, to_uri);
            } else {
                broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, to_uri));
            }
        }
    };

    /**
     * Built when the instance is built; onCreate replaces it only if it is null or DEFAULT, and
     * onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    /**
     * Attached to every current map; each status change marks unsaved changes, broadcasts
     * STATUS_CHANGE, then calls the external listener.
     */
    private CacheListener.StatusListener cacheListener = new CacheListener.StatusListener() {
        @Override
        public final void onStatusChanged(String url, CacheItem.Status status) {
            // This timestamp is what makes saveCurrentCache and ONLY_IF_CHANGED saves write after
            // any status change.
            lastActivityTime = System.currentTimeMillis();

            // Broadcast the STATUS_CHANGE event for the new status
            broadcastStatusChange(url, status);

            //Send to Status Listener also
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * Each setter below passes through to the current map and does nothing when there is none.
     */
    public final void setItemProgress(String url, int progress) {
        if(cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }

    public final void setItemProgressStatus(String url, int progress, CacheItem.Status status) {
        if(cacheMap != null) {
            cacheMap.setProgressStatus(url, progress, status);
        }
    }

    public final void setItemKeep(String url, boolean keep) {
        if(cacheMap != null) {
            cacheMap.setKeep(url, keep);
        }
    }

    public final void setItemStatus(String url, CacheItem.Status status) {
        if(cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    public final CacheItem getItem(String url) {
        if(cacheMap != null) {
            return cacheMap.getItem(url);
        }

        // An empty item, not null, when there is no map, so callers need no null check.
        return CacheItem.empty();
    }

    public final boolean hasItem(String url) {
        if(cacheMap != null) {
            return cacheMap.hasItem(url);
        }

        return false;
    }

    /**
     * Sends the status by enum name in EXTRA_STATUS and the item's URL in EXTRA_FILE.
     */
    private void broadcastStatusChange(String file_path, CacheItem.Status status)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, file_path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells clients the requested URI was served from an existing file, with its path.
     */
    private void broadcastAlreadyInCache(String from_uri, String to_uri)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from_uri);
        intent.putExtra(EXTRA_TO_PATH, to_uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each download broadcast below carries the source URI and target path under the same extras
     * the downloader uses.
     */
    private void broadcastDownloading(String from_uri, String to_uri)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from_uri);
        intent.putExtra(EXTRA_TO_PATH, to_uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String from_uri, String to_uri)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from_uri);
        intent.putExtra(EXTRA_TO_PATH, to_uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from_uri, String to_uri)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from_uri);
        intent.putExtra(EXTRA_TO_PATH, to_uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error: EXTRA_FILE is empty and no message extra is set.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * An error tied to one item, carrying its URL and a readable message.
     */
    final void broadcastErrorMessage(String file_path, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file_path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Load, save and cancel broadcasts name the cache file in EXTRA_FILENAME, not EXTRA_FILE.
     */
    final void broadcastLoaded(String file_path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file_path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String file_path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file_path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file_path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file_path);
        localBroadcastManager.sendBroadcast(intent);
    }

}
