package com.dranelix.LaguAndmeshMP3Offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads an {@link AudioCacheMap} from the file given by
 * {@link #EXTRA_FILENAME} on a separate handler thread and registers it with
 * {@link AudioCacheService}.
 * <p/>
 * Send a {@link #ACTION_CANCEL} intent to this service to cancel the loading.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Action to cancel the loading in progress. It is handled at once in
     * {@link #onStartCommand(Intent, int, int)}.
     */
    private static final String ACTION_CANCEL =
            "com.dranelix.LaguAndmeshMP3Offline.AudioCacheLoader.action.CANCEL";

    /**
     * Extra with the name of the file to load the audio cache map from.
     */
    public static final String EXTRA_FILENAME =
            "com.dranelix.LaguAndmeshMP3Offline.extra.FILENAME";

    /**
     * Broadcast action that signals the audio cache map was loaded successfully. The extras of
     * the request intent are passed on.
     */
    public static final String BROADCAST_LOADED =
        "com.dranelix.LaguAndmeshMP3Offline.AudioCacheLoader.broadcast.LOADED";

    /**
     * Broadcast action that signals the loading was cancelled. The extras of the request intent
     * are passed on together with {@link #EXTRA_FILENAME}.
     */
    public static final String BROADCAST_CANCELLED =
        "com.dranelix.LaguAndmeshMP3Offline.AudioCacheLoader.broadcast.CANCELLED";

    /**
     * Broadcast action that signals the file given by {@link #EXTRA_FILENAME} does not exist.
     * The extras of the request intent are passed on.
     */
    public static final String BROADCAST_FILE_NOT_FOUND =
        "com.dranelix.LaguAndmeshMP3Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

    /**
     * Broadcast action that signals a missing file name or an I/O error while loading. The
     * extras of the request intent are passed on.
     */
    public static final String BROADCAST_ERROR =
            "com.dranelix.LaguAndmeshMP3Offline.AudioCacheLoader.broadcast.ERROR";

    private volatile CancellableTask activeTask;
    private LocalBroadcastManager broadcaster;


    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The task is cancelled and the reference cleared, so a load still running sees the
        // cancellation.
        if (activeTask != null) {
            activeTask.cancel();
            activeTask = null;
        }

        super.onDestroy();
    }

    /**
     * Called on the worker thread with the {@link android.content.Intent} passed to the call to
     * {@link android.content.Context#startService(android.content.Intent)}. This may be called
     * multiple times, but only one Intent will be delivered at a time. The IntentService stops
     * itself when it runs out of Intents.
     *
     * @param intent The value passed to
     * {@link android.content.Context#startService(android.content.Intent)}
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // A CANCEL request also reaches this method, after onStartCommand has already acted on it,
        // and is ignored here.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        // A filename is required. Without one, an error is broadcast and nothing is loaded.
        String filename = intent.
            getStringExtra(EXTRA_FILENAME);

        if (filename == null ||
            filename.length() <= 0) {

            Intent bIntent = new Intent();

            bIntent.setAction(BROADCAST_ERROR);
            bIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent == null) {

                broadcaster.sendBroadcast(bIntent);

            } else {

                // The request's extras, if any, are copied into the broadcast so receivers can
                // match it to their request.
                bIntent.putExtras(
                    intent);

                broadcaster.sendBroadcast(bIntent);
            }

            return;
        }

        // Each request gets a new signal, stored in the field so that onStartCommand and onDestroy
        // can cancel the load in progress. This thread keeps its own reference, because onDestroy
        // clears the field.
        final CancellableTask task = new CancelSignal();
        activeTask = task;

        AudioCacheMap map = null;

        try {
            // A new map is created with the default cache size for every request. It is registered
            // only if loading completes uncancelled.
            map = new AudioCacheMap(
                AudioCacheService.getDefaultCacheSize(),
                null);

            map.load(this,
                filename, task);

            // Cancellation is checked only after load returns. A cancelled map is dropped and
            // never registered.
            if (task.isCancelled()) {

                Intent bIntent = new Intent();

                bIntent.setAction(BROADCAST_CANCELLED);
                bIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent != null) {
                    bIntent.putExtras(
                        intent.getExtras());
                }

                // The filename is set after the copied extras, so it is present even if the
                // request's extras did not include it.
                bIntent.putExtra(
                    EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(bIntent);

                return;
            }

            // The map is registered before the LOADED broadcast, so receivers can already look it
            // up by filename.
            AudioCacheService.registerCacheMap(filename, map);

            Intent bIntent = new Intent();

            bIntent.setAction(BROADCAST_LOADED);
            bIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent != null) {

                bIntent.putExtras(
                    intent.getExtras());
            }

            broadcaster.sendBroadcast(bIntent);

            return;

        } catch (FileNotFoundException fnfe) {

            Intent bIntent = new Intent();

            bIntent.setAction(BROADCAST_FILE_NOT_FOUND);
            bIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent != null) {

                bIntent.putExtras(
                    intent.getExtras());

                broadcaster.sendBroadcast(bIntent);

            } else {

                broadcaster.sendBroadcast(bIntent);
            }

            return;

        } catch (IOException ioe) {
            // Any other I/O failure falls through to the generic error broadcast below.
            ioe.printStackTrace();
        }

        Intent bIntent = new Intent();

        bIntent.setAction(BROADCAST_ERROR);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent == null) {

            broadcaster.sendBroadcast(bIntent);

        } else {

            bIntent.putExtras(
                intent.getExtras());

            broadcaster.sendBroadcast(bIntent);
        }
    }

    /**
     * Handles {@link #ACTION_CANCEL} at once by cancelling the running load and stopping the
     * service.
     *
     * @param intent The value passed to
     * {@link android.content.ContextWrapper#startService(Intent)}.
     * @see #onHandleIntent(android.content.Intent)
     */
    @Override
    public int onStartCommand(
                Intent intent,
                    int flags,
                        int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            if (action != null) {

                if (action.
                        equals(ACTION_CANCEL)) {

                    // Only the most recently started task can be cancelled. If no load has started
                    // yet, there is nothing to cancel.
                    if (activeTask != null) {

                        activeTask.cancel();
                    }

                    // stopSelf leads to onDestroy, which cancels the task again and clears it.
                    stopSelf();
                }
            }
        }

        return super.onStartCommand(
            intent, flags, startId);
    }
}
