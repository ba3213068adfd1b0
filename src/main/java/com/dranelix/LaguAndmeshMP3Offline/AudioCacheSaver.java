package com.dranelix.LaguAndmeshMP3Offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * An {@link IntentService} subclass, started as a foreground service, that saves the
 * {@link AudioCacheMap} registered under {@link AudioCacheService#EXTRA_FILENAME} to that file on
 * a worker thread. Each outcome is broadcast with the request's extras.
 */
public class AudioCacheSaver extends IntentService
{
    public static final String BROADCAST_SAVED =
            "com.dranelix.LaguAndmeshMP3Offline.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED =
            "com.dranelix.LaguAndmeshMP3Offline.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR =
            "com.dranelix.LaguAndmeshMP3Offline.AudioCacheSaver.broadcast.ERROR";

    private volatile CancellableTask activeTask;
    private LocalBroadcastManager broadcaster;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the cache file writers show while they run in the foreground.
     */
    static Notification savingNotification(Context context)
    {
        return new NotificationCompat.Builder(context, AudioCacheService.CHANNEL_ID)
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        // This is called in onCreate, before any request is handled, because a service started in
        // the foreground must promote itself soon after it starts.
        startForeground(R.id.audio_cache_notification, savingNotification(this));
    }

    @Override
    public void onDestroy()
    {
        // A save still running sees the cancellation and writes nothing.
        if (activeTask != null) {
            activeTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // The action stays an error when no map is registered under the name or the save throws.
        String action = BROADCAST_ERROR;

        if (map != null) {
            // Each request gets a fresh task, and onDestroy cancels only the latest one.
            CancellableTask task = new CancelSignal();
            activeTask = task;
            try {
                map.save(this, filename, task);
                // A cancelled save returns normally, so the task's flag decides which broadcast is
                // sent.
                action = task.isCancelled() ? BROADCAST_CANCELLED : BROADCAST_SAVED;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        Intent bIntent = new Intent(action);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras, including the file name, go with the broadcast so receivers can
        // tell which save it was.
        bIntent.putExtras(intent);
        broadcaster.sendBroadcast(bIntent);
    }
}
