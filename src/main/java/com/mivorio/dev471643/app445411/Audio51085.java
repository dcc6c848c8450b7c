/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, while Audio51085_PlaylistManager loads, expands and saves the playlist in the
 * background and reports back through local broadcasts. onStart binds the player service and
 * registers three receivers, and onStop saves, unbinds and unregisters them, so all service and
 * broadcast traffic happens between those two calls. When the player connection arrives, the
 * service either receives this activity's playlist or hands back its own equal instance, so both
 * sides work on one object. Shuffle and repeat modes live in shared preferences and are copied
 * into the activity's playlist and the service's playlist. Context-menu actions set ringtones
 * after permission checks, share text, show track-info dialogs or drive the cache service.
 */
package com.mivorio.dev471643.app445411;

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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

/**
 * Activity that serves as click listener for the transport buttons and as both track callbacks of
 * PlaylistAdapter, so refreshPlaylistAdapter passes `this` three times when it builds the adapter.
 */
public class Audio51085 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * One helper shared by every instance; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's own playlist. It is null until onCreate builds it from resources or a manager
     * broadcast delivers it, and it is replaced by the service's instance when the two describe
     * the same playlist.
     */
    private Playlist playlist;

    private View trackInfoView;

    private LoadCallbacks pendingLoader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Decides the setup path: false builds the playlist synchronously in onCreate, true routes
     * loading, expansion and saving through the playlist manager (onCreate, onRestart, onStop). It
     * is restored from saved state so a recreated activity keeps the same path.
     */
    private boolean playlistExpandable;

    /**
     * Contents of the track-info dialog, saved in onSaveInstanceState and restored in onCreate so
     * an open dialog shows the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; non-null means a fetch is pending. onCreate treats a
     * restored value as a visible dialog, and the fetch callbacks clear it.
     */
    AudioItem trackInfoItem;

    /**
     * Starts as the sentinel -1 and is resolved once in onCreate; the share actions pass it to
     * AppLabels.getLabel for their fallback text.
     */
    int defaultArtResId = -1;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata came back as the empty result; isNewBadHtml
     * compares against it so the same stream is not fetched again. volatile makes a write from one
     * thread visible to reads on another.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    /**
     * True when refresh progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean refreshProgressActive;
    private MenuItem refreshItem;
    /**
     * Whether the refresh menu item is kept; set in onCreate when the playlist is expandable,
     * otherwise the item is removed from the menu.
     */
    private boolean needRefreshAction;

    /**
     * Set true when a non-configuration instance is retained and reset to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Last text written to the title view. It is kept for saved state and compared against the
     * no_track string to decide whether a new title may overwrite it.
     */
    private String statusText;

    /**
     * The TYPE_* value and track position held while a storage or write-settings grant is
     * outstanding; -1 in both means nothing is pending, and every grant, denial and cancel path
     * resets them.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * When set, track 0 starts as soon as both the service and the playlist exist, and the flag is
     * then cleared (see playerConnection and refreshPlaylistAdapter).
     */
    private boolean refreshPending;

    /**
     * One reused Toast, so a rapid run of messages replaces the text shown instead of queueing
     * separate toasts.
     */
    private Toast toast = null;

    /**
     * Starting tint values; applyThemeColors replaces both in onCreate and again when the toolbar
     * swatch arrives.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    private int toolbarColor;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * playerBound is true between a connection and its loss or onStop; bindRequested is true from
     * bindService until onStop, so onStart does not bind twice while a connection is still
     * pending.
     */
    private boolean playerBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;

    /**
     * Receives the player service and reconciles the activity's playlist with the one the service
     * already holds before any autoplay is attempted.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Takes the service instance from the binder's serviceRef; the result can be null,
            // which the checks below guard against.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            playerBound = true;
            // The UI refresh runs first, so seek bar, times and buttons reflect the service before
            // the playlist is reconciled.
            refreshPlayerUi();
            // If the service is paused on this playlist, the current-time label starts blinking as
            // it does after a Paused broadcast.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An idle service (no playlist or an empty one) is handed this activity's
                // playlist. Auto-start is turned off and the start position is reset.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // An autoplay index from the launch intent takes precedence and is used once;
                // refreshPending is also cleared so track 0 does not start right after it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators are drawn from the stored preferences, which may differ from a playlist
            // the service supplied.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name) {
            playerBound = false;
        }
    };

    /**
     * On connection the cache service is told to switch to "audio_cache.dat" and then to merge
     * "Audio51085_cache.dat", in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeFile("Audio51085_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Losing the cache service also drops pendingLoader.
            pendingLoader = null;
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible; showTimeLabels stops
     * the controller and forces the label visible again.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    private boolean blinkState = false;

    /**
     * Updates seek bar and time label from the service and reposts itself every 1000 ms while the
     * service reports playing, so the updates stop on their own once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none to report; the label then shows
                // "0:00" instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Created as the activity is constructed, so runnables posted from fetch callbacks run on the
     * main thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask syncTask;

    private LocalBroadcastManager broadcastManager;

    /**
     * Switches that decide which entries onCreateTrackContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean alarmMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none, and it is reset
     * to -1 once it has been used.
     */
    private int autoPlayTrack = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio51085_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission. resultCode is not consulted:
        // the permission is checked again directly, and if it is now granted the saved request
        // continues into the storage-permission step, otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The super call must come first, because it sets the layout that every findViewById below
        // depends on.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio51085_activity_title);

        // The controls stub is inflated with NO_ID so the inflated view keeps the id from its own
        // layout; the stub is hidden if nothing was inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View musicControls = stub.inflate();
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are cached here and looked up lazily again in updatePlayPauseButtons; each click
        // goes to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler is dereferenced without a null check here and in several later methods, so
        // the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the unresolved sentinel; the value is resolved only once.
        if (defaultArtResId == -1) {
            defaultArtResId = AppLabels.getNameResId(this);
        }

        // This local differs from the field: it is also true when a track-info fetch was in
        // progress. Either flag being true makes the playlist load below request a maximum age of
        // 0 instead of one day.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState, "LastBad7Html", spelled
            // exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is put back into the title view immediately.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, so nothing plays automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // If the manager is idle, the playlist is either built here from resources or requested
        // from the manager. If the manager is already busy (for example across a rotation), its
        // LOADED or EXPANDED broadcast will deliver the playlist, so only flags are set and
        // progress is shown while expanding.
        if (!Audio51085_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio51085_track_types, R.array.Audio51085_track_files);
            if (!playlistExpandable) {

                // Synchronous path: four parallel resource arrays supply files, titles,
                // descriptions and types, and the adapter is attached at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio51085/playlist_410369_341420_51085";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio51085_track_files,
                        R.array.Audio51085_track_titles, R.array.Audio51085_track_descriptions,
                        R.array.Audio51085_track_types);
                // Modes come from preferences, and the id is set to the activity class name, which
                // expandPlaylist also uses, so both construction paths give playlists with the
                // same id.
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();

            } else {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. The manager receives that maximum age in normal starts
                // and 0 when the track-info dialog was showing or being fetched.
                startPlaylistLoad(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            }
        } else {
            // Flags are recomputed only on a fresh start; after recreation the restored values
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio51085_track_types, R.array.Audio51085_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio51085_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.load(this, contentAdLayout);

        // getDefaultDisplay may return null, so the rotation keeps its -1 default in that case.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no preferred color, so the accent is derived from the toolbar theme.
        applyThemeColors(-1);

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.load(this, contentAdLayout);
    }

    /**
     * Attaches the playlist to the adapter (created on first call, updated afterwards), scrolls to
     * the saved list position, and then, only when a service is bound, performs a pending
     * autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio51085));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // "listIndex" is written by savePlaybackState; 0 is used when nothing has been saved yet.
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean playingCurrentPlaylist = playlist.isSameAs(currentPlaylist);
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist, so it does not interrupt live playback. Example: the service is
                // playing another list, so nothing plays, but autoPlayTrack is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            } else if (refreshPending) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean playingCurrentPlaylist = playlist.isSameAs(currentPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Background reconciliation of cache records against files on disk and against the player's
     * state. The activity field must be assigned before execute because doInBackground reads it
     * without a check; the result is a Boolean telling onPostExecute whether the list needs
     * redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio51085 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean updated = false;
            // Runs only when a playlist exists and the cache service is bound; otherwise the
            // result is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    Playlist currentPlaylist = activity.audioService.getPlaylist();
                    boolean playingCurrentPlaylist = activity.playlist.isSameAs(currentPlaylist);
                    // The service's current item is used only when it is playing this playlist;
                    // otherwise AudioItem.empty() stands in, so comparisons against it are made
                    // with that placeholder instead.
                    AudioItem selectedPodcast = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // isCancelled is checked on each iteration, so onStop's cancel stops the loop
                    // between items.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isSelected = item.isSameAs(selectedPodcast);

                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                                // A record marked downloaded is kept only if caching is enabled,
                                // its path is non-empty and the resolved file exists. Example: the
                                // file was deleted externally, so the flag is cleared and updated
                                // becomes true.
                                if (cacheItem.downloaded) {
                                    boolean validFilename = cachingEnabled && activity.audioCacheService != null &&
                                            cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                                    if (!validFilename) {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        updated = true;
                                    }
                                } else {
                                    // The opposite mismatch: state DOWNLOADED with the flag off.
                                    // The flag is set when the file exists; otherwise the state
                                    // falls back to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean validFilename = cachingEnabled && activity.audioCacheService != null &&
                                                cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                                new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                                        if (validFilename) {
                                            activity.audioCacheService.setDownloaded(fromUri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only when auto-download is on and
                                // the item is cacheable and not a live stream.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on an item the service is
                                    // not currently playing from this list is changed to STOPPED.
                                    if (!playingCurrentPlaylist || !isSelected) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The selected item's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused; a stopped service leaves
                            // the record unchanged.
                            if (playingCurrentPlaylist && isSelected) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run; no playback states are
                    // touched.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean validFilename = cachingEnabled && activity.audioCacheService != null &&
                                            cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                                    if (!validFilename) {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean validFilename = cachingEnabled && activity.audioCacheService != null &&
                                                cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                                new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                                        if (validFilename) {
                                            activity.audioCacheService.setDownloaded(fromUri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    if (activity.audioCacheService != null) {
                    }
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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
     * Also records the text in statusText for saved state and later comparisons. The view is
     * looked up again when the cached one is null, because onStop and playTrack clear it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Looked up lazily, so it works before and after the controls are inflated.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * The pause button shows only if the caller says playing and the service is playing this
     * playlist; the play button shows otherwise, so exactly one of them is visible whenever both
     * exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A named preferences file, separate from the per-activity getPreferences store used for the
     * list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev471643.app445411.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name goes through valueOf, which throws on an unknown name; a missing key
     * defaults to SEQUENTIAL. The fallback chain (playlist, then service, then SEQUENTIAL) is
     * reached only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sp = getAudioPreferences();
        Playlist.ShuffleMode result = sp != null ? Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same scheme as the shuffle mode: stored name, default OFF, and a fallback chain for a null
     * preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sp = getAudioPreferences();
        Playlist.RepeatMode result = sp != null ? Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row (-1, meaning no row is fully visible, becomes 0) plus the
     * playlist's player state and current index. commit writes synchronously so the values are on
     * disk before the activity may be killed.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {

            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    spe.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        spe.putString("playerState", playlist.playerState.name());
                        spe.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    spe.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound, a playlist exists, and the service's playlist is the same
     * as this one; most playback UI is gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Without a TelephonyManager the device is assumed to be phone-capable; PHONE_TYPE_NONE turns
     * ringtone options off.
     */
    private boolean isPhoneCapable() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Asks the manager to load the saved JSON if it is no older than maxAgeMilliSecs. The answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one triggers
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev471643.app445411.Audio51085.PlaylistManager.action.LOAD", null, this, Audio51085_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME", "Audio51085_playlist.json");
        intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * If the refresh item exists, its action view is expanded now; otherwise the request is
     * remembered in refreshProgressActive and replayed when the menu is created.
     */
    private void showRefreshProgress() {
        boolean needAction;
        if (refreshItem != null) {
            refreshItem.expandActionView();
            needAction = false;
        } else {
            needAction = true;
        }
        refreshProgressActive = needAction;
    }

    /**
     * Clearing the flag also cancels a request that is still waiting for the menu.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        refreshProgressActive = false;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {

            int id = view.getId();

            if (id == R.id.play) {

                // Play hands the activity's playlist to the service every time and starts the play
                // action at the playlist's current index, or at 0 if there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev471643.app445411.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev471643.app445411.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String eventName = getEventName();
                    String contentPath = getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {

                // Previous and next go through the service only when it plays this playlist;
                // otherwise they just move this playlist's cursor and redraw the list, with no
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {

                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {

                // The toggle reads the stored mode, so it flips relative to the saved preference
                // rather than to a playlist's field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, redraws the
     * indicator, persists the mode and shows the optional toast; a null or empty toastText shows
     * nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when hasSameOrder reports that its order
                // differs from the activity's, so an order that is already shared is not shuffled
                // a second time. With no activity playlist it is always shuffled.
                boolean needsShuffle = playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true;
                if (needsShuffle) {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("PLAYLIST_MODE", shuffleMode.name());
                spe.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service goes through its setter and the activity's playlist gets the field directly;
     * both happen before the indicator is redrawn and the mode is persisted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("REPEAT_MODE", repeatMode.name());
                spe.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }

    }

    /**
     * SHUFFLE keeps the current drawable and tints it with accentColor; SEQUENTIAL and any other
     * value reset the plain shuffle drawable and tint it with iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = accentColor;
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS finish with
     * accentColor in SRC_IN mode, and OFF uses iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(color);
                    color = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Holds type and position as pending state, then branches: with storage permission granted it
     * sets the sound at once; without it, it either explains first (showing a rationale) or asks
     * the system directly. The permission request code is the TYPE_* value, which
     * onRequestPermissionsResult maps back to a sound type.
     */
    private void requestRingtonePermission(int type, int position) {
        pendingPermissionType = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio51085.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                // Returning here keeps the pending values for the dialog and permission callbacks;
                // only the direct path below clears them.
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                return;
            }
        } else {
            // TYPE_* values map to RingtoneManager types; any other value sets nothing.
            switch (type) {
                case TYPE_NOTIFICATION_SOUND:
                    setRingtoneOfType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case TYPE_RINGTONE:
                    setRingtoneOfType(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case TYPE_ALARM_SOUND:
                    setRingtoneOfType(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Opens the system write-settings screen for this package with request code 50;
     * onActivityResult resumes the request if the grant was given.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionType = type;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev471643.app445411"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same click listener serves both buttons and tells them apart by `which`; back or an
     * outside touch reaches the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, item not a live
     * stream, and (for ringtones only) phone capability. If all pass, SetRingtoneService receives
     * the item, the playlist folder and the RingtoneManager type; each failure shows its own
     * toast.
     */
    private void setRingtoneOfType(int position, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev471643.app445411.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev471643.app445411.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev471643.app445411.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Produces "audio_event".
     */
    private static String getEventName() {
        String activityTypeForAnalytics = "Audio";
        return activityTypeForAnalytics.toLowerCase() + "_event";
    }

    /**
     * Accepts only the three RingtoneManager types that callers pass; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and playback state are saved on every pause, so they survive the
        // activity being killed afterwards.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Request codes are the TYPE_* values used by requestRingtonePermission; a grant resumes the
     * pending track, and any other code goes to the superclass. Pending state is cleared in every
     * case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case TYPE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case TYPE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for expandable playlists: EXPANDED status re-runs the expansion, SAVED reloads with a
     * one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio51085_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Scroll position is captured only while the dialog is showing and its view exists; otherwise
     * the key is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // Key spelled as onCreate reads it.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Starts binding and registers receivers; each receiver is registered only when its field
        // is null, and onStop nulls them, so each start/stop pair registers each receiver exactly
        // once.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed; bindRequested blocks a second bind while
        // this one is pending.
        if (!playerBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev471643.app445411.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev471643.app445411.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent inside this process.
            IntentFilter filter = new IntentFilter("com.mivorio.dev471643.app445411.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev471643.app445411.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev471643.app445411.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev471643.app445411.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev471643.app445411.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev471643.app445411.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev471643.app445411.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev471643.app445411.Audio51085.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev471643.app445411.Audio51085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev471643.app445411.Audio51085.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev471643.app445411.Audio51085.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev471643.app445411.Audio51085.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Updates the UI right away from whatever service reference is still held; the connection
        // callback refreshes again once bound.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving.
        if (playlistExpandable && !Audio51085_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds when a bind was merely requested as well, because bindService already registered
        // the connection.
        if (playerBound || bindRequested) {
            unbindService(playerConnection);
            playerBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the lazy lookups fetch them again on the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * With a service playing this playlist, the seek bar's range, progress, times and title come
     * from the service and user drags seek it; otherwise everything resets to "0:00" and the
     * no_track title.
     */
    private void refreshPlayerUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int totalDuration = audioService.getDuration();
                    seekBar.setMax(totalDuration);
                    // The title is replaced only when no view is cached, no status is set, or
                    // no_track is showing, so an error or now-playing text set by a broadcast is
                    // not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    totalDuration = audioService.getDuration();
                    // A duration of -1 is shown as "0:00".
                    setTotalTime(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");
                    // Starts the once-a-second progress updates while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The label follows the thumb on every user drag, but the service is
                        // seeked only when it plays this playlist.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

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
                showTimeLabels();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Moves the playlist cursor, then, if the adapter has an item there and a service is bound,
     * hands the playlist to the service and starts the play action at that index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev471643.app445411.extra.TRACK_INDEX", position);
            startService(intent);
            // Clears the cached title view so the next refresh is allowed to replace the title
            // with the new track's.
            trackTitleView = null;

            // If not yet bound, the play intent itself is used to bind; otherwise the UI refreshes
            // immediately.
            if (!playerBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private void showTimeLabels() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * preferredColor -1 derives the accent as the contrast color of the toolbar's primary color.
     * iconColor starts as the accent and, when the theme defines a toolbar theme, becomes a
     * secondary color computed from primary and accent. Transport buttons, title and times get the
     * accent; the shuffle and repeat indicators get iconColor.
     */
    private void applyThemeColors(int preferredColor) {
        if (preferredColor != -1) {
            accentColor = preferredColor;
        } else {
            int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // A resource id of 0 means the theme has no toolbar theme, so the accent keeps its
            // previous value.
            if (toolbarThemeResId != 0) {
                int colorPrimary = ThemeUtils.getToolbarStyle(this, toolbarThemeResId);
                accentColor = ThemeUtils.getContrastColor(colorPrimary);
            }
        }

        iconColor = accentColor;

        int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            int colorPrimary = ThemeUtils.getToolbarStyle(this, toolbarThemeResId);
            iconColor = ThemeUtils.getSecondaryColor(colorPrimary, accentColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Puts the playlist into the manager's static slot before starting the SAVE request for
     * "Audio51085_playlist.json".
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev471643.app445411.Audio51085.PlaylistManager.action.SAVE", null, this, Audio51085_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME", "Audio51085_playlist.json");
        Audio51085_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a bare playlist with the same name, id and modes (no resources attached), puts it in
     * the manager's slot, and sends the four resource array ids for the manager to expand, with
     * saving afterwards. The application context keeps the intent independent of this activity
     * instance. Progress is hidden on EXPANDED, on ERROR_EXPANDING, or in onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev471643.app445411.Audio51085.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio51085_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio51085/playlist_410369_341420_51085";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Playlist newPlaylist = expander.build();
        Audio51085_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILES_RES_ID", R.array.Audio51085_track_files);
        intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio51085_track_titles);
        intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio51085_track_descriptions);
        intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio51085_track_types);
        intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME", "Audio51085_playlist.json");
        intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Cancels any track-info fetch so its callbacks do not run against a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Empty or null text is ignored; otherwise the single toast is created on first use and its
     * text replaced.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Share is forced into the toolbar when visible. The refresh item is kept only when
     * needRefreshAction is set, and a progress request that arrived before the menu is replayed
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; an unknown repeat
     * mode shows as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                int resId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(resId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                int resId;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(resId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled starts true, and the method returns it or falls through to the superclass. The
     * shuffle entries apply their mode but still pass to super; the repeat entries pass only when
     * there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Saves the list position, then re-expands the playlist from resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                String eventName = getEventName();
                String contentPath = getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Share text in priority order: the service's track title plus its uri when shareable;
            // otherwise the activity playlist's current item via buildNowPlayingText; finally the
            // app label. Example: title "Song" with a shareable uri "u" gives the listening_to
            // text for "Song" followed by " u".
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem selectedItem = audioService.getCurrentItem();
                    if (selectedItem != null && selectedItem.isShareable()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + selectedItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem selectedItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(selectedItem);
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppLabels.getLabel(this, defaultArtResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;

        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * A primary color of -1 means none, so the controls keep their background; the accent is
     * passed on and -1 there triggers the derived color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Negative indices from the adapter are ignored.
     */
    @Override
    public final void onTrackClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        String eventName = getEventName();
        String contentPath = getActivityTitleForAnalytics();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Each entry's item id is the track position and its group id is the action, which is how
     * onContextItemSelected decodes the choice. The ringtone entry appears only on phone-capable
     * devices, and track info only for a non-null item.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneCapable()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Legacy managed dialogs. The track-info view is inflated here and kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {

        switch (dialogId) {

            case DIALOG_TRACK_INFO:

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            // Cancelling cancels the fetch, clears its item and removes the dialog, so the next
            // showDialog creates a fresh one.
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(dialogId);
        }

    }

    /**
     * Refills the track-info dialog each time it is shown. For every field, heading, rule and text
     * are shown together only when the value is non-empty, and hidden together otherwise.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            View layout;
            TextView textView;

            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // An empty title falls back to the track_has_no_title string.
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }

            layout = trackInfoView.findViewById(R.id.artist_heading);
            View rule = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (layout != null) {
                    layout.setVisibility(View.VISIBLE);
                }
                if (rule != null) {
                    rule.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (layout != null) {
                    layout.setVisibility(View.GONE);
                }
                if (rule != null) {
                    rule.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            layout = trackInfoView.findViewById(R.id.album_heading);
            rule = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (layout != null) {
                    layout.setVisibility(View.VISIBLE);
                }
                if (rule != null) {
                    rule.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (layout != null) {
                    layout.setVisibility(View.GONE);
                }
                if (rule != null) {
                    rule.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            layout = trackInfoView.findViewById(R.id.year_heading);
            rule = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (layout != null) {
                    layout.setVisibility(View.VISIBLE);
                }
                if (rule != null) {
                    rule.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (layout != null) {
                    layout.setVisibility(View.GONE);
                }
                if (rule != null) {
                    rule.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            layout = trackInfoView.findViewById(R.id.shoutcast_heading);
            rule = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (layout != null) {
                    layout.setVisibility(View.VISIBLE);
                }
                if (rule != null) {
                    rule.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (layout != null) {
                    layout.setVisibility(View.GONE);
                }
                if (rule != null) {
                    rule.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            layout = trackInfoView.findViewById(R.id.description_heading);
            rule = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (layout != null) {
                    layout.setVisibility(View.VISIBLE);
                }
                if (rule != null) {
                    rule.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolling is posted so it runs after the new text has been laid out; a
                        // scroll made before layout could be clamped to the old height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (layout != null) {
                    layout.setVisibility(View.GONE);
                }
                if (rule != null) {
                    rule.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (dialogId == DIALOG_PROGRESS) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // A live stream whose uri already produced empty metadata is not fetched
                    // again; the empty result is shown directly.
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo2 info) {
                                // An identity comparison with the shared empty result marks this
                                // uri as bad for next time.
                                if (TrackInfo2.empty() == info) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        TrackInfoLoader loader = new TrackInfoLoader(listener);
                        trackInfoTask = loader;
                        loader.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    trackInfoItem = item;
                    // Non-stream items are read either from an asset or from their uri; the
                    // callback hands the UI work to the handler so dialogs change on the main
                    // thread.
                    TrackInfoListener loadCallbacks = new TrackInfoListener() {

                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        // An empty title in the metadata falls back to the item's
                                        // own title; the stream field is cleared so its section is
                                        // hidden.
                                        trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                                        trackInfoArtist = info.artist;
                                        trackInfoAlbum = info.album;
                                        trackInfoYear = info.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        LocalMetadataTask localTask = new LocalMetadataTask(loadCallbacks);
                        trackInfoTask = localTask;
                        try {
                            String path = item.uri;
                            // A non-empty playlist folder is prefixed to the asset path. Example:
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            String subfolder = playlist != null ? playlist.folder : null;
                            if (subfolder != null && !"".equals(subfolder)) {
                                path = subfolder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            localTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        String message = getString(R.string.file_not_found, item.uri);
                                        Toast.makeText(Audio51085.this, message, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        MetadataFetchTask fetchTask = new MetadataFetchTask(loadCallbacks);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                            String message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(Audio51085.this, message, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from the parts that are present, appends the uri when
     * the item is shareable, or uses the uri alone when there is no title. Example: title "T",
     * album "A", year "Y" and no artist gives "T (A, Y)". An empty result returns "" so callers
     * can supply their own fallback.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }

                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }

                text = title;
            } else {
                String fromUri = item.uri;
                if (fromUri != null && fromUri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Clears fetch state at once, then on the main thread swaps the progress dialog for a filled
     * track-info dialog scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * For real stream metadata the stream title goes below the item title after two line
     * separators, and five lines (status, current and unique listeners, peak, max, bitrate) fill
     * trackInfoShoutcast; a nonzero status reads as online. Artist, album and year are emptied so
     * those dialog sections are hidden.
     */
    private void fillShoutcastTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getStreamTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Null counts as not new, so a null uri is never fetched.
     */
    private boolean isNewBadHtml(String badHtml) {
        return badHtml != null && !badHtml.equals(lastBadHtml);
    }

    // Takes the playlist the service is playing over to a freshly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Playlist.refresh runs first. The receivers have already set the playlist field to
        // newPlaylist, so the comparison is against the new list: if the service's list neither
        // matches nor is the same as it, the service is left alone. Otherwise the service's
        // current item is located in the new list, first by item and then by uri, made current
        // there, and the service takes the new list with its player state. A service with no
        // playlist simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.refresh();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int sourceTrack = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the item the
                    // service is playing.
                    if (sourceTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(sourceTrack), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            sourceTrack = newPlaylist.indexOf(audioItem);
                            if (sourceTrack == -1) {
                                sourceTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            sourceTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(sourceTrack)) {
                        newPlaylist.setCurrentIndex(sourceTrack);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * These values also serve as permission request codes, so they must stay distinct from other
     * request codes this activity uses.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION_SOUND = 2;
    private static final int TYPE_ALARM_SOUND = 3;

    /**
     * Context-menu group ids; the item id carries the track position.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    public static final int MENU_GROUP_RINGTONE = 1;
    public static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    public static final int MENU_GROUP_ALARM_SOUND = 3;
    public static final int MENU_GROUP_SHARE = 4;

    private static final int MENU_GROUP_PLAY_AUTOMATICALLY = 11;
    private static final int MENU_GROUP_QUEUE_TRACK = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_QUEUED_TRACK = 15;
    private static final int MENU_GROUP_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_REMOVE_FROM_LIST = 19;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    public static final int DIALOG_TRACK_INFO = 2;
    public static final int DIALOG_PROGRESS = 3;

    /**
     * Reacts to player broadcasts only while the service plays this playlist; every state change
     * also redraws the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev471643.app445411.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev471643.app445411.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev471643.app445411.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlayerState name, since valueOf throws on anything
                // else.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        showTimeLabels();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        showTimeLabels();
                        // On stop the title is blanked unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        showTimeLabels();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev471643.app445411.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev471643.app445411.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev471643.app445411.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev471643.app445411.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; a real text arriving while the service is stopped and
                // a title is shown is turned into a blank instead.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev471643.app445411.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev471643.app445411.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev471643.app445411.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev471643.app445411.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev471643.app445411.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist, apply the stored modes, sync the
     * service, rebuild the adapter and indicators, and hand the playlist to the service if it was
     * following the old one. LOADED also saves and refreshes the player UI; EXPANDED hides the
     * progress. NOT_LOADED falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev471643.app445411.Audio51085.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean currentPlaylistIsCurrent = true;
                // Evaluated before the playlist field is replaced: true only when a service exists
                // and has either no playlist or one the same as the old list.
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))) {
                    currentPlaylistIsCurrent = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio51085_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (currentPlaylistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev471643.app445411.Audio51085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev471643.app445411.Audio51085.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean currentPlaylistIsCurrent = true;
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))) {
                    currentPlaylistIsCurrent = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio51085_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (currentPlaylistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
            } else if ("com.mivorio.dev471643.app445411.Audio51085.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev471643.app445411.Audio51085.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS names a PlaylistStatus; only ERROR_EXPANDING hides the progress
                // indicator.
                String status = intent.getStringExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the track position; -1 and unknown groups go to super. Every known group that
     * breaks out of the switch still returns true, even when it did nothing.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {

        int position = item.getItemId();
        if (position != -1) {

            switch (item.getGroupId()) {

                // Records the item and shows the progress dialog, whose preparation starts the
                // fetch.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            boolean isLiveStream = audioItem.source.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                // The write-settings grant comes first; once it is held, storage permission is
                // checked, and then the sound is set.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(TYPE_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(TYPE_RINGTONE, position);
                        }
                        return true;
                    }
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(TYPE_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(TYPE_NOTIFICATION_SOUND, position);
                        }
                        return true;
                    }
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(TYPE_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(TYPE_ALARM_SOUND, position);
                        }
                        return true;
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        String playingText = "";
                        Intent chooserIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                playingText = buildNowPlayingText(audioItem);
                                if (playingText.length() == 0) {
                                    playingText = getString(R.string.listening_to, AppLabels.getLabel(this, defaultArtResId));
                                }

                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, playingText);
                                chooserIntent = intent;

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (chooserIntent != null) {
                            startActivity(chooserIntent);
                            return true;
                        }
                    }
                    break;

                // Builds a play PendingIntent carrying index, playlist id, manager prefix,
                // optional title and a nested PendingIntent that reloads the playlist, then starts
                // a download with autoplay through the bound cache service or a DOWNLOAD intent.
                // Fresh request codes from IdGenerator keep each PendingIntent distinct, since
                // equal intents with the same code would share one.
                case MENU_GROUP_PLAY_AUTOMATICALLY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev471643.app445411.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev471643.app445411.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev471643.app445411.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev471643.app445411.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev471643.app445411.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio51085_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev471643.app445411.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio51085_PlaylistManager.createLoadIntent(this, "Audio51085_playlist.json");
                            playIntent.putExtra("com.mivorio.dev471643.app445411.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent readyPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (readyPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, readyPendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev471643.app445411.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev471643.app445411.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev471643.app445411.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev471643.app445411.extra.AUTOPLAY_INTENT", readyPendingIntent);
                                    startService(intent);
                                }
                                String eventName = getEventName();
                                String contentPath = getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(Audio51085.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;

                // Queues a download without autoplay, only for cacheable items that are not live
                // streams.
                case MENU_GROUP_QUEUE_TRACK:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev471643.app445411.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev471643.app445411.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev471643.app445411.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;

                // Needs the bound cache service; nothing is sent by intent here.
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;

                case MENU_GROUP_PLAY_TRACK:
                case MENU_GROUP_QUEUED_TRACK:
                    playTrack(position);
                    String eventName = getEventName();
                    String contentPath = getActivityTitleForAnalytics();
                    return true;

                // Stop and pause act only when the position is the current index of the playlist
                // the service is playing.
                case MENU_GROUP_STOP_TRACK:
                    if (audioService != null && playlist != null &&
                            (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;

                case MENU_GROUP_PAUSE_TRACK:
                    if (audioService != null && playlist != null &&
                            (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;

                // For the current track the service seeks to 0 and the cache progress resets; for
                // any other track only the cache progress resets. Either way the list is then
                // redrawn.
                case MENU_GROUP_RESET_POSITION:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUrl(position), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUrl(position), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // Deletes the item's cached file through the bound cache service, or sends a
                // DELETE intent when the service is not bound.
                case MENU_GROUP_REMOVE_FROM_LIST:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.removeCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev471643.app445411.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev471643.app445411.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);

            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

}
