/*
 * Runs a playlist audio player screen. It builds or loads a playlist, shows it in a RecyclerView,
 * and sends play, pause, seek, download, track-info and ringtone requests to separate services.
 * Playback is done by a bound AudioService and downloads by a bound AudioCacheService. Both are
 * bound in onStart and unbound in onStop, and their state reaches the screen through local
 * broadcasts caught by inner receivers. The screen's playlist and the service's playlist are kept
 * in step by comparing identities with isSamePlaylist, and shuffle and repeat modes live in shared
 * preferences so both sides agree. Expandable playlists are loaded, expanded and saved through a
 * playlist manager service that reports back by broadcast.
 */
package com.dranelix.LaguAndmeshMP3Offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Handles clicks on the control bar, and row clicks and row context menus from PlaylistAdapter.
 * refreshAdapter gives the adapter this activity as every listener it takes.
 */
public class Audio613044 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * Intent extra naming a row to play once both the playlist and the service are ready. An
     * absent extra reads as -1, which means no auto-play.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Ringtone types passed to SetRingtoneService, taken from RingtoneManager. They differ from
     * the menu group codes 1, 2 and 3, which applyRingtoneWithPermission maps onto them; for
     * example code 3 becomes TYPE_ALARM.
     */
    private static final int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = RingtoneManager.TYPE_NOTIFICATION;
    private static final int RINGTONE_TYPE_ALARM_SOUND = RingtoneManager.TYPE_ALARM;

    /**
     * Keys in the getPrefs file. The shuffle mode is stored under the playlist-mode key as a
     * ShuffleMode name, and the repeat mode as a RepeatMode name.
     */
    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys of the saved instance bundle. onSaveInstanceState writes them and onCreate reads them
     * back.
     */
    private static final String BUNDLE_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * stored ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Ids of the two managed dialogs. onCreateDialog builds them once; onPrepareDialog fills or
     * starts them each time they are shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * File that the playlist manager loads from and saves to for this screen's expandable
     * playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio613044_playlist.json";

    private static boolean sFirstRun = true;

    /**
     * Static, so it is shared by every instance of this class. Only isParentReachable uses it.
     */
    private static AndromoActivity.NavigationHelper sAndromoBridge = new AndromoActivity.NavigationHelper();

    /**
     * Last swatch background applied to the control bar. It is set only when a swatch other than
     * -1 arrives.
     */
    private int toolbarColor;
    /**
     * Text last written to the title view. It is saved across recreation, and the no_track text in
     * it marks the title as free to be replaced.
     */
    private String statusText;

    /**
     * Bound playback service. It is null until onServiceConnected and again after onDestroy, so
     * every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound turns true on connection. serviceStartRequested marks a bind already issued, so
     * onStart does not bind a second time while the first bind is still connecting.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;

    /**
     * Bound download cache service, set by cacheServiceConnection. Without it the download paths
     * fall back to plain service intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Ringtone request waiting on a permission: the menu group code 1 to 3 and the playlist row.
     * Both are -1 when nothing is pending, and onActivityResult needs both set to resume.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Switches for the row context menu entries. Each is checked when the menu is built and again
     * when a choice is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    // Controls the Share action item; if true, the Share action is shown in the toolbar
    private boolean shareActionEnabled = true;

    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Visibility that the next blink step applies to the current-time view. Each step flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Initial control colours. applyToolbarTheme, called at the end of onCreate, overwrites them
     * when the theme has a toolbar_theme resource or a swatch colour arrives. accentTint always
     * ends up set from accentColor.
     */
    private int accentColor = -536870913;
    private int accentTint = -536870913;
    /**
     * Built while the activity is constructed, which happens on the main thread. Runnables posted
     * to it can therefore touch dialogs and views.
     */
    private final Handler handler = new Handler();

    private SeekBar seekBar;
    private TextView titleView;

    /**
     * True when the playlist comes from the playlist manager rather than the resource arrays. It
     * decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track plays once the playlist and the service are both ready.
     * refreshAdapter or onServiceConnected consumes it.
     */
    private boolean refreshPending;
    /**
     * Keeps the refresh item in the options menu. It is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can show it later.
     */
    private boolean progressPending;
    /**
     * True while the track info dialog is up. It is saved so the state survives recreation, and it
     * makes onCreate load the playlist with a max age of zero.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog. onSaveInstanceState saves it and onPrepareDialog scrolls
     * back to it.
     */
    int trackInfoScrollY;
    /**
     * Content view of the info dialog, inflated in onCreateDialog. onPrepareDialog and
     * onSaveInstanceState read from it.
     */
    private View trackInfoView;
    /**
     * URL of the last live stream whose metadata came back empty. isNewErrorHtml uses it to skip
     * querying that stream again.
     */
    volatile String lastBadHtml;
    /**
     * Row whose details are being fetched. It is set from the context menu and cleared by
     * showTrackInfo or on cancel. It is saved so that onCreate knows a fetch was running.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata fetch. It is kept so that a cancel, or onDestroy, can stop it.
     */
    MetadataTask trackInfoTask;
    /**
     * Texts shown in the info dialog. setTrackInfo fills them, onPrepareDialog reads them, and the
     * instance bundle carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Set when the activity hands over a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * Position of this class in activity_000_classes, found in onCreate. It stays -1 when there is
     * no match, and it picks the title used in the generic share text.
     */
    int activityIndex = -1;
    /**
     * Screen rotation recorded in onCreate. It stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Row to auto-play, read from the launch intent. It is reset to -1 once refreshAdapter or
     * onServiceConnected acts on it.
     */
    private int autoPlayTrack = -1;

    /**
     * This screen's playlist. It is null until it is built from resources or arrives from the
     * playlist manager.
     */
    private Playlist playlist;
    private AdController adController;
    /**
     * One Toast reused by showToast, so a new mode message replaces the text of the current one.
     */
    private Toast toast = null;

    /**
     * Cache check started when the cache service connects. onStop cancels it.
     */
    private Audio613044.PlaylistCacheTask cacheTask;

    //region AnalyticsInterface overrides
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio613044_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    //endregion

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Order matters here: the control stub must be inflated before the buttons are looked up,
        // and the playlist must exist before refreshAdapter attaches it.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio613044_activity_title);

        // Inflate the music controls stub
        ViewStub viewStub = findViewById(R.id.music_controls);
        // Inflates the music_controls layout. NO_ID keeps the stub from overriding the id that the
        // inflated root has in its own layout.
        if (viewStub != null ) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons only need a listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);

        // Allows for optimizations if all items are of the same size:
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class among the names in activity_000_classes by prefixing each entry with
        // the package name and a dot. For example, an entry "Audio613044" matches when the package
        // plus ".Audio613044" equals this class's name.
        if (activityIndex == -1) {
            final String[] classNamesArray = getResources().getStringArray( R.array.activity_000_classes );
            final String fqActivityName = this.getClass().getName();
            final String lqActivityPrefix = this.getPackageName() + ".";
            int i;
            for (i = 0; i < classNamesArray.length; i++) {
                final String lqActivityName = classNamesArray[i];
                final String fqActivityTarget = lqActivityPrefix + lqActivityName;
                if (fqActivityName.equals(fqActivityTarget)) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // True when the info dialog was showing or a fetch was running before recreation. It makes
        // the playlist load below ask for a max age of zero.
        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
            // A row saved mid-fetch also counts as pending track info, even when the dialog flag
            // is false.
            this.pendingTrackInfoItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (this.pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLLY, 0);

            this.statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            // A restored title is put back at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            this.progressPending = savedInstanceState.getBoolean(BUNDLE_PROGRESS_WHEN_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);

            this.playlistExpandable = savedInstanceState.getBoolean(BUNDLE_EXPANDABLE);
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);

            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // A new load starts only when the manager is idle. Otherwise a load or expansion already
        // running will broadcast its result to the receiver registered in onStart.
        refreshPending = false;
        if (!Audio613044_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Max age passed to the manager: zero while the info dialog is showing or pending,
                // one day otherwise.
                long maxAgeMillis = 0;
                if (!showingTrackInfo && !trackInfoPending) {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                startPlaylistLoad(maxAgeMillis);
            } else {
                // A non-expandable playlist is built at once from four parallel resource arrays.
                // It uses the saved shuffle and repeat modes and the same id that expandPlaylist
                // uses.
                Playlist.Builder builder = new Playlist.Builder(this);

                // Set playlist id
                builder.id = "Audio613044/playlist_0";

                builder.sourceType = Playlist.Builder.SourceType.RESOURCES;

                // Tracks come from the resource arrays
                Resources res = this.getResources();
                builder.setTracks(res.getStringArray(R.array.Audio613044_track_files),
                        res.getStringArray(R.array.Audio613044_track_titles),
                        res.getStringArray(R.array.Audio613044_track_descriptions),
                        res.getStringArray(R.array.Audio613044_track_types));
                builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                builder.shuffleMode = getCurrentShuffleMode();
                builder.repeatMode = getCurrentRepeatMode();
                builder.ownerClassName = this.getClass().getName();

                playlist = builder.build();

                refreshAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are set here; after recreation
            // they already came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this);
            }

            // Shows the spinner for an expansion already running. showRefreshAction only records
            // the request when the menu is not built yet.
            if (Audio613044_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Enable +/- buttons to adjust volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to derive the colours from the theme, since no swatch has
        // arrived yet.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sAndromoBridge.isParentReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Stores the text in statusText even when the title view is missing, so it is still saved and
     * can be compared later.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (titleView == null) {
            titleView = this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Looks the view up on first use and caches it. It does nothing if the layout has no such
     * view.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Zeroes both the bar and the current-time label, used when playback stops.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Redraws the control bar from the service. When the service holds this playlist, the bar is
     * active with position, duration and title; otherwise it is disabled, zeroed and titled
     * no_track.
     */
    private void refreshPlaybackUi() {

        // Looked up each time, because onStop drops the cached seek bar.
        seekBar = Audio613044.this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {

                seekBar.setEnabled(true);

                // Duration and position are read only once the player is prepared. A value of -1
                // from either is shown as 0:00.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when none is shown, the title
                    // view was dropped, or the title is the no_track text. A restored title or an
                    // error message is otherwise kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starts the one-second position poll. progressRunnable posts itself again
                    // while playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks only while the service still plays this playlist, but the time
                // label always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Rows are redrawn as well, so none keeps showing a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Return from the write-settings screen. A stored ringtone request is resumed if settings can
     * now be written; if not, the stored request is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    applyRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        savedInstanceState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);

        savedInstanceState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        // Reads the scroll from the live dialog view. If the dialog has no scroll view, no scroll
        // value is saved, and onCreate later reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(BUNDLE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(BUNDLE_PROGRESS_WHEN_READY, progressPending);
        savedInstanceState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);

        savedInstanceState.putBoolean(BUNDLE_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds each managed dialog once per id. Its content is filled each time in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {

            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        // Dismissing by OK or by cancel clears the flag, so the dialog is not
                        // reported as showing after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog abandons the fetch. removeDialog discards the
                // dialog, so the next request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {

                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands this playlist to the service first, then asks it to play the playlist's
        // current row, or row 0 without a playlist. retryCount is set to 0 before each new
        // request, as in every play path here.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dranelix.LaguAndmeshMP3Offline.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.dranelix.LaguAndmeshMP3Offline.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id ==  R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Tapping toggles between sequential and shuffle, with a toast.
            Playlist.ShuffleMode mode = getCurrentShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Tapping cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; from ONE_TRACK, for
            // example, the next tap sets ALL_TRACKS.
            Playlist.RepeatMode mode = getCurrentRepeatMode();

            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, which the adapter can report for a detached row, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
    }

    /**
     * Builds the row menu. The group id names the action and the item id carries the row position,
     * which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Track info, group 6, is offered only when the row has an item.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Depends on isNotPhone, which is true when no TelephonyManager is returned or the
            // phone type is not PHONE_TYPE_NONE.
            if (ringtoneMenuEnabled && isNotPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Playback of the row: groups 14-18 act on the track the service is on
            boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position);
            boolean playing = isCurrent && audioService.isPlaying();
            boolean paused = isCurrent && audioService.isPaused();
            // Exactly one of resume, pause or play is offered: resume for a paused current row,
            // pause for a playing one, play otherwise. Stop and start over are added only in the
            // first two cases.
            if (paused) {
                menu.add(15, position, 0, R.string.audio_context_menu_resume);
            } else if (playing) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            } else {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            }
            if (playing || paused) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_start_over);
            }

            // Downloads of the row: groups 11-13 and 19, for a remote file
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                // Without the cache service the row is treated as having an empty cache record, so
                // both download choices are offered.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
                // An active download offers cancel, a finished one offers delete, and any other
                // state offers the two download choices.
                if (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.complete) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index == -1) {
            // Only track-specific menu items are handled here
            return super.onContextItemSelected(item);
        }

        // Dispatches on the group id set in onCreateItemContextMenu; index is the row position.
        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {

                    AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null) {
                        // Stored before showDialog, because onPrepareDialog reads it to choose and
                        // start a metadata task.
                        pendingTrackInfoItem = selectedItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }

                }
                break;

            // Groups 1, 2 and 3 pass their own number as the request code. Without write-settings
            // access, the request waits in the pending fields while the settings screen is open.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            // describeItem wraps the text in listening_to, and an empty result
                            // falls back to the screen title.
                            String displayText = this.describeItem(selectedItem);

                            if (displayText.length() == 0) {
                                displayText = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, displayText);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 11:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // Both PendingIntents get a fresh request code from RequestCodes.next.
                        // getService would otherwise hand back an earlier PendingIntent for an
                        // equal intent, with its old extras.
                        int requestCode = RequestCodes.next();

                        String selectedItemTitle = selectedItem.title;
                        Intent playIntent = new Intent("com.dranelix.LaguAndmeshMP3Offline.audio.action.PLAY", null,
                                this, AudioService.class);

                        playIntent.putExtra("com.dranelix.LaguAndmeshMP3Offline.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dranelix.LaguAndmeshMP3Offline.extra.PLAYER_TYPE", 0);

                        // The play request carries the playlist id, the manager's action prefix
                        // and a PendingIntent that loads PLAYLIST_FILENAME, for the service to use
                        // when it fires later.
                        if (this.playlist != null) {
                            playIntent.putExtra("com.dranelix.LaguAndmeshMP3Offline.extra.PLAYLIST_ID", this.playlist.id);
                        }

                        playIntent.putExtra("com.dranelix.LaguAndmeshMP3Offline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio613044_PlaylistManager.getActionPrefix());

                        if (selectedItemTitle != null && !selectedItemTitle.isEmpty()) {
                            playIntent.putExtra("com.dranelix.LaguAndmeshMP3Offline.extra.TITLE", selectedItemTitle);
                        }

                        Intent playlistLoadIntent = Audio613044_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                        playIntent.putExtra("com.dranelix.LaguAndmeshMP3Offline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingPlayIntent != null) {
                            if (this.audioCacheService != null) {
                                // The cache service starts playback once the download is queued
                                this.audioCacheService.download(selectedItem.uri, false, true, pendingPlayIntent);
                            } else {
                                // Without a bound cache service, the same request is sent as a
                                // DOWNLOAD intent carrying the autoplay flag and the play
                                // PendingIntent.
                                Intent cacheIntent = new Intent("com.dranelix.LaguAndmeshMP3Offline.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.dranelix.LaguAndmeshMP3Offline.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.dranelix.LaguAndmeshMP3Offline.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dranelix.LaguAndmeshMP3Offline.extra.AUTOPLAY_INTENT", pendingPlayIntent);

                                this.startService(cacheIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            // A plain download calls downloadDefault on the bound service, or sends a DOWNLOAD
            // intent with autoplay off.
            case 12:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadDefault(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.dranelix.LaguAndmeshMP3Offline.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.dranelix.LaguAndmeshMP3Offline.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.dranelix.LaguAndmeshMP3Offline.extra.AUTOPLAY", false);

                            this.startService(cacheIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service, since the status check and the file
                // name come from it.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null) {
                        String uri = selectedItem.uri;
                        // Only queued or running downloads can be cancelled
                        if (this.audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = this.audioCacheService.cacheMap.getStatus(uri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.dranelix.LaguAndmeshMP3Offline.FileDownloader.action.CANCEL",
                                        null, this.audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.dranelix.LaguAndmeshMP3Offline.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.dranelix.LaguAndmeshMP3Offline.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.dranelix.LaguAndmeshMP3Offline.extra.AUDIO_CACHE_FILENAME",
                                        this.audioCacheService.currentFilename);
                                this.audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }

                break;

            // Play and resume both go through playTrackAt, which sends a new play request for that
            // row.
            case 14:
            case 15:
                playTrackAt(index);
                break;

            // Pause, stop and start over act only when the row is the service's current row in
            // this same playlist. Each clears setPlayAfterQueueing first.
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    boolean currentPlaylistPlaying =
                            this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                    if (currentPlaylistPlaying) {
                        audioService.retryCount = 0;
                        audioService.setPlayAfterQueueing(false);

                        Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;

            case 17:
                if (this.audioService != null && this.playlist != null) {
                    boolean currentPlaylistPlaying =
                            this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                    if (currentPlaylistPlaying) {
                        audioService.retryCount = 0;
                        audioService.setPlayAfterQueueing(false);

                        Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;

            // Start over seeks the player to 0 for the current row and resets that row's stored
            // progress. For any other row only the stored progress is reset, which needs the cache
            // service.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean currentPlaylistPlaying =
                            this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                    boolean erased = false;
                    if (currentPlaylistPlaying) {
                        audioService.retryCount = 0;
                        audioService.setPlayAfterQueueing(false);
                        audioService.seekTo(0);

                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(index), 0);
                        }

                        erased = true;
                    } else {

                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(index), 0);
                            erased = true;
                        }
                    }
                    // Rows are redrawn only when something was reset.
                    if (erased) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.dranelix.LaguAndmeshMP3Offline.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.dranelix.LaguAndmeshMP3Offline.extra.FROM_URI", selectedItem.uri);
                            this.startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when its guards skipped the action.
        return true;
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the current shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);

        if (shuffleMode != null) {

            SubMenu subMenu = shuffleMode.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode playlistMode = getCurrentShuffleMode();
                MenuItem playlistModeItem = subMenu.findItem((playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (playlistModeItem != null) {
                    playlistModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);

        if (repeatMode != null) {

            SubMenu subMenu = repeatMode.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode playlistMode = getCurrentRepeatMode();
                int id;
                switch (playlistMode) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem playlistModeItem = subMenu.findItem(id);
                if (playlistModeItem != null) {
                    playlistModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item is pinned to the toolbar with the share icon; otherwise it
        // is removed from the inflated menu.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. Its reference lets
        // showRefreshAction and hideRefreshAction swap in a spinner, and a spinner asked for
        // earlier is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // There is no jump to the current row; the entry only shows a no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            // Share text, in order of preference: the service's now-playing text plus a remote
            // uri, then the description of this playlist's current row, then a generic line with
            // the screen title. For example, text "Song" with remote uri u gives the listening_to
            // text for "Song", then a space and u.
            case R.id.share:
                String shareMessage = "";
                if (audioService != null && audioService.isPrepared()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0
                            && !audioTitle.equals(getString(R.string.no_track))) {
                        // Audio is playing
                        shareMessage = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = this.describeItem(playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                this.startActivity(shareIntent);

                handled = true;
                break;

            // The scroll position is saved first, because the expanded playlist rebuilds the list.
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();

                handled = true;
                break;

            // handled stays false for the shuffle items, so the base class receives them too.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat items count as handled only when a playlist exists; otherwise they fall
            // through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The bind uses the START action with player type 0. onServiceConnected then sets
        // audioService.
        if(!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;

            Intent bindIntent = new Intent("com.dranelix.LaguAndmeshMP3Offline.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.dranelix.LaguAndmeshMP3Offline.extra.PLAYER_TYPE", 0);
            this.bindService(bindIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            Intent cacheBindIntent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
            this.bindService(cacheBindIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when absent. onStop unregisters and clears them, so each
        // start registers fresh ones.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranelix.LaguAndmeshMP3Offline.broadcast.STATE_CHANGED");
            filter.addAction("com.dranelix.LaguAndmeshMP3Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dranelix.LaguAndmeshMP3Offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.dranelix.LaguAndmeshMP3Offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.dranelix.LaguAndmeshMP3Offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = this.new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Make and register a broadcast receiver for the ringtone service
            IntentFilter filter = new IntentFilter("com.dranelix.LaguAndmeshMP3Offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dranelix.LaguAndmeshMP3Offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = this.new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Make and register a broadcast receiver for playlist manager
            IntentFilter filter = new IntentFilter("com.dranelix.LaguAndmeshMP3Offline.Audio613044.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dranelix.LaguAndmeshMP3Offline.Audio613044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dranelix.LaguAndmeshMP3Offline.Audio613044.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dranelix.LaguAndmeshMP3Offline.Audio613044.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dranelix.LaguAndmeshMP3Offline.Audio613044.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = this.new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the bar from what is known now; onServiceConnected draws it again once the service
        // arrives.
        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll and player state whenever the screen leaves the foreground.
        saveListScroll();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {

        // Stops a running metadata fetch and drops the pending row and the service reference with
        // the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when it came from the manager and the manager is not already
        // saving or expanding.
        if (this.playlistExpandable && !Audio613044_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled because the cache service it reads is unbound just below.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending is unbound too, so the next start binds again.
        if (serviceBound || serviceStartRequested) {
            unbindService(this.audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Unregister broadcast receivers

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped, so the next start looks them up again.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For manager playlists, returning to the screen re-expands when the stored status is
        // EXPANDED, or reloads with a one-day max age when it is SAVED. Other statuses leave the
        // current list.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus currentStatus = Audio613044_PlaylistManager.getStoredStatus(this);

            if (currentStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (currentStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME. The result comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.dranelix.LaguAndmeshMP3Offline.Audio613044.PlaylistManager.action.LOAD", null,
                this, Audio613044_PlaylistManager.class);

        intent.putExtra("com.dranelix.LaguAndmeshMP3Offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dranelix.LaguAndmeshMP3Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        this.startService(intent);
    }

    /**
     * Publishes a builder playlist, with the id and current modes but no tracks set here, as the
     * manager's current playlist. It then asks the manager to fill it from the resource array ids
     * and to save it. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dranelix.LaguAndmeshMP3Offline.Audio613044.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio613044_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);

        // Set playlist id
        builder.id = "Audio613044/playlist_0";

        builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        builder.shuffleMode = getCurrentShuffleMode();
        builder.repeatMode = getCurrentRepeatMode();

        builder.ownerClassName = this.getClass().getName();

        Audio613044_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dranelix.LaguAndmeshMP3Offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio613044_track_files);
        intent.putExtra("com.dranelix.LaguAndmeshMP3Offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio613044_track_titles);
        intent.putExtra("com.dranelix.LaguAndmeshMP3Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio613044_track_descriptions);
        intent.putExtra("com.dranelix.LaguAndmeshMP3Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio613044_track_types);

        intent.putExtra("com.dranelix.LaguAndmeshMP3Offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dranelix.LaguAndmeshMP3Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);

        showRefreshAction();
    }

    private void playTrackAt(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is read from the adapter, so with no adapter, or a position it returns no item
        // for, nothing plays, although the playlist index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.retryCount = 0;
            audioService.setPlayAfterQueueing(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dranelix.LaguAndmeshMP3Offline.extra.TRACK_INDEX", position);

            this.startService(intent);

            // Look the title view up again on the next refresh
            titleView = null;

            // If the service reference exists but the binding is gone, the play intent is also
            // used to bind. onServiceConnected then redraws the bar, so the refresh here is
            // skipped.
            if (!serviceBound) {
                serviceStartRequested = true;

                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * True only when the cache service is bound and the cache file for the path exists on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    /**
     * Background pass over the playlist that brings each entry's cache record in line with storage
     * and the player. The activity field must be set before execute. It returns a Boolean telling
     * onPostExecute whether the rows need redrawing.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio613044 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean needAdapterRefresh = false;

            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean canCache;
                boolean cacheOnExternalStorage;

                String storageState = Environment.getExternalStorageState();
                // Cached files count as usable only while external storage is mounted, read-only
                // included.
                cacheOnExternalStorage = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                canCache = DownloadPolicy.canDownload();

                // Check all cache items and clear those which are in an inconsistent state
                if (this.activity.audioService != null) {
                    boolean currentPlaylistPlaying = this.activity.playlist.isSamePlaylist(
                            this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (currentPlaylistPlaying) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        // itemIsCurrent is only used together with currentPlaylistPlaying, so the
                        // empty item chosen for another playlist never marks a row current.
                        currentItem = AudioItem.empty();
                    }

                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int j = 0, l = this.activity.playlist.size(); j < l && !this.isCancelled(); ++j) {
                        AudioItem item = this.activity.playlist.getItem(j);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        // Rows are matched to the playing item by normalized uri, ignoring case.
                        boolean itemIsCurrent =
                                (currentItem != null
                                        && item.uri != null && currentItem.uri != null)
                                        && AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));

                        if (this.activity.audioCacheService.isFileAvailable(uri)) {
                            CacheItem ci = this.activity.audioCacheService.getItem(uri);

                            if (ci.complete) {
                                // The item is still in the cache but its file can no longer be read
                                boolean storageOkay = cacheOnExternalStorage && this.activity.isCachedFileAvailable(ci.filePath);

                                if (!storageOkay) {
                                    this.activity.audioCacheService.setItemKeep(uri, false);
                                    needAdapterRefresh = true;
                                }
                            } else {
                                // Check DOWNLOADED state and make sure that the file is present (or not)
                                if (ci.status == CacheItem.Status.DOWNLOADED) {
                                    // A DOWNLOADED record whose file is present is marked to keep;
                                    // without the file it drops to NONE.
                                    boolean storageOkay = cacheOnExternalStorage && this.activity.isCachedFileAvailable(ci.filePath);

                                    if (storageOkay) {
                                        this.activity.audioCacheService.setItemKeep(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    needAdapterRefresh = true;
                                }
                            }

                            CacheItem.Status downloadEntryStatus = ci.status;

                            // A record left QUEUED is queued again when DownloadPolicy allows
                            // downloads and the item is cacheable and not a live stream.
                            if (canCache && downloadEntryStatus == CacheItem.Status.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    this.activity.audioCacheService.downloadDefault(item.uri);
                                }
                            } else if ((downloadEntryStatus == CacheItem.Status.PLAYING
                                    || downloadEntryStatus == CacheItem.Status.STREAMING)
                                    && (!currentPlaylistPlaying || !itemIsCurrent)) {
                                // Marked as playing but not actually being played
                                this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                needAdapterRefresh = true;
                            }
                        }
                        if (currentPlaylistPlaying && itemIsCurrent) {
                            // Update the current item's status from the player state
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                } else {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                }
                                needAdapterRefresh = true;
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                needAdapterRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the storage checks run; player-related
                    // statuses are left as they are.
                    for (int j = 0, l = this.activity.playlist.size(); j < l && !this.isCancelled(); ++j) {
                        AudioItem item = this.activity.playlist.getItem(j);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (this.activity.audioCacheService.isFileAvailable(uri)) {
                            CacheItem ci = this.activity.audioCacheService.getItem(uri);

                            if (ci.complete) {
                                boolean storageOkay = cacheOnExternalStorage && this.activity.isCachedFileAvailable(ci.filePath);

                                if (!storageOkay) {
                                    this.activity.audioCacheService.setItemKeep(uri, false);
                                    needAdapterRefresh = true;
                                }
                            } else {
                                if (ci.status == CacheItem.Status.DOWNLOADED) {
                                    boolean storageOkay = cacheOnExternalStorage && this.activity.isCachedFileAvailable(ci.filePath);

                                    if (storageOkay) {
                                        this.activity.audioCacheService.setItemKeep(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    needAdapterRefresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {

                // Cache service is not accessible...
            }

            return needAdapterRefresh;
        }

        /**
         * Runs on the main thread. Rows are redrawn only if a record changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean needAdapterRefresh = (Boolean)o;

            if (!this.isCancelled() && needAdapterRefresh && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Hands the playlist to the manager through its static slot, then asks it to write
     * PLAYLIST_FILENAME. The slot is set before the service is started, so the service finds the
     * list there.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.dranelix.LaguAndmeshMP3Offline.Audio613044.PlaylistManager.action.SAVE", null,
                this, Audio613044_PlaylistManager.class);

        intent.putExtra("com.dranelix.LaguAndmeshMP3Offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio613044_PlaylistManager.setCurrentPlaylist(playlist);

        this.startService(intent);
    }

    /**
     * Position poll posted on the seek bar every 1000 ms. It stops posting itself once the service
     * reports it is not playing, and does nothing once the service or the seek bar is gone.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {

                if (seekBar != null) {

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);

                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // A -1 position goes to the seek bar, which keeps progress within its
                        // range, and the label shows 0:00.
                        seekBar.setProgress(position);

                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio613044.this.progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    //region AudioService broadcast receiver
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service holds this screen's playlist. Another
            // screen's playback, or a service not yet connected, leaves this bar alone.
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.dranelix.LaguAndmeshMP3Offline.broadcast.STATE_CHANGED".equals(action)) {

                String stateString = intent.getStringExtra("com.dranelix.LaguAndmeshMP3Offline.extra.STATE");
                intent.getIntExtra("com.dranelix.LaguAndmeshMP3Offline.extra.PLAYER_TYPE", 0);
                // The state arrives as an AudioService.State name; valueOf throws on a null or
                // unknown name.
                AudioService.State state = AudioService.State.valueOf(stateString);

                switch (state) {

                    // Preparing already shows the pause button and zeroes the position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped clears a shown track title, but leaves the no_track text in place.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused makes the current time blink until another state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state broadcast, so they can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dranelix.LaguAndmeshMP3Offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dranelix.LaguAndmeshMP3Offline.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dranelix.LaguAndmeshMP3Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String audioText = intent.getStringExtra("com.dranelix.LaguAndmeshMP3Offline.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. Non-empty text is blanked while the player is stopped
                // and a title is already shown.
                if (audioText == null || audioText.length() == 0) {
                    audioText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Possibly leftover text from the previous track
                        audioText = "";
                    }
                }

                setTrackTitle(audioText);

            } else if (!"com.dranelix.LaguAndmeshMP3Offline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dranelix.LaguAndmeshMP3Offline.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is registered but matches no branch; only ERROR reaches here, and
                // its message replaces the title.
                String errorMessage = intent.getStringExtra("com.dranelix.LaguAndmeshMP3Offline.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    //endregion

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.dranelix.LaguAndmeshMP3Offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dranelix.LaguAndmeshMP3Offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    //region AudioServiceConnection
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Takes the service from the binder's reference, then reconciles playlists. A non-empty
        // service playlist with the same identity replaces this screen's copy, and an empty or
        // missing one receives this screen's playlist. A non-empty one with another identity is
        // left as is. A pending auto-play or refresh then starts.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // The bar is redrawn before the playlists are reconciled, and the mode indicators
            // after.
            refreshPlaybackUi();

            if (audioService != null && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.State.Paused)) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The service playlist keeps the latest position, so use it
                        playlist = servicePlaylist;

                        audioService.retryCount = 0;
                        audioService.setPlayAfterQueueing(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPlayAfterQueueing(false);
                }

                // autoPlayTrack takes priority over refreshPending and clears both, so the first
                // track is not also started.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }

            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }

    };
    //endregion

    //region CacheServiceConnection
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Points the cache service at audio_cache.dat, merges in a per-screen cache file if one
        // exists, and starts PlaylistCacheTask.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;

            String filename = "audio_cache.dat";
            if (filename.length() > 0) {

                // With no cache loaded, audio_cache.dat is loaded. If another file is loaded and
                // has no name, the switch is made with the second argument true. Otherwise the
                // current cache is registered and saved before switching.
                if (audioCacheService.cacheMap == null) {
                    audioCacheService.setCurrentCache(filename, false);
                } else {
                    if (!filename.equals(audioCacheService.currentFilename)) {
                        if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
                            audioCacheService.setCurrentCache(filename, true);
                        } else {
                            // Save the current cache before switching to the requested one
                            AudioCacheService.registerCacheMap(audioCacheService.currentFilename, audioCacheService.cacheMap);
                            audioCacheService.saveCache(audioCacheService.currentFilename);

                            audioCacheService.setCurrentCache(filename, false);
                        }
                    }
                }
            }

            String mergeFilename = "Audio613044_cache.dat";
            // A per-screen cache file that exists and is not the current one is merged by
            // AudioCacheLoader, which is told to delete it afterwards.
            if (mergeFilename.length() > 0 && !AudioCacheService.isNotFound(audioCacheService, mergeFilename)
                    && !mergeFilename.equals(audioCacheService.currentFilename)) {
                Intent loadIntent = new Intent(audioCacheService, AudioCacheLoader.class);

                loadIntent.putExtra("com.dranelix.LaguAndmeshMP3Offline.extra.FILENAME", mergeFilename);
                loadIntent.putExtra("com.dranelix.LaguAndmeshMP3Offline.extra.MERGE_AND_DELETE", true);

                audioCacheService.startService(loadIntent);
            }

            // Check the playlist's cache entries against storage and the player
            cacheTask = new PlaylistCacheTask();
            // The task reads the activity through this field, so it is set before execute.
            cacheTask.activity = Audio613044.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            adController = null;
        }

    };
    //endregion

    //region PlaylistManagerReceiver
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dranelix.LaguAndmeshMP3Offline.Audio613044.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced, so it compares against the old list. It is
                // true when the service exists and holds either no playlist or one with the same
                // identity, and false with no service.
                boolean isPlayingPlaylist = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                // Remember repeat/shuffle modes too
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

                // The loaded playlist comes from the manager's static slot. The current modes are
                // applied to it, so a load never changes shuffle or repeat.
                Playlist managerPlaylist = Audio613044_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylist aligns the new list's current row and player state with the
                    // service before the list is shown.
                    syncPlaylist(playlist);

                    refreshAdapter();

                    updateModeIndicators();

                    // Saved back at once, after syncing, through the manager.
                    Audio613044.this.savePlaylist();

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    // Resumes the blink if the service is paused on this playlist.
                    if (audioService != null && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.State.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.dranelix.LaguAndmeshMP3Offline.Audio613044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist has been loaded, request to expand
                expandPlaylist();
            } else if ("com.dranelix.LaguAndmeshMP3Offline.Audio613044.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as a load, except that no save is requested here, since
                // expandPlaylist already asked the manager to save after expanding; the spinner is
                // hidden at the end.
                boolean isPlayingPlaylist = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                // Remember repeat/shuffle modes too
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

                Playlist managerPlaylist = Audio613044_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshAdapter();

                    updateModeIndicators();

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshAction();
            } else if (!"com.dranelix.LaguAndmeshMP3Offline.Audio613044.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dranelix.LaguAndmeshMP3Offline.Audio613044.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR broadcast reaches here; PLAYLIST_SAVED is registered but matches
                // no branch.
                String status = intent.getStringExtra("com.dranelix.LaguAndmeshMP3Offline.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws on an unknown status name, so the manager must send a
                    // PlaylistStatus constant name.
                    PlaylistStatus playlistManagerStatus = PlaylistStatus.valueOf(status);

                    // Only ERROR_EXPANDING is acted on, by hiding the spinner.
                    switch (playlistManagerStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
    //endregion

    //region Blinking
    private Blinker blinker = new Blinker(new Runnable() {

        // Blink step. It applies blinkVisible to the current-time view and flips it, so successive
        // runs alternate visible and invisible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * The running flag stops a second chain from being posted; the first toggle comes after one
     * interval.
     */
    private void startBlinking() {
        if (blinker != null && !blinker.running) {
            blinker.handler.postDelayed(blinker.runnable, blinker.intervalMillis);
            blinker.running = true;
        }
    }

    /**
     * Leaves the time visible after stopping. It does nothing while the view has not been looked
     * up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    //endregion

    //region AudioCacheServiceReceiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    //endregion

    //region ToolbarCallbacks
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        // -1 means no background swatch: the control bar keeps its colour, but the title colour is
        // still applied.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;

            LinearLayout layoutControls = findViewById(R.id.music_controls);
            if (layoutControls != null) {
                layoutControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(titleColor);
    }
    //endregion

    private String describeItem(AudioItem item) {

        // Builds "title (album, artist, year)" from the parts present, appends the uri for remote
        // items, and wraps the result in the listening_to text. For example, title "Song", artist
        // "B" and year "1999" give "Song (B, 1999)". With no title the uri alone is wrapped, and
        // with neither an empty string is wrapped.
        String dialogText = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            String title = item.title;

            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveYear = year != null && year.length() > 0;

            if (haveAlbum || haveArtist || haveYear) {
                title += " (";

                if (haveAlbum) {
                    title += album;

                    if (haveArtist) {
                        title += ", " + artist;
                    }

                    if (haveYear) {
                        title += ", " + year;
                    }
                } else if (haveArtist) {
                    title += artist;

                    if (haveYear) {
                        title += ", " + year;
                    }
                } else {
                    // haveYear must be true
                    title += year;
                }

                title += ")";
            }

            // The uri is shared only for remote items, after a space.
            if (item.isRemote()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            }

            dialogText = title;
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            dialogText = item.uri;
        }

        dialogText = getString(R.string.listening_to, dialogText);

        return dialogText;
    }

    //region Ringtones and notification sounds
    private boolean canWriteSettings() {
        // Writing system settings needs a runtime grant only from API 23 on; earlier versions
        // always report true.
        boolean canWrite = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;

        return canWrite;
    }

    private boolean isNotPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // True when no TelephonyManager is returned, or when its phone type is anything but
        // PHONE_TYPE_NONE.
        return telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
     * so callers must pass one of the three constants.
     */
    private String getRingtoneTypeLabel(int type) {
        String label;

        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RINGTONE_TYPE_ALARM_SOUND:
                label = getString(R.string.alarm_sound);
                break;

            case RINGTONE_TYPE_NOTIFICATION_SOUND:
                label = getString(R.string.notification_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    /**
     * Stores the request, then offers to open the system write-settings page for this package. No,
     * cancel or any other button forget the request; the answer comes back through
     * onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        this.pendingRingtoneType = requestCode;
        this.pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes; open the system settings screen
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dranelix.LaguAndmeshMP3Offline"));
                        Audio613044.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio613044.this.pendingRingtoneType = -1;
                        Audio613044.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio613044.this.pendingRingtoneType = -1;
                Audio613044.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Yes and no share one listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener confirmDialogListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.yes, confirmDialogListener)
                .setNegativeButton(R.string.no, confirmDialogListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Request codes 1 to 3 are the menu group codes used by applyRingtoneWithPermission. A grant
     * runs the stored row with the matching ringtone type. The stored request is cleared for every
     * code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RINGTONE_TYPE_ALARM_SOUND);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid row, a non-live track and, for
     * ringtones, telephony, and toasts the first failure. Otherwise SetRingtoneService receives
     * the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem playlistItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (playlistItem != null) {
                    // A live stream cannot be used as a ringtone
                    if (playlistItem.type.isLiveStream()) {
                        String ringtoneType = getRingtoneTypeLabel(type);
                        Toast.makeText(Audio613044.this, getString(R.string.unable_to_set_live_stream, ringtoneType),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (!isNotPhone()) {
                        // A device without telephony cannot have a ringtone
                        if (type == RINGTONE_TYPE_RINGTONE) {
                            Toast.makeText(Audio613044.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    Intent intent = new Intent(Audio613044.this, SetRingtoneService.class);
                    intent.putExtra("com.dranelix.LaguAndmeshMP3Offline.SetRingtoneService.AUDIO_ITEM", playlistItem);
                    intent.putExtra("com.dranelix.LaguAndmeshMP3Offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dranelix.LaguAndmeshMP3Offline.SetRingtoneService.RINGTONE_TYPE", type);
                    Audio613044.this.startService(intent);

                } else {
                    Toast.makeText(Audio613044.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio613044.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneType = getRingtoneTypeLabel(type);
            Toast.makeText(Audio613044.this, getString(R.string.unable_to_set_no_external_storage, ringtoneType), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second gate: storage write permission. The request is stored first so that the permission
     * result can finish it. When permission is missing, a rationale dialog or the system prompt
     * appears and the stored request waits for onRequestPermissionsResult; when granted, it runs
     * at once and is cleared.
     */
    private void applyRingtoneWithPermission(int requestCode, final int index) {
        this.pendingRingtoneType = requestCode;
        this.pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(Audio613044.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes; ask permission
                                ActivityCompat.requestPermissions(Audio613044.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio613044.this.pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio613044.this.pendingRingtoneType = -1;
                                Audio613044.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio613044.this.pendingRingtoneType = -1;
                        Audio613044.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // For example, code 2 runs setRingtoneFromItem with TYPE_NOTIFICATION; codes outside 1 to
        // 3 do nothing.
        switch (requestCode) {
            case 1:
                setRingtoneFromItem(index, RINGTONE_TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFromItem(index, RINGTONE_TYPE_NOTIFICATION_SOUND);
                break;

            case 3:
                setRingtoneFromItem(index, RINGTONE_TYPE_ALARM_SOUND);
                break;

            default:
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }
    //endregion

    private void syncPlaylist(Playlist newPlaylist) {
        // Gives a newly loaded playlist to the service while keeping playback where it is. Both
        // callers assign playlist before calling, so this.playlist is already newPlaylist here.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                // When the service's list does not equal the new one but has the same identity,
                // the service's current row is carried over. A list with another identity stays
                // with the service, and nothing changes.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Find the track the service is on within the new playlist
                    int current = servicePlaylist.getCurrentIndex();
                    if (current == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        current = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        current = i;
                                        break;
                                    }
                                }
                            }
                            if (current == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            current = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An index that is not valid in the new list, -1 included, leaves its current
                    // row unchanged.
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }

                // The new list takes the player's state, then replaces the service's list.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String displayText) {

        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Our playlist is reshuffled every time shuffle is chosen, even if it was already on.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Copy the activity's shuffle order so that both playlists queue the same track
                boolean synced;
                // For example, 12 items on both sides copy the order, so both lists queue the same
                // next track; 12 against 10 makes the service shuffle on its own.
                if (
                        playlist != null
                                && playlist.shuffleOrder != null
                                && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {

                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    synced = true;
                } else {
                    synced = false;
                }

                if (!synced) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // commit writes synchronously, so getCurrentShuffleMode reads the new mode as soon as this
        // returns.
        SharedPreferences prefs = Audio613044.this.getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (displayText != null && displayText.length() > 0) {
            showToast(displayText);
        }
    }

    /**
     * Reuses the single Toast, so rapid mode changes update one message.
     */
    private void showToast(final String displayText) {
        if (displayText != null && displayText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio613044.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(displayText);
                toast.show();
            }
        }
    }

    /**
     * The service gets the mode through its own setter and this playlist directly. The indicator,
     * preference and toast then follow, as for shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String displayText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);

        SharedPreferences prefs = Audio613044.this.getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (displayText != null && displayText.length() > 0) {
            this.showToast(displayText);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getCurrentShuffleMode());
        updateRepeatIndicator(getCurrentRepeatMode());
    }

    /**
     * OFF shows the plain icon in the muted tint. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = this.findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            int color;

            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentTint;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A named preferences file, open to any code in the app that uses this name, unlike the
     * per-activity getPreferences file used for the list scroll.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dranelix.LaguAndmeshMP3Offline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * SHUFFLE keeps whatever icon is set and only recolours it with the accent colour; SEQUENTIAL
     * resets the icon with the muted tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorShuffle = this.findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentTint;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The saved preference decides. Because readSavedRepeatMode falls back to OFF when nothing is
     * saved, the playlist and service are asked only if getPrefs returns null.
     */
    private Playlist.RepeatMode getCurrentRepeatMode() {
        Playlist.RepeatMode playlistMode = readSavedRepeatMode();

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.repeatMode;
            } else if (audioService != null) {
                playlistMode = audioService.getRepeatMode();
            } else {
                playlistMode = Playlist.RepeatMode.OFF;
            }
        }

        return playlistMode;
    }

    /**
     * valueOf throws if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = this.getPrefs();

        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same order as for repeat, with SEQUENTIAL as the saved default.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        Playlist.ShuffleMode playlistMode = readSavedShuffleMode();

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * valueOf throws if the stored text is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = this.getPrefs();

        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the row saved by saveListScroll, or to row 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, with the playlist's
     * player state and current index, in this activity's own preferences.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            int index = (firstCompletelyVisibleItemPosition != RecyclerView.NO_POSITION) ? firstCompletelyVisibleItemPosition : 0;

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // playerState is expected to be set here, since name() is called on it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Installs the adapter or updates it with the current playlist, restores the scroll, then
     * handles a pending auto-play or refresh.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            // A requested row plays only if the service is stopped, or paused on another playlist,
            // so a paused track of this playlist is not replaced. The request is dropped either
            // way; with the service paused on this list, nothing plays and autoPlayTrack becomes
            // -1.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {

                return;
            }

            refreshPending = false;
        }
    }

    /**
     * Also clears the deferred request, so a later menu build shows no spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressPending = false;
    }

    /**
     * If the menu is not built yet, the request is kept in progressPending for
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * swatchText -1 derives the accent from a colour contrasting with the toolbar theme's primary
     * colour; any other value is used as the accent. The tint is the accent muted against the
     * theme's primary colour, or the accent itself without a toolbar theme.
     */
    private void applyToolbarTheme(int swatchText) {

        if (swatchText == -1) {
            int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                swatchText = ThemeUtils.getContrastingColor(ThemeUtils.getThemePrimaryColor(this, resourceId));
                accentColor = swatchText;
            }
        } else {
            accentColor = swatchText;
        }

        accentTint = accentColor;

        int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (resourceId != 0) {
            accentTint = ThemeUtils.getMutedColor(ThemeUtils.getThemePrimaryColor(this, resourceId), accentColor);
        }

        // Play, pause, prev, next, the title and both times take the accent colour; the shuffle
        // and repeat indicators start in the muted tint.
        ImageView imageView = this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        textView = this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Fills the dialog fields. With stream metadata, the title gets the song title after a blank
     * line and the status block lists online state, listeners, peak, maximum and bitrate.
     * Otherwise the status block is empty. Artist, album and year are always cleared, so those
     * rows stay hidden.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String trackInfo;

        // The comparison with StreamMetadata.empty() is by reference, so only that returned object
        // counts as no metadata.
        if (metadata != null && metadata != StreamMetadata.empty()) {

            String newLine = System.getProperty("line.separator");

            // For example, title "Radio" and song "Tune" give "Radio", two line separators, then
            // "Tune".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + metadata.getSongTitle()
                    : item.title;

            trackInfo =
                    getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, metadata.bitrate);

        } else {

            trackInfoTitle = item.title;
            trackInfo = "";
        }

        trackInfoShoutcast = trackInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then on the main thread swaps the progress dialog for the
     * info dialog, with the scroll at the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {

        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    setTrackInfo(item, metadata);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    // A live stream whose status query failed is not queried again.
                    if (item.type.isLiveStream() && metadata == StreamMetadata.empty()) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, stream status, description) shows its heading,
        // divider and text only when its text is non-empty. The title falls back to
        // track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View view;

                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                view = trackInfoView.findViewById(R.id.artist_heading);
                View viewLine = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                viewLine = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                viewLine = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {

                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                viewLine = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted, so the scroll runs after layout, once the text has its
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // The progress dialog starts the fetch. Live streams query their server unless their
            // URL last failed, assets are read through an asset file descriptor, and everything
            // else goes to MediaMetadataTask. Each path ends in showTrackInfo.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // For example, a stream whose last query came back empty has its URL in
                    // lastBadHtml, so isNewErrorHtml is false and empty metadata is shown at once.
                    if (isNewErrorHtml(item.uri)) {
                        // Query the stream server for its metadata
                        pendingTrackInfoItem = item;
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        });

                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                pendingTrackInfoItem = item;
                MetadataTask.Listener listener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadataLoaded(StreamMetadata metadata) {
                        showTrackInfo(item, metadata);
                    }
                };

                if (item.isAsset()) {
                    // We are reading an asset
                    AssetMetadataTask task = new AssetMetadataTask(listener);

                    trackInfoTask = task;
                    try {
                        String path = item.uri;
                        String folder = playlist.folder;
                        // Joins the playlist folder and the item uri, or uses the uri alone when
                        // the folder is null or empty; folder "a" and uri "b.mp3" give "a/b.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;

                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                MediaMetadataTask task = new MediaMetadataTask(listener);

                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no pending row, as when a fetch was cancelled, the progress dialog is just
            // removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * True for any non-null URL other than lastBadHtml; null is never new.
     */
    private boolean isNewErrorHtml(String url) {
        boolean isNewErrorHtml;

        if (url != null
                && !url.equals(lastBadHtml)) {
            isNewErrorHtml = true;
        } else {
            isNewErrorHtml = false;
        }

        return isNewErrorHtml;
    }

    /**
     * True when the service holds a playlist with this playlist's identity, whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isCurrentPlaylistPlaying =
                audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));

        return isCurrentPlaylistPlaying;
    }

    /**
     * Shows pause only while playing with the service on this playlist, and play otherwise, so the
     * code never leaves both visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingCurrentTrack = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
}
