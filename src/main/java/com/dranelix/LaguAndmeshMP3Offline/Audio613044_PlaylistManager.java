package com.dranelix.LaguAndmeshMP3Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.dranelix.LaguAndmeshMP3Offline.Playlist.PlaylistExpander;
import com.dranelix.LaguAndmeshMP3Offline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for loading, expanding and saving a playlist in a 
 * worker thread.
 * <p/>
 * Send a {@link #ACTION_LOAD} intent to this service with string extra {@link #EXTRA_FILENAME}
 * and long extra {@link #EXTRA_MAX_AGE_MILLISECS} to load a playlist from a file. A stale
 * playlist older than {@link #EXTRA_MAX_AGE_MILLISECS} will not be loaded.
 * <p/>
 * Send a {@link #ACTION_EXPAND} intent to this service to expand the current
 * {@link Playlist} with the string array resources given by the resource id extras.
 */
public class Audio613044_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX =
            "com.dranelix.LaguAndmeshMP3Offline.Audio613044.PlaylistManager.";
    private static final String PROPERTY_PREFIX = 
            "com.dranelix.LaguAndmeshMP3Offline.PlaylistManager.";

    /**
     * Action for a scheduled load from a file.
     */
    private static final String ACTION_LOAD = 
        ACTION_PREFIX + "action.LOAD";

    /**
     * Action for a scheduled expansion of the current playlist.
     */
    private static final String ACTION_EXPAND =  
        ACTION_PREFIX + "action.EXPAND";

    /**
     * Action for a scheduled saving to a file.
     */
    private static final String ACTION_SAVE =  
        ACTION_PREFIX + "action.SAVE";

    /**
     * Action for a scheduled cancellation. 
     */
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra parameter used by {@link #ACTION_LOAD}, {@link #ACTION_EXPAND} and {@link #ACTION_SAVE}
     * to give the name of the file used to store the playlist.
     */
    private static final String EXTRA_FILENAME =
            PROPERTY_PREFIX + "extra.FILENAME";

    /**
     * Extra parameter used by {@link #ACTION_LOAD} to give the maximum age of the file. The time is 
     * defined as it's by {@link java.lang.System#currentTimeMillis()}. After the maximum age the 
     * file is considered as stale and will not be loaded at all.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            PROPERTY_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Extra parameter used by {@link #ACTION_EXPAND} to give the id of resource of list of mp3 
     * file paths. 
     */
    private static final String EXTRA_FILES_RES_ID =
            PROPERTY_PREFIX + "extra.FILES_RES_ID";

    /**
     * Extra parameter used by {@link #ACTION_EXPAND} to give the id of resource of list of track
     * titles. 
     */
    private static final String EXTRA_TITLES_RES_ID =
            PROPERTY_PREFIX + "extra.TITLES_RES_ID";

    /**
     * Extra parameter used by {@link #ACTION_EXPAND} to give the id of resource of list of track
     * descriptions. 
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            PROPERTY_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra parameter used by {@link #ACTION_EXPAND} to give the id of resource of list of track
     * types.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            PROPERTY_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Boolean extra parameter used by {@link #ACTION_EXPAND}. If the flag is set to {@code true} 
     * then the expanded playlist is saved to {@link #EXTRA_FILENAME} file. 
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            PROPERTY_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Extra parameter used by {@link #BROADCAST_PLAYLIST_NOT_LOADED} and {@link #BROADCAST_ERROR}
     * to return a status of loading, expanding, saving or related error. 
     */
    private static final String EXTRA_STATUS =
        PROPERTY_PREFIX + "extra.STATUS";

    /**
     * Extra parameter used by {@link #BROADCAST_PLAYLIST_LOADED} and
     * {@link #BROADCAST_PLAYLIST_EXPANDED} to return the playlist identifier. Extra parameter used
     * by {@link #BROADCAST_ERROR} to return the id of the playlist that failed.
     * @see #BROADCAST_PLAYLIST_LOADED
     * @see #BROADCAST_ERROR
     */
    private static final String EXTRA_PLAYLIST_ID =
        PROPERTY_PREFIX + "extra.PLAYLIST_ID";

    private static final String BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";

    /**
     * Broadcast action sent when {@link #ACTION_LOAD} failed to load the playlist from the file
     * specified in argument.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action sent when {@link #ACTION_LOAD} successfully loaded the playlist from the 
     * file specified in argument.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /**
     * Broadcast action sent when {@link #ACTION_EXPAND} successfully expanded the playlist from the
     * resource ids specified in arguments.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Broadcast action sent when the playlist was successfully saved to the file specified in
     * argument.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Broadcast action sent when loading, expanding or saving the playlist failed or was
     * cancelled.
     */
    public static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    /**
     * The playlist loaded by the latest {@link #ACTION_LOAD} or expanded by the latest
     * {@link #ACTION_EXPAND}.
     */
    private static Playlist currentPlaylist;

    /**
     * Loader or saver of the playlist in progress, kept to be cancelled.
     */
    private volatile PlaylistLoader loader;

    /**
     * Expander of the playlist in progress, kept to be cancelled.
     */
    private volatile PlaylistExpander expander;

    /**
     * Status of loading, expanding or saving of the playlist.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Local broadcaster used to send the results.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Set when a cancellation has been requested.
     */
    private volatile boolean cancelled;

    public Audio613044_PlaylistManager() {
        super("Audio613044_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist from a file without checking its age.
     * @param context context to create an intent
     * @param filename a name of file to load the playlist from
     * @return intent to load a playlist from a file.
     * @see #EXTRA_FILENAME
     */
    static Intent createLoadIntent(
                final Context context,
                final String filename) {

        // The intent names this class explicitly, so it is delivered to this service only; the
        // data URI is not used.
        Intent result = new Intent(
                ACTION_LOAD, null, context, Audio613044_PlaylistManager.class);

        result.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns the age check off in loadPlaylist. It also overrides the
        // one-day default that onHandleIntent applies when this extra is absent.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    /**
     * Loads a playlist from a file.
     * @param filename a name of file to load the playlist from
     * @param maxAgeMillisecs maximum allowed age of the file in milliseconds. If zero or less the
     * age is not checked.
     * @return the loaded playlist, or {@code null} if it is stale, was cancelled or failed to load
     */
    private Playlist loadPlaylist(
                final String filename,
                final long maxAgeMillisecs) {

        Playlist result = null;

        loader = new PlaylistLoader();

        if (loader != null) {

            PlaylistStatus reason;
    
            try {
                // The clock is read before loading starts, so a slow load does not add to the
                // measured age.
                long currentMillisecs =
                        System.currentTimeMillis();
    
                loader.load(this, filename);
    
                if (!loader.isCancelled() &&
                    loader.state != PlaylistLoader.LoadState.FAILED) {
    
                    // Worked example: the file was saved at 1000 and the clock read 5000, so the
                    // age is 4000. With a maximum of 3000 the playlist is stale; with a maximum of
                    // 0 it loads.
                    long age = currentMillisecs -
                            loader.savedMillisecs;
    
                    // A negative age means the file's timestamp is later than the clock. That also
                    // counts as stale whenever the check is on.
                    if (maxAgeMillisecs > 0L &&
                        (age < 0L || age > maxAgeMillisecs)) {
    
                        setStatus(PlaylistStatus.STALE);
    
                    } else {
    
                        result = new Playlist(loader, this);
    
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified before the caller broadcasts the load or
                        // replaces the current playlist.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.state == PlaylistLoader.LoadState.FAILED) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                // When the loader is cancelled, this returns null without setting a status; the
                // caller then reports the cancellation.
                return result;
    
            } catch (FileNotFoundException fnfe) {
    
                reason =
                        PlaylistStatus.NOT_FOUND;
    
            } catch (IOException ioe) {
    
                ioe.printStackTrace();
    
                reason =
                        PlaylistStatus.ERROR_LOADING;
            }

            // This is reached only from the two catch blocks, so the status reflects the exception
            // type.
            setStatus(reason);
        }

        return result;
    }

    static PlaylistStatus getStoredStatus(
                final ContextWrapper contextWrapper) {

        PlaylistStatus result =
                PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.dranelix.LaguAndmeshMP3Offline.Audio613044.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // The stored string must be the name of a PlaylistStatus constant, because valueOf
                // throws for any other value.
                result = PlaylistStatus.valueOf(prefs.getString(
                        "STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // The null test comes first so that the short-circuit operators never call equals on null.
        boolean errorSaving = filename == null;
        errorSaving = errorSaving || filename.equals("");
        errorSaving = errorSaving || playlist == null;

        if (errorSaving) {

            setStatus(PlaylistStatus.ERROR_SAVING);

            // The filename may be null here. broadcastError then omits the filename extra.
            broadcastError(filename, null);

        } else {

            setStatus(PlaylistStatus.SAVING);

            // The saver is kept in the shared loader field, so a cancel request or onDestroy can
            // reach it.
            loader = new PlaylistLoader(playlist);

            if (loader != null) {

                try {

                    loader.save(this, filename);

                    // The status moves to SAVED only if save returned without an IOException.
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);

                } catch (IOException ioe) {

                    ioe.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The status is kept both in memory and in shared preferences. The static
     * isExpanding/isLoadingOrExpanding/isSavingOrExpanding checks read only the stored copy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        persistStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void persistStatus(String statusName, PlaylistStatus statusVal) {
        SharedPreferences prefs = getSharedPreferences(
                "com.dranelix.LaguAndmeshMP3Offline.Audio613044.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(statusName, statusVal.name());
                // commit writes synchronously, so a getStoredStatus call made after setStatus
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is read at send time, so callers must call setStatus before broadcastError
        // for the broadcast to carry the right reason.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus =
                getStoredStatus(contextWrapper);

        return storedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus =
                getStoredStatus(contextWrapper);

        return storedStatus == PlaylistStatus.LOADING || 
               storedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus =
                getStoredStatus(contextWrapper);

        return storedStatus == PlaylistStatus.SAVING || 
               storedStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress, the loader's state is left untouched on destroy, so the
        // save is not marked cancelled.
        if (status != PlaylistStatus.SAVING) {

            if (loader != null &&
                (loader.state == PlaylistLoader.LoadState.NOT_STARTED ||
                 loader.state == PlaylistLoader.LoadState.RUNNING)) {

                loader.state = PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null &&
            (expander.state == Playlist.PlaylistExpander.ExpandState.NOT_STARTED ||
             expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {

            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Called on the worker thread with the {@link android.content.Intent} passed to the call to
     * {@link android.content.Context#startService(android.content.Intent)}. This may be called
     * multiple times, but only one Intent will be delivered at a time. The IntentService stops
     * itself when it runs out of Intents.
     * @param intent The value passed to
     * {@link android.content.Context#startService(android.content.Intent)}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests run one at a time on the worker thread. A CANCEL request also reaches this
        // method, after onStartCommand has already acted on it, and is ignored here.
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.
                            getStringExtra(EXTRA_FILENAME);

                // defaults to one day
                final long maxAgeMillisecs =
                        intent.
                            getLongExtra(
                                    EXTRA_MAX_AGE_MILLISECS,
                                        DateUtils.DAY_IN_MILLIS);

                // An empty or absent filename fails at once, without creating a loader.
                if (filename == null ||
                    filename.equals("")) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
        
                    broadcastError(filename, null);

                } else {

                    Playlist playlist =
                            loadPlaylist(filename, maxAgeMillisecs);

                    // The cancellation flags are set from onStartCommand on another thread, which
                    // is why they are volatile. They are checked only after loadPlaylist returns,
                    // so a cancel overrides the load's outcome.
                    if (cancelled ||
                        (loader != null && 
                                loader.isCancelled()) ||
                        (expander != null && 
                                expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);

                    } else {

                        if (playlist == null) {

                            Intent bIntent = new Intent();

                            bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            bIntent.putExtra(EXTRA_STATUS, status.name());

                            bIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcaster.sendBroadcast(bIntent);

                        } else {

                            if (playlist != null) {
                                Intent bIntent = new Intent();

                                bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                bIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The current playlist is replaced only after a successful,
                                // uncancelled load.
                                Audio613044_PlaylistManager.setCurrentPlaylist(playlist);

                                bIntent.putExtra(EXTRA_FILENAME, filename);

                                bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcaster.sendBroadcast(bIntent);
                            }
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                // EXPANDING is stored first, so isExpanding reports true for the whole time the
                // expansion runs.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist =
                        Audio613044_PlaylistManager.getCurrentPlaylist();

                if (playlist == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                } else {

                    String playlistId =
                            playlist.id;

                    // The resource ids default to 0 when absent. All four must name string array
                    // resources, because getStringArray throws for an id that does not exist.
                    int filesResId =
                            intent.
                            getIntExtra(
                                    EXTRA_FILES_RES_ID, 0);

                    int titlesResId =
                            intent.
                                getIntExtra(
                                        EXTRA_TITLES_RES_ID, 0);


                    int descriptionsResId =
                            intent.
                                getIntExtra(
                                        EXTRA_DESCRIPTIONS_RES_ID, 0);

                    int trackTypesResId =
                            intent.
                                getIntExtra(
                                        EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename =
                            intent.
                                getStringExtra(EXTRA_FILENAME);

                    // An empty filename disables saving. A missing (null) filename still passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveToFile =
                        !"".equals(filename) &&
                        intent.
                        getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist result = null;

                    // A cancel that arrived before expansion started skips the expander entirely.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);

                        return;

                    } else if (playlist != null) {

                        Resources resources =
                                getResources();

                        if (resources != null) {

                            // Each request gets a new expander held in the field, so a cancel
                            // request or onDestroy can stop it while expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.constraints);

                            if (expander != null) {

                                String[] files =
                                        resources.
                                            getStringArray(filesResId);
    
                                String[] titles =
                                        resources.
                                            getStringArray(titlesResId);
    
                                String[] descriptions =
                                        resources.
                                            getStringArray(descriptionsResId);
    
                                String[] trackTypes =
                                        resources.
                                            getStringArray(trackTypesResId);
    
                                // These values are copied from the source playlist so the built
                                // result keeps its timing and radius.
                                expander.bornMillisecs = playlist.bornMillisecs;
                                expander.radius = playlist.radius;
                                expander.onsetDelayTime = playlist.onsetDelayTime;
                                expander.fadeTime = playlist.fadeTime;

                                result =
                                        expander.expand(
                                                files,
                                                    titles,
                                                        descriptions,
                                                            trackTypes).build();
                            }
                        }
                    }

                    // Cancellation takes precedence over a result, even if expand completed and
                    // build returned a playlist.
                    if (expander != null &&
                        expander.isCancelled()) {
    
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    
                        broadcastError(null, playlistId);

                    } else {

                        if (result != null) {

                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the expanded result before it becomes current.
                            AudioService.onPlaylistExpanded(result);

                            if (result != null) {

                                Intent bIntent = new Intent();

                                bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                bIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                Audio613044_PlaylistManager.setCurrentPlaylist(result);

                                bIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);

                                broadcaster.sendBroadcast(bIntent);
                            }

                            // The save happens after the EXPANDED broadcast, so listeners learn of
                            // the expansion before the save result arrives.
                            if (saveToFile) {

                                savePlaylist(result, filename);
                            }

                        } else {

                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, playlistId);
                        }
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                final String filename =
                        intent.
                            getStringExtra(EXTRA_FILENAME);

                // This saves whatever playlist is current at the time. A null playlist is reported
                // as ERROR_SAVING.
                savePlaylist(
                        Audio613044_PlaylistManager.getCurrentPlaylist(),                                     filename);

            } else if (ACTION_CANCEL.equals(action)) {}
        }
    }

    /**
     * Handles {@link #ACTION_CANCEL} at once by cancelling the running work and stopping the
     * service.
     * @param intent
     * @param flags
     * @param startId
     * @return the result of {@link android.app.IntentService#onStartCommand(Intent, int, int)}
     * @see #onHandleIntent(android.content.Intent) 
     */
    @Override
    public int onStartCommand(
            Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action =
                    intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                // onStartCommand runs on the main thread as soon as the request arrives. This lets
                // a cancel reach work that is still running in onHandleIntent, instead of waiting
                // in the queue behind it.
                cancelled = true;

                if (loader != null) {

                    loader.state = PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {

                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which repeats the cancellation for any loader or
                // expander still not started or running.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed to the superclass, so it is queued like any other
        // request.
        return super.onStartCommand(intent, flags, startId);
    }
}
