package com.dranelix.LaguAndmeshMP3Offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass, started as a foreground service, that records a finished
 * download in a cache file that is not the current one: the entry of the key gets the downloaded
 * file, is kept and marked downloaded, and the file is saved. Each outcome is broadcast with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    public static final String ACTION_SET_DOWNLOADED =
            "com.dranelix.LaguAndmeshMP3Offline.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED =
            "com.dranelix.LaguAndmeshMP3Offline.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED =
            "com.dranelix.LaguAndmeshMP3Offline.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR =
            "com.dranelix.LaguAndmeshMP3Offline.AudioCacheUpdater.broadcast.ERROR";
    public static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.dranelix.LaguAndmeshMP3Offline.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.dranelix.LaguAndmeshMP3Offline.extra.KEY";
    public static final String EXTRA_PATH = "com.dranelix.LaguAndmeshMP3Offline.extra.PATH";

    private volatile CancellableTask activeTask;
    private LocalBroadcastManager broadcaster;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        // This uses the saver's notification and the same id, so the two services share one
        // notification.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    public void onDestroy()
    {
        if (activeTask != null) {
            activeTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action = BROADCAST_ERROR;

        // A different action or any missing extra broadcasts an error without touching a file.
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) && filename != null && key != null && path != null) {
            CancellableTask task = new CancelSignal();
            activeTask = task;
            try {
                // The map in memory is updated when there is one; otherwise its file is.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    // This is a temporary map with no delete callback and no status listener.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    try {
                        // If the load is cancelled midway, the save below sees the same cancelled
                        // task and writes nothing.
                        map.load(this, filename, task);
                    } catch (FileNotFoundException fnfe) {
                        // A cache file not written yet starts empty.
                    }
                }

                // Only the file name is stored, and paths are resolved under the map's directory,
                // so the download has to be in that folder.
                map.setPath(key, new File(path).getName());
                // A kept entry is never evicted.
                map.setKeep(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.save(this, filename, task);

                // A save is reported as cancelled only when the task was cancelled before writing
                // began.
                action = task.isCancelled() ? BROADCAST_CANCELLED : BROADCAST_SAVED;
            } catch (IOException ioe) {
                // A cache file with an unknown version also ends up here and is broadcast as an
                // error.
                ioe.printStackTrace();
            }
        }

        Intent bIntent = new Intent(action);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtras(intent);
        broadcaster.sendBroadcast(bIntent);
    }
}
