/*
 * Takes actions through onStartCommand. A play request for a playlist the service does not hold is
 * queued while the request's load intent runs, and the loaded playlist comes back through the
 * static callbacks, posted to the main thread onto the running instance. Each track gets a new
 * MediaPlayer whose source is an asset, a downloaded copy or the network, prepared asynchronously.
 * onPrepared starts it in the foreground, completion advances through the playlist and errors
 * retry, and every state change is stored in the playlist and broadcast locally.
 */
package com.dranelix.LaguAndmeshMP3Offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with {@link MediaPlayer}: assets, remote files (streamed, or the
 * downloaded copy when the cache has one) and live streams. Clients bind to it through
 * {@link ServiceBinder} and send it the play, pause, stop, previous and next actions; it
 * broadcasts its state, the now-playing text, seeks, track changes and errors. While it plays it
 * runs in the foreground with a notification that opens the screen again.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Preparing lasts from play() until onPrepared; only Playing and Paused count as prepared.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.dranelix.LaguAndmeshMP3Offline.audio.action.";
    public static final String ACTION_START = ACTION_PREFIX + "START";
    public static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    public static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    public static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    public static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    public static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String EXTRA_PREFIX = "com.dranelix.LaguAndmeshMP3Offline.extra.";
    public static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    private static final String BROADCAST_PREFIX = "com.dranelix.LaguAndmeshMP3Offline.broadcast.";
    public static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int MAX_RETRIES = 3;

    /**
     * The cache file of the player screen, whose downloaded tracks are played instead of
     * streamed.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The running service, which a playlist loaded or expanded on another thread is handed to.
     */
    private static volatile AudioService instance;

    /**
     * Failed attempts to play the current track; clients reset it before a new request.
     */
    public int retryCount;

    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    /**
     * Set by play(): true only when the track's source is its network URI.
     */
    private boolean streaming;
    /**
     * The queue fields hold a play request until its playlist arrives; a queued index of -1 means
     * the playlist's current index.
     */
    private boolean playAfterQueueing;
    private String queuedPlaylistId;
    private int queuedTrackIndex = -1;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcaster;

    /**
     * Called on the playlist manager's thread with a playlist it loaded.
     */
    static void onPlaylistLoaded(Playlist playlist)
    {
        takeOnMainThread(playlist);
    }

    /**
     * Called on the playlist manager's thread with a playlist it expanded.
     */
    static void onPlaylistExpanded(Playlist playlist)
    {
        takeOnMainThread(playlist);
    }

    private static void takeOnMainThread(final Playlist playlist)
    {
        // Posting to the main looper runs the hand-off on the thread onStartCommand runs on, so
        // the playlist fields are not touched from the loader's thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // With no running service, the loaded playlist is dropped.
                if (service != null) {
                    service.takeQueuedPlaylist(playlist);
                }
            }
        });
    }

    /**
     * A playlist of the id that a play request waits for becomes the service's playlist, and the
     * queued track plays unless a client has set its own playlist since.
     */
    private void takeQueuedPlaylist(Playlist loaded)
    {
        // A playlist whose id is not the queued one is ignored, such as an older load that
        // finishes after a newer request.
        if (queuedPlaylistId != null && queuedPlaylistId.equals(loaded.id)) {
            playlist = loaded;
            queuedPlaylistId = null;
            if (playAfterQueueing) {
                playAfterQueueing = false;
                // Example: a request queued for index 4 plays track 4, and one queued with -1
                // plays the loaded playlist's current index.
                play(queuedTrackIndex != -1 ? queuedTrackIndex : loaded.getCurrentIndex());
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;

        // Notification channels exist only from Android 8.0; this one is created before any
        // notification on CHANNEL_ID is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        instance = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder holding this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            onPlayRequest(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // previous and next give an index; when it names no track, play stops playback.
                play(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                play(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        }

        // START_NOT_STICKY: the system does not recreate a killed service unless new intents are
        // waiting.
        return START_NOT_STICKY;
    }

    /**
     * Plays the requested track, or resumes it when it is the paused one. A request for a playlist
     * the service does not hold waits for it and fires the request's playlist load intent.
     */
    private void onPlayRequest(Intent intent)
    {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        // A null playlist id means the playlist already held, and a different id queues the
        // request.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            queuedPlaylistId = playlistId;
            queuedTrackIndex = index;
            playAfterQueueing = true;
            String title = intent.getStringExtra(EXTRA_TITLE);
            // The title is stored without a broadcast, so clients see it only when they ask for
            // the now-playing text.
            nowPlayingText = title != null ? title : "";

            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
            // takeQueuedPlaylist finishes the request when the playlist arrives.
            return;
        }

        if (playlist == null) {
            return;
        }

        if (index == -1) {
            index = playlist.getCurrentIndex();
        }

        // Only a paused current track resumes: when paused on track 2, a request for 2 resumes and
        // one for 3 plays track 3. A request for the track that is playing starts it over.
        if (state == State.Paused && playlist.isCurrentIndex(index)) {
            resume();
        } else {
            play(index);
        }
    }

    private void play(int index)
    {
        // The previous player is released first, so at most one plays.
        releasePlayer();

        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        // The index is stored before preparing, so onError retries this same track.
        playlist.setCurrentIndex(index);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            // Assets never use the cache, and live streams always stream; a remote file plays its
            // downloaded copy when there is one.
            String cachedPath = getCachedPath(item);
            streaming = false;
            if (item.isAsset()) {
                String folder = playlist.folder;
                // With folder "music" and URI "a.mp3" the asset is "music/a.mp3"; a null or empty
                // folder uses the URI alone.
                AssetFileDescriptor file = getAssets().openFd(
                        folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // MediaPlayer keeps its own reference to the descriptor after setDataSource, so it
                // is closed here.
                file.close();
            } else if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // A source that cannot be set goes through the same retry path as a player error; the
            // return skips the Preparing state and the track broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }

        // The now-playing text, state and track change are broadcast only once preparation has
        // started.
        setNowPlayingText(item.title);
        setState(State.Preparing);

        Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        broadcast(intent);
    }

    /**
     * The downloaded copy of the track in the screen's cache, or null.
     */
    private String getCachedPath(AudioItem item)
    {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        // Only a kept entry counts, and its file must still exist on disk; otherwise the track
        // streams.
        if (cacheMap != null && item.isCacheable() && cacheMap.getItem(item.uri).complete) {
            String path = cacheMap.getFilePath(item.uri);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause()
    {
        // Pausing while preparing or stopped is ignored.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
            // Passing true also removes the playback notification.
            stopForeground(true);
        }
    }

    private void resume()
    {
        // Reached only from onPlayRequest when the state is Paused, so the player exists.
        player.start();
        setState(State.Playing);
        startForeground(R.id.audio_playback_notification, buildNotification());
    }

    private void stop()
    {
        releasePlayer();
        // Stopping broadcasts Stopped and an empty text even when playback is already stopped.
        setState(State.Stopped);
        setNowPlayingText("");
        stopForeground(true);
    }

    private void releasePlayer()
    {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // The foreground notification starts only once playback begins, not while preparing.
        mediaPlayer.start();
        setState(State.Playing);
        startForeground(R.id.audio_playback_notification, buildNotification());
    }

    /**
     * A track's end moves on by the playlist's repeat mode and play order; the end of the
     * playlist stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // Without automatic advance, each track's end stops playback.
        if (playlist == null || playlist.advanceMode != Playlist.AdvanceMode.AUTOMATIC) {
            stop();
            return;
        }

        int next = playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        // A -1 from next marks the end of the playlist.
        if (next == -1) {
            stop();
        } else {
            play(next);
        }
    }

    /**
     * Tries the track again up to {@link #MAX_RETRIES} times, then stops and reports the error.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;

        // With MAX_RETRIES at 3, a track is tried three more times after its first failure, and
        // the fourth failure stops. The service never resets retryCount, so failures add up across
        // tracks until a client resets it.
        if (item != null && retryCount < MAX_RETRIES) {
            retryCount++;
            play(playlist.getCurrentIndex());
        } else {
            stop();

            Intent intent = new Intent(BROADCAST_ERROR);
            intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, item != null ? item.title : ""));
            broadcast(intent);
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private Notification buildNotification()
    {
        Intent openIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // The launch intent reopens the app's main screen with this extra set to true.
        openIntent.putExtra(EXTRA_FROM_NOTIFICATION, true);

        // FLAG_UPDATE_CURRENT in the content intent replaces the extras of a pending intent
        // already made with request code 0.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(PendingIntent.getActivity(this, 0, openIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void setState(State newState)
    {
        state = newState;
        if (playlist != null) {
            // The playlist keeps the last state, so a client reading the playlist still sees it.
            playlist.playerState = newState;
        }

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // Every state broadcast names the STREAM player type.
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        broadcast(intent);
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = text;

        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        // Every broadcast carries the default category, so a receiver's filter must list it to
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Clients that hold the service through the binder read the action names from these getters.
     */
    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    /**
     * Replaces the playlist without stopping the player or clearing a queued request.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Whether a play request that waits for its playlist plays once the playlist arrives.
     */
    public void setPlayAfterQueueing(boolean playAfterQueueing)
    {
        this.playAfterQueueing = playAfterQueueing;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        // Without a playlist the mode is dropped, and the getters below report OFF and SEQUENTIAL.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void seekTo(int millis)
    {
        // Seeking before the track is prepared is ignored and broadcasts nothing.
        if (isPrepared()) {
            player.seekTo(millis);

            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            broadcast(intent);
        }
    }

    public int getPosition()
    {
        // A -1 means there is no position because the track is not prepared.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration()
    {
        return isPrepared() ? player.getDuration() : -1;
    }

    public boolean isPrepared()
    {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isPlaying()
    {
        return state == State.Playing;
    }

    public boolean isPaused()
    {
        return state == State.Paused;
    }

    public boolean isStopped()
    {
        return state == State.Stopped;
    }

    /**
     * True while the current track plays from the network rather than a file.
     */
    public boolean isStreaming()
    {
        return streaming;
    }

    public State getState()
    {
        return state;
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem()
    {
        return playlist != null ? playlist.getCurrentItem() : null;
    }
}
