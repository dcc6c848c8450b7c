package com.mivorio.dev471643.app445411;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Receives clicks from the control bar buttons and, through the PlaylistAdapter listener
 * interfaces, row taps and row context menu requests; all three arrive on this activity and are
 * dispatched by view id, position or menu group id.
 */
public class Audio51057 extends com.mivorio.dev471643.app445411.MivorioActivity implements View.OnClickListener,
        com.mivorio.dev471643.app445411.PlaylistAdapter.OnTrackClickListener,
        com.mivorio.dev471643.app445411.PlaylistAdapter.OnTrackContextMenuListener
{
    private static boolean enabledByDefault = true;
    /**
     * One helper shared by every instance of the activity; in this class it is consulted only by
     * isParentReachable.
     */
    private static com.mivorio.dev471643.app445411.MivorioActivity.ActivityHelper activityHelper =
            new com.mivorio.dev471643.app445411.MivorioActivity.ActivityHelper();

    /**
     * Starts at -1 meaning not yet resolved; onCreate fills it once from AppLabels, and both share
     * paths use it to build the fallback "listening to" text when no track text is available.
     */
    int appTitleResId = -1;
    /**
     * Mirrors whatever text was last passed to setTrackTitleText, even when the title view could
     * not be found. It is saved in instance state and compared against the no_track string to
     * decide whether a later update may overwrite or blank the title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Holds its initial value until applyColorTheme replaces it from the toolbar theme or a
     * swatch; the play, pause, previous and next icons, the time labels and the active shuffle and
     * repeat indicators are painted with it.
     */
    private int accentColor = -536870913;
    /**
     * Color for the shuffle and repeat indicators in their inactive state; applyColorTheme sets it
     * equal to accentColor first and then derives it from the toolbar theme when that attribute
     * resolves.
     */
    private int tintColor = -536870913;

    /**
     * Obtained in onCreate; every receiver in this class registers through it, so only broadcasts
     * sent inside this process reach them.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * The three receiver fields are null while unregistered; onStart creates and registers each
     * only when null, and onStop unregisters and nulls it, which keeps a receiver from being
     * registered twice across repeated starts.
     */
    private com.mivorio.dev471643.app445411.Audio51057.AudioServiceReceiver audioReceiver;
    private com.mivorio.dev471643.app445411.Audio51057.PlaylistManagerReceiver playlistReceiver;
    private com.mivorio.dev471643.app445411.Audio51057.SetRingtoneReceiver ringtoneReceiver;
    private com.mivorio.dev471643.app445411.Audio51057.CacheSyncTask cacheSyncTask;
    /**
     * Assigned when audioConnection connects and cleared in onDestroy; onStop unbinds without
     * clearing it, so most methods guard each use with a null check and with isPlaylistActive.
     */
    private com.mivorio.dev471643.app445411.AudioService audioService;
    /**
     * Assigned when cacheConnection connects; the context menu download, cancel, delete and reset
     * commands use it directly when set and fall back to starting AudioCacheService with an intent
     * when it is null.
     */
    private com.mivorio.dev471643.app445411.AudioCacheService cacheService;
    private com.mivorio.dev471643.app445411.LoadCallbacks cacheState;

    /**
     * Decided by Playlist.isExpandable over the track type and file resource arrays. When true the
     * playlist is loaded, expanded and saved through the playlist manager service and the menu
     * offers refresh; when false the playlist is built in place from resources. Restored from
     * instance state.
     */
    private boolean playlistExpandable;
    protected android.support.v7.widget.RecyclerView recyclerView;
    protected android.support.v7.widget.LinearLayoutManager layoutManager;
    /**
     * The list shown in the RecyclerView. Load and expand broadcasts replace it with a new object,
     * and when the connecting service already holds an equivalent list this field is switched to
     * the service's instance so both sides share one object.
     */
    private com.mivorio.dev471643.app445411.Playlist playlist;
    /**
     * One-shot request to play track 0 once both the playlist and the service exist; onCreate sets
     * it false, and whichever of the service connection or refreshPlaylistView acts on it clears
     * it.
     */
    private boolean autoPlayOnLoad;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; saved in instance state because it is
     * computed only on some onCreate paths.
     */
    private boolean refreshAvailable;
    /**
     * Null until the options menu is created and whenever refresh is removed;
     * startRefreshAnimation and stopRefreshAnimation check it before touching the action view.
     */
    private android.view.MenuItem refreshItem;
    /**
     * A refresh animation requested before the menu existed; onCreateOptionsMenu starts it once
     * the item is found, and it survives rotation through instance state.
     */
    private boolean refreshAnimating;
    /**
     * With permissionTrackIndex, records which sound command and which track a pending permission
     * flow will apply; -1 in either means nothing is pending. Every dialog, settings or permission
     * outcome resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private com.mivorio.dev471643.app445411.PlayerType playerType =
            com.mivorio.dev471643.app445411.PlayerType.STREAM;
    /**
     * The control views are looked up lazily by the setters and updatePlayerUi; onStop nulls
     * seekBar and titleView so the next use finds them again.
     */
    private android.widget.SeekBar seekBar;
    private android.widget.TextView currentTimeView;
    private android.widget.TextView totalTimeView;
    private android.widget.TextView titleView;
    private android.widget.ImageButton playButton;
    private android.widget.ImageButton pauseButton;

    /**
     * True while the track info dialog is up; saved in instance state so onCreate can treat a
     * restored screen as having track info pending and reload the playlist without the age limit.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being fetched; it is saved as a parcelable, so a rotation
     * during a fetch still counts as pending in onCreate. The fetch callbacks and the progress
     * dialog's cancel clear it.
     */
    com.mivorio.dev471643.app445411.AudioItem trackInfoItem;
    /**
     * The running metadata task, so the progress dialog's cancel and onDestroy can cancel it;
     * callbacks null it before showing results.
     */
    com.mivorio.dev471643.app445411.TrackInfoTask trackInfoTask;
    /**
     * Vertical scroll of the track info dialog, read from its ScrollView when state is saved and
     * reapplied in onPrepareDialog; new results reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * Uri of the last live stream whose info came back null or empty. isNewBadHtml compares
     * against it so that stream is not fetched again; it is written from the loader listener and
     * persisted under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and filled by onPrepareDialog;
     * onSaveInstanceState reads the scroll offset from it.
     */
    private android.view.View trackInfoView;
    /**
     * Created once by showToast and reused, so quick successive mode changes replace the text on
     * screen instead of queueing several toasts.
     */
    private android.widget.Toast toast = null;

    /**
     * Set when bindService is called and before the connection arrives; together with audioBound
     * it keeps onStart from binding twice and tells onStop that unbindService is needed.
     */
    private boolean bindPending = false;
    private boolean audioBound = false;
    private boolean cacheBound;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, which resets it.
     */
    private boolean retainingInstance;

    /**
     * These four flags gate both which context menu entries are added and whether
     * onContextItemSelected acts on the chosen command.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean shareActionEnabled = true;

    /**
     * The visibility the next blink tick applies; it starts false, so the first tick hides the
     * elapsed time and the second shows it. resetBlinker forces the view visible without touching
     * this flag.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; the metadata callbacks post through it so
     * dialog changes and field writes run on that thread.
     */
    private final android.os.Handler handler = new android.os.Handler();
    private int lastDisplayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistView first has both a playlist and a service consumes
     * it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound assignment.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids for showDialog: the track info dialog and the indeterminate progress
     * dialog shown while info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Context menu group ids that onContextItemSelected dispatches on; the chosen menu item's id
     * carries the track index.
     */
    private static final int COMMAND_PLAY_STREAMING = 11;
    private static final int COMMAND_DOWNLOAD = 12;
    private static final int COMMAND_CANCEL_DOWNLOAD = 13;
    private static final int COMMAND_PLAY_CACHED = 14;
    private static final int COMMAND_PLAY = 15;
    private static final int COMMAND_PAUSE = 16;
    private static final int COMMAND_STOP = 17;
    private static final int COMMAND_RESET_PROGRESS = 18;
    private static final int COMMAND_DELETE_CACHED = 19;

    private static final int COMMAND_TRACK_INFO = 6;

    /**
     * These four values are also used as runtime permission request codes, so
     * onRequestPermissionsResult can tell which sound type to apply; they must stay distinct from
     * any other request code the activity uses.
     */
    private static final int COMMAND_SET_RINGTONE = 1;
    private static final int COMMAND_SET_NOTIFICATION = 2;
    private static final int COMMAND_SET_ALARM = 3;
    private static final int COMMAND_SHARE = 4;

    /**
     * Keys in the preferences file returned by getAudioPrefs; values are enum names, so renaming a
     * RepeatMode or ShuffleMode constant makes stored values fail valueOf.
     */
    private final static String REPEAT_MODE_KEY = "REPEAT_MODE";
    private final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * The connection reconciles the activity's playlist with the service's, starts the paused
     * blink, consumes any pending auto-play request and repaints the mode indicators.
     */
    private android.content.ServiceConnection audioConnection =
            new android.content.ServiceConnection()
            {
                @Override
                public void onServiceConnected(android.content.ComponentName className,
                        android.os.IBinder binder)
                {
                    // The service's binder is expected to be a ServiceBinder; the later null
                    // checks on audioService cover its reference yielding null.
                    com.mivorio.dev471643.app445411.ServiceBinder serviceBinder =
                            (com.mivorio.dev471643.app445411.ServiceBinder) binder;

                    audioService =
                            (com.mivorio.dev471643.app445411.AudioService) serviceBinder.serviceRef.get();
                    audioBound = true;

                    // Repainted first so the seek bar and buttons reflect the service before the
                    // paused blink is chosen.
                    updatePlayerUi();
                    // Paused playback of this same playlist makes the elapsed time blink; any
                    // other state leaves it steady.
                    if (audioService != null && isPlaylistActive() && audioService.getPlayerState() ==
                            com.mivorio.dev471643.app445411.AudioService.PlayerState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }

                    if (playlist != null && audioService != null)
                    {
                        com.mivorio.dev471643.app445411.Playlist servicePlaylist =
                                audioService.getPlaylist();
                        // An empty or missing service playlist takes this activity's list, with
                        // start index 0 and auto start off so handing it over does not begin
                        // playback by itself.
                        if (servicePlaylist == null || servicePlaylist.size() == 0)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                        }
                        else if (playlist.isSameAs(servicePlaylist))
                        {
                            // When the service already holds an equivalent list, its instance
                            // replaces the local one and the adapter is pointed at it, so index
                            // and state changes made by the service show in the rows.
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            com.mivorio.dev471643.app445411.PlaylistAdapter adapter =
                                    (com.mivorio.dev471643.app445411.PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                        // A pending track index wins over autoPlayOnLoad; both flags are cleared
                        // here so the request plays once even if the service reconnects.
                        if (autoPlayTrackIndex >= 0)
                        {
                            playTrack(autoPlayTrackIndex);
                            autoPlayTrackIndex = -1;
                            autoPlayOnLoad = false;
                        }
                        else if (autoPlayOnLoad)
                        {
                            playTrack(0);
                            autoPlayOnLoad = false;
                        }
                    }
                    // Indicators are repainted from the persisted modes, which may differ from
                    // what the service reported.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                }

                @Override
                public void onServiceDisconnected(android.content.ComponentName arg0)
                {
                    // Only the flag changes; audioService keeps the old reference until onDestroy.
                    audioBound = false;
                }
            };

    private android.content.ServiceConnection cacheConnection =
            new android.content.ServiceConnection()
            {
                @Override
                public void onServiceConnected(android.content.ComponentName className,
                        android.os.IBinder binder)
                {
                    com.mivorio.dev471643.app445411.ServiceBinder serviceBinder =
                            (com.mivorio.dev471643.app445411.ServiceBinder) binder;

                    // Connecting selects the shared cache file and then merges this activity's own
                    // cache file through mergeFile, in that order.
                    cacheService =
                            (com.mivorio.dev471643.app445411.AudioCacheService) serviceBinder.serviceRef.get();
                    cacheBound = true;
                    cacheService.switchFile("audio_cache.dat");
                    cacheService.mergeFile("Audio51057_cache.dat");
                }

                @Override
                public void onServiceDisconnected(android.content.ComponentName arg0)
                {
                    cacheBound = false;
                    // Cached load callbacks are dropped together with the binding.
                    cacheState = null;
                }
            };

    // Toggles the elapsed time between visible and invisible while playback is paused.
    private com.mivorio.dev471643.app445411.BlinkController blinker =
            new com.mivorio.dev471643.app445411.BlinkController(new Runnable()
            {
                @Override
                public void run()
                {
                    // Ticks can arrive before setCurrentTimeText has looked up the view; nothing
                    // happens until it exists.
                    if (currentTimeView != null)
                    {
                        if (blinkVisible)
                        {
                            currentTimeView.setVisibility(android.view.View.VISIBLE);
                        }
                        else
                        {
                            currentTimeView.setVisibility(android.view.View.INVISIBLE);
                        }
                        // Flipped after applying, so visibility alternates hidden, shown, hidden
                        // on successive ticks starting from the initial false.
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Polls the service once a second while it plays; each run reschedules itself through the seek
     * bar only when isPlaying is still true, so a pause or stop ends the chain on the next tick.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Once onDestroy clears the service, a queued tick returns without rescheduling, which
            // ends the chain.
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                int currentPosition = audioService.getPosition();
                // -1 means the service has no position; the bar then receives -1, which
                // ProgressBar clamps to 0, and the label shows 0:00.
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    String elapsedTime = com.mivorio.dev471643.app445411.TimeFormatter.format(currentPosition);
                    setCurrentTimeText(elapsedTime);
                }
                else
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                // The delay is 1000 ms, so the elapsed label advances at most once per second
                // between POSITION_CHANGED broadcasts.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent)
        {
        }
    }

    /**
     * Applies results from Audio51057_PlaylistManager: loaded or expanded playlists replace the
     * local one, a failed load triggers expansion from resources, and an expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev471643.app445411.Audio51057.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Because && binds tighter than ||, this reads: no service, or the service holds a
                // non-null playlist that is not this one. In either case the service is not handed
                // the new list here, so a load does not take over a different playlist the service
                // is playing.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }

                // Modes are read before swapping objects so the new playlist takes the persisted
                // repeat and shuffle choice instead of whatever it was built with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through this static slot; null means there is
                // nothing to apply and the UI is left alone.
                com.mivorio.dev471643.app445411.Playlist newPlaylist =
                        com.mivorio.dev471643.app445411.Audio51057_PlaylistManager.getLastLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // ensureTrackInPlaylist itself gives the new list to any bound service unless
                    // the service is on an unrelated playlist, after aligning its current index
                    // with the track the service is on.
                    ensureTrackInPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is written back through the manager, which also
                    // republishes it as the last loaded playlist.
                    savePlaylist();

                    // updateService true also implies audioService is non-null, since a null
                    // service made it false above.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null && isPlaylistActive() && audioService.getPlayerState() ==
                            com.mivorio.dev471643.app445411.AudioService.PlayerState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev471643.app445411.Audio51057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so one is built from the resource arrays by
                // the manager's expand action, which also saves it.
                expandPlaylist();
            }
            else if ("com.mivorio.dev471643.app445411.Audio51057.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same reconciliation as PLAYLIST_LOADED, but no save is sent because
                // expandPlaylist asked the manager to save after expanding, and the refresh
                // animation stops even when no playlist came back.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                com.mivorio.dev471643.app445411.Playlist newPlaylist =
                        com.mivorio.dev471643.app445411.Audio51057_PlaylistManager.getLastLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    ensureTrackInPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a playlist was delivered, so the refresh spinner never stays
                // on after an expansion finishes.
                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev471643.app445411.Audio51057.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev471643.app445411.Audio51057.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // PLAYLIST_SAVED needs no handling, so only the ERROR action reaches here; the
                // status extra names a PlaylistStatus constant.
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev471643.app445411.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    com.mivorio.dev471643.app445411.PlaylistStatus status =
                            com.mivorio.dev471643.app445411.PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        // Only expansion starts the refresh animation, so only an expansion error
                        // needs to stop it; load and save errors change nothing on screen.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev471643.app445411.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev471643.app445411.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns service broadcasts into control bar updates: state changes switch buttons, blink and
     * title; position changes move the bar; text changes set the title; errors show their message
     * in the title line.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about a playlist other than this activity's are ignored, so another
            // screen's playback never shows in these controls.
            if (!isPlaylistActive())
            {
                return;
            }

            if ("com.mivorio.dev471643.app445411.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra(
                        "com.mivorio.dev471643.app445411.extra.STATE");
                intent.getIntExtra("com.mivorio.dev471643.app445411.extra.PLAYER_TYPE", 0);

                // The state extra must be present and name a PlayerState constant; Enum.valueOf
                // throws for null or an unknown name.
                com.mivorio.dev471643.app445411.AudioService.PlayerState state =
                        com.mivorio.dev471643.app445411.AudioService.PlayerState.valueOf(stateString);
                switch (state)
                {
                    // A new track is starting: the title comes from the service, pause is shown,
                    // blinking stops and the bar and elapsed label reset to zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Pausing shows play and starts the elapsed-time blink that Playing and
                    // Stopped later cancel through resetBlinker.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    // updatePlayerUi rereads duration and position and restarts the once-a-second
                    // progress polling.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        break;
                    // onStop nulls seekBar, so a broadcast after restart looks it up again before
                    // resetting it.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (android.widget.SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinker();

                        // A real title is blanked on stop, while the no_track placeholder is left
                        // in place.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }

                // Every row is rebound after any state change so per-track status in the list
                // follows the player.
                android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev471643.app445411.broadcast.POSITION_CHANGED".equals(action))
            {
                // The extra defaults to 0, so a broadcast without it moves the bar to the start.
                if (seekBar != null)
                {
                    int newPosition = intent.getIntExtra(
                            "com.mivorio.dev471643.app445411.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    String elapsedTime = com.mivorio.dev471643.app445411.TimeFormatter.format(newPosition);
                    setCurrentTimeText(elapsedTime);
                }
            }
            else if ("com.mivorio.dev471643.app445411.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty or missing text shows the no_track placeholder.
                String updatedText = intent.getStringExtra(
                        "com.mivorio.dev471643.app445411.extra.NOW_PLAYING_TEXT");
                if (updatedText == null || updatedText.length() == 0)
                {
                    updatedText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlayerState() ==
                        com.mivorio.dev471643.app445411.AudioService.PlayerState.Stopped)
                {
                    // While stopped, new text is shown only if the title currently shows the
                    // placeholder; a stopped screen showing "Song" receives "" instead, so it goes
                    // blank.
                    if (statusText != null)
                    {
                        if (!statusText.equals(getString(R.string.no_track)))
                        {
                            updatedText = "";
                        }
                    }
                }
                setTrackTitleText(updatedText);
            }
            else if ("com.mivorio.dev471643.app445411.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev471643.app445411.broadcast.ERROR".equals(action))
            {
                // The error message replaces the title text; a broadcast without a message leaves
                // the title as it was.
                String message = intent.getStringExtra(
                        "com.mivorio.dev471643.app445411.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Reconciles each playlist entry's cache record with the files on disk and with what the
     * player is doing, and reports whether any record changed so the list can be rebound. The
     * activity field must be assigned before execute, since the background step dereferences it at
     * once.
     */
    final class CacheSyncTask extends android.os.AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set by the caller before execute; the task reads the activity's playlist and services
         * from the background thread through it.
         */
        com.mivorio.dev471643.app445411.Audio51057 activity;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean updateList = false;
            // Nothing can be checked without both a playlist and a bound cache service; the result
            // is then false.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Both settings are read once per run, so a change mid-run applies from the next
                // run.
                boolean useCache = com.mivorio.dev471643.app445411.CacheSettings.isCacheEnabled();
                boolean autoDownload = com.mivorio.dev471643.app445411.CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // When the service is on another playlist, each item is compared against
                    // AudioItem.empty() rather than the service's current item.
                    boolean playerActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    com.mivorio.dev471643.app445411.AudioItem playingItem = playerActive
                            ? activity.audioService.getCurrentItem()
                            : com.mivorio.dev471643.app445411.AudioItem.empty();
                    // isCancelled is checked on every step, so cancel(true) from onStop ends the
                    // loop early; null entries are skipped.
                    for (int i = 0, count = activity.playlist.size();
                            i < count && !isCancelled();
                            i++)
                    {
                        com.mivorio.dev471643.app445411.AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String key = item.uri;
                        boolean sameTrack = item.isSameAs(playingItem);
                        if (activity.cacheService.isTracked(key))
                        {
                            com.mivorio.dev471643.app445411.CacheItem cacheItem =
                                    activity.cacheService.getCacheItem(key);
                            // A record marked downloaded loses the mark when caching is off or its
                            // file is gone; an entry with the file present and caching on is left
                            // alone.
                            if (cacheItem.downloaded)
                            {
                                if (!(useCache && activity.isCachedFileAvailable(cacheItem.filePath)))
                                {
                                    activity.cacheService.setDownloaded(key, false);
                                    updateList = true;
                                }
                            }
                            else if (cacheItem.state == com.mivorio.dev471643.app445411.CacheItem.CacheState.DOWNLOADED)
                            {
                                // A record in DOWNLOADED state without the downloaded mark gets
                                // the mark when the file exists and caching is on, and otherwise
                                // drops back to NONE; either way the list needs a rebind.
                                if (useCache && activity.isCachedFileAvailable(cacheItem.filePath))
                                {
                                    activity.cacheService.setDownloaded(key, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(key,
                                            com.mivorio.dev471643.app445411.CacheItem.CacheState.NONE);
                                }
                                updateList = true;
                            }
                            // The state is read from the record fetched before any setDownloaded
                            // or setStatus call above.
                            com.mivorio.dev471643.app445411.CacheItem.CacheState state = cacheItem.state;
                            // With auto download on, queued entries start downloading, except
                            // items that are not cacheable or come from a live stream.
                            if (autoDownload && state == com.mivorio.dev471643.app445411.CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.source.isLiveStream())
                                {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((state == com.mivorio.dev471643.app445411.CacheItem.CacheState.PLAYING
                                    || state == com.mivorio.dev471643.app445411.CacheItem.CacheState.STREAMING)
                                    && (!playerActive || !sameTrack))
                            {
                                // A PLAYING or STREAMING record left over for a track the service
                                // is not currently playing from this playlist is reset to STOPPED.
                                activity.cacheService.setStatus(key,
                                        com.mivorio.dev471643.app445411.CacheItem.CacheState.STOPPED);
                                updateList = true;
                            }
                        }
                        // The track the service is on gets its record from the service: STREAMING
                        // or PLAYING while playing, PAUSED while paused, and no change in any
                        // other state. This runs even for uris the cache service does not track.
                        if (playerActive && sameTrack)
                        {
                            com.mivorio.dev471643.app445411.CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    newState = com.mivorio.dev471643.app445411.CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    newState = com.mivorio.dev471643.app445411.CacheItem.CacheState.PLAYING;
                                }
                            }
                            else
                            {
                                // Neither playing nor paused, for example stopped or preparing,
                                // skips the status write for this track.
                                if (!activity.audioService.isPaused())
                                {
                                    continue;
                                }
                                newState = com.mivorio.dev471643.app445411.CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setStatus(key, newState);
                            updateList = true;
                        }
                    }
                }
                else
                {
                    // Without an audio service only the downloaded-mark consistency checks run; no
                    // player state is written.
                    for (int i = 0, count = activity.playlist.size();
                            i < count && !isCancelled();
                            i++)
                    {
                        com.mivorio.dev471643.app445411.AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String key = item.uri;
                        if (activity.cacheService.isTracked(key))
                        {
                            com.mivorio.dev471643.app445411.CacheItem cacheItem =
                                    activity.cacheService.getCacheItem(key);
                            // Same rule as above: keep the mark only while caching is on and the
                            // file exists, otherwise clear it.
                            if (cacheItem.downloaded)
                            {
                                if (useCache && activity.isCachedFileAvailable(cacheItem.filePath))
                                {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(key, false);
                            }
                            else
                            {
                                // Records that are neither marked downloaded nor in DOWNLOADED
                                // state need nothing and are skipped without counting as a change.
                                if (cacheItem.state != com.mivorio.dev471643.app445411.CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (useCache && activity.isCachedFileAvailable(cacheItem.filePath))
                                {
                                    activity.cacheService.setDownloaded(key, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(key,
                                            com.mivorio.dev471643.app445411.CacheItem.CacheState.NONE);
                                }
                            }
                            updateList = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                com.mivorio.dev471643.app445411.AudioCacheService service = activity.cacheService;
            }
            return new Boolean(updateList);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean updateList)
        {
            // A cancelled run or one that changed nothing leaves the list alone.
            if (!isCancelled() && updateList && activity.recyclerView != null)
            {
                android.support.v7.widget.RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio51057_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The class names come from a string array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is delegated to the shared helper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio51057_activity_title);
        // The control bar lives in a ViewStub; with NO_ID as the inflated id, the inflated root
        // keeps the id from its own layout instead of taking the stub's id.
        android.view.ViewStub stub = (android.view.ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // If inflation yields nothing, the stub is hidden so an empty placeholder takes no
            // space.
            stub.setInflatedId(View.NO_ID);
            android.view.View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(android.view.View.GONE);
            }
        }
        // Each control is wired to this activity, and onClick tells them apart by view id; missing
        // buttons in a layout are skipped.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        android.widget.ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        recyclerView =
                (android.support.v7.widget.RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when adapter contents change, which
        // suits the frequent notifyDataSetChanged calls here.
        recyclerView.setHasFixedSize(true);
        layoutManager =
                new android.support.v7.widget.LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only while still -1.
        if (appTitleResId == -1)
        {
            appTitleResId = com.mivorio.dev471643.app445411.AppLabels.getNameResId(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            // Track info counts as pending when the dialog was showing or a fetch was under way at
            // save time; either makes the playlist reload ignore saved-file age below.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (com.mivorio.dev471643.app445411.AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The last title text is shown again before the service reconnects and repaints it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }
            // Restoring these three keeps the refresh item and its animation consistent with the
            // screen that was destroyed.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }
        android.content.Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means the launch did not ask for a specific track.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnLoad = false;
        // When the manager is already loading, a second request is not sent; the pending result
        // will arrive as a broadcast.
        if (!com.mivorio.dev471643.app445411.Audio51057_PlaylistManager.isLoading(this))
        {
            playlistExpandable = com.mivorio.dev471643.app445411.Playlist.isExpandable(
                    this,
                    R.array.Audio51057_track_types,
                    R.array.Audio51057_track_files);
            // Expandable playlists come back asynchronously through PlaylistManagerReceiver; until
            // then the list has no adapter.
            if (playlistExpandable)
            {
                refreshAvailable = true;
                // While track info is shown or pending, reload at once instead of accepting a day-old save.
                loadPlaylist(!showingTrackInfo && !trackInfoPending
                        ? 86400000L
                        : 0L);
            }
            else
            {
                // A resource-only playlist is built in place from the file, title, description and
                // type arrays, with the persisted modes and this class's name as its id, and shown
                // at once.
                com.mivorio.dev471643.app445411.Playlist.PlaylistExpander expander =
                        new com.mivorio.dev471643.app445411.Playlist.PlaylistExpander(this);
                expander.name = "Audio51057/playlist_410369_341420_51057";
                com.mivorio.dev471643.app445411.Playlist.PlaylistExpander resourceExpander =
                        expander.withResources(this,
                                R.array.Audio51057_track_files,
                                R.array.Audio51057_track_titles,
                                R.array.Audio51057_track_descriptions,
                                R.array.Audio51057_track_types);
                // AUTOMATIC is the same expand mode that expandPlaylist uses for the manager path.
                resourceExpander.expandMode = com.mivorio.dev471643.app445411.Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // A fresh start computes expandability here; a restored start already has it, together
            // with refreshAvailable, from instance state.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio51057_track_types,
                        R.array.Audio51057_track_files);
                refreshAvailable = playlistExpandable;
            }
            // An expansion still running from before gets its refresh animation back; it is shown
            // once the menu exists.
            if (com.mivorio.dev471643.app445411.Audio51057_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        com.mivorio.dev471643.app445411.AdManager.load(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));
        android.view.WindowManager wm =
                (android.view.WindowManager) getSystemService(android.content.Context.WINDOW_SERVICE);
        android.view.Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            // Rotation captured at creation; it stays -1 if the display is unavailable.
            lastDisplayRotation = display.getRotation();
        }
        // -1 asks applyColorTheme to take the accent from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Starts an EXPAND request to the playlist manager, passing the four resource array ids, the
     * shared playlist file name and a request to save afterwards; the result comes back as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        android.content.Intent intent = new android.content.Intent(
                "com.mivorio.dev471643.app445411.Audio51057.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                com.mivorio.dev471643.app445411.Audio51057_PlaylistManager.class);

        // A playlist carrying the current modes and this class's id is published as the manager's
        // last loaded playlist before the request starts.
        com.mivorio.dev471643.app445411.Playlist.PlaylistExpander expander =
                new com.mivorio.dev471643.app445411.Playlist.PlaylistExpander(this);
        expander.name = "Audio51057/playlist_410369_341420_51057";
        expander.expandMode = com.mivorio.dev471643.app445411.Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The expander here gets no resource arrays; the arrays travel to the manager as extras
        // below.
        com.mivorio.dev471643.app445411.Audio51057_PlaylistManager.setLastLoadedPlaylist(expander.build());

        // The same four arrays and file name are used by onCreate and loadPlaylist, so all paths
        // read and write one playlist.
        intent.putExtra(
                "com.mivorio.dev471643.app445411.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio51057_track_files);

        intent.putExtra(
                "com.mivorio.dev471643.app445411.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio51057_track_titles);

        intent.putExtra(
                "com.mivorio.dev471643.app445411.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio51057_track_descriptions);

        intent.putExtra(
                "com.mivorio.dev471643.app445411.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio51057_track_types);

        intent.putExtra(
                "com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME",
                "Audio51057_playlist.json");

        // Because the manager saves after expanding, the EXPANDED handler does not send a save of
        // its own.
        intent.putExtra(
                "com.mivorio.dev471643.app445411.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        // The animation starts immediately, or is deferred until the menu exists.
        startRefreshAnimation();
    }

    private void startRefreshAnimation()
    {
        // Without the menu item yet, remember to start once the options menu is created.
        refreshAnimating = refreshItem == null;
        if (refreshItem != null)
        {
            refreshItem.expandActionView();
        }
    }

    /**
     * Clearing the flag keeps a later onCreateOptionsMenu from restarting an animation that has
     * already been stopped.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            refreshItem.collapseActionView();
        }
        refreshAnimating = false;
    }

    /**
     * Shows the current playlist, restores the list scroll position and acts on any pending
     * auto-play request.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        // The first call creates the adapter with this activity as context, click listener and
        // context menu listener; later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new
                    com.mivorio.dev471643.app445411.PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio51057));
        }
        else
        {
            com.mivorio.dev471643.app445411.PlaylistAdapter adapter =
                    (com.mivorio.dev471643.app445411.PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // "listIndex" is written by savePlaybackState, so the list reopens at the first fully
        // visible row from last time.
        android.content.SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                // With no saved value the list scrolls to position 0.
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
        // Auto-play waits until both the playlist and the service exist; the connection callback
        // covers the opposite order.
        if (playlist != null && audioService != null)
        {
            // A pending track index is consumed whether or not it plays.
            if (autoPlayTrackIndex >= 0)
            {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                // Plays when the service reports itself active, or when it is paused on a
                // different playlist. Example: index 3 with the service paused on another list
                // plays track 3; paused on this same list and not active, nothing plays but the
                // index is cleared anyway.
                if (audioService.isActive()
                        || (audioService.isPaused() && !playlistMatches))
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else
            {
                // Without any request the method ends here, leaving autoPlayOnLoad untouched.
                if (!autoPlayOnLoad)
                {
                    return;
                }
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive()
                        || (audioService.isPaused() && !playlistMatches))
                {
                    playTrack(0);
                }
            }
            // Reached after either branch acts, so a load request is also dropped when a track
            // index was handled.
            autoPlayOnLoad = false;
        }
    }

    /**
     * Asks the manager to load the saved playlist file; the result arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expiryMillisecs)
    {
        android.content.Intent intent = new android.content.Intent(
                "com.mivorio.dev471643.app445411.Audio51057.PlaylistManager.action.LOAD",
                null,
                this,
                com.mivorio.dev471643.app445411.Audio51057_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME",
                "Audio51057_playlist.json");
        // Maximum age in milliseconds for the saved file; 0 is passed when track info is pending,
        // and 86400000 otherwise.
        intent.putExtra(
                "com.mivorio.dev471643.app445411.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expiryMillisecs);
        startService(intent);
    }

    /**
     * Publishes the playlist as the manager's last loaded playlist, then starts a SAVE of the
     * shared playlist file.
     */
    private void savePlaylist()
    {
        android.content.Intent intent = new android.content.Intent(
                "com.mivorio.dev471643.app445411.Audio51057.PlaylistManager.action.SAVE",
                null,
                this,
                com.mivorio.dev471643.app445411.Audio51057_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME",
                "Audio51057_playlist.json");
        // Set before startService so it is in place when the manager handles SAVE.
        com.mivorio.dev471643.app445411.Audio51057_PlaylistManager.setLastLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start so a preference change made elsewhere applies when the screen
        // returns.
        playerType = com.mivorio.dev471643.app445411.PodcastPreferences.getPlayerType(this);

        // Binding is skipped while bound or while a bind is still on its way.
        if (!audioBound && !bindPending)
        {
            bindPending = true;
            android.content.Intent audioIntent = new android.content.Intent(
                    "com.mivorio.dev471643.app445411.audio.action.START",
                    null,
                    this,
                    com.mivorio.dev471643.app445411.AudioService.class);
            audioIntent.putExtra("com.mivorio.dev471643.app445411.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection arrives
            // later in audioConnection, which is why bindPending covers the gap.
            bindService(audioIntent, audioConnection, android.content.Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start; the null checks keep repeated onStart calls
        // from adding duplicates.
        if (audioReceiver == null)
        {
            android.content.IntentFilter audioIntentFilter =
                new android.content.IntentFilter(
                        "com.mivorio.dev471643.app445411.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction(
                    "com.mivorio.dev471643.app445411.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction(
                    "com.mivorio.dev471643.app445411.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction(
                    "com.mivorio.dev471643.app445411.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction(
                    "com.mivorio.dev471643.app445411.broadcast.ERROR");
            // IntentFilter matching needs each category an intent carries to be in the filter, so
            // adding DEFAULT also admits broadcasts that carry that category.
            audioIntentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioReceiver = new com.mivorio.dev471643.app445411.Audio51057.AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcast.registerReceiver(audioReceiver, audioIntentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            android.content.IntentFilter ringtoneIntentFilter =
                new android.content.IntentFilter(
                        "com.mivorio.dev471643.app445411.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction(
                    "com.mivorio.dev471643.app445411.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new com.mivorio.dev471643.app445411.Audio51057.SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcast.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            android.content.IntentFilter playlistIntentFilter =
                    new android.content.IntentFilter(
                            "com.mivorio.dev471643.app445411.Audio51057.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction(
                    "com.mivorio.dev471643.app445411.Audio51057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction(
                    "com.mivorio.dev471643.app445411.Audio51057.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction(
                    "com.mivorio.dev471643.app445411.Audio51057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction(
                    "com.mivorio.dev471643.app445411.Audio51057.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new com.mivorio.dev471643.app445411.Audio51057.PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcast.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }
        // Paints the controls before any broadcast arrives; without a service yet, this shows the
        // disabled, no-track state.
        updatePlayerUi();
    }

    /**
     * Paints the control bar from the service when it is on this playlist, and otherwise resets
     * everything to the disabled, no-track state.
     */
    private void updatePlayerUi()
    {
        // Looked up on every call because onStop nulls it; without a seek bar in the layout
        // nothing else is painted.
        seekBar = (android.widget.SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }
        if (audioService != null && isPlaylistActive())
        {
            seekBar.setEnabled(true);
            // Without a current track the bar is enabled but left at 0 and the labels keep their
            // text.
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when nothing meaningful is shown: no
                // view yet, no text, or the placeholder, so a status message already shown is not
                // overwritten.
                if (titleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitleText(audioService.getTrackTitle());
                }

                int currentPosition = audioService.getPosition();
                String elapsedTime = "0:00";
                // A position of -1 means unknown; the label then shows 0:00 and the bar 0.
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    elapsedTime = com.mivorio.dev471643.app445411.TimeFormatter.format(currentPosition);
                }
                else
                {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(elapsedTime);

                int totalPosition = audioService.getDuration();
                String rawTime = "0:00";
                // Same rule for the duration, which also set the bar's maximum above.
                if (totalPosition != -1)
                {
                    rawTime = com.mivorio.dev471643.app445411.TimeFormatter.format(totalPosition);
                }
                setTotalTimeText(rawTime);
                // Starts the polling chain; each call while playing schedules another first tick.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
            // A new listener replaces the old one on every call.
            seekBar.setOnSeekBarChangeListener(
                    new android.widget.SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(android.widget.SeekBar seekBar, int progress,
                                                      boolean isFromUser)
                        {
                            // Only touches from the user seek; the setProgress calls made by
                            // polling and broadcasts report false and so never seek.
                            if (isFromUser && audioService != null)
                            {
                                if (isPlaylistActive())
                                {
                                    audioService.seekTo(progress);
                                }
                                // The label follows the thumb even when the service is on another
                                // playlist and no seek is sent.
                                String adjustedTime =
                                        com.mivorio.dev471643.app445411.TimeFormatter.format(progress);
                                setCurrentTimeText(adjustedTime);
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(android.widget.SeekBar seekBar)
                        {
                        }

                        @Override
                        public void onStopTrackingTouch(android.widget.SeekBar seekBar)
                        {
                        }
                    });
            // Play or pause is chosen from the service, and updatePlayPauseButtons still requires
            // this playlist to be active.
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            // Disabling the bar blocks touches, so the listener installed earlier cannot seek.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            resetBlinker();
            android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Saves an expandable playlist unless a save is already running, stops background work,
     * unbinds and unregisters, and forgets cached views so the next start rebuilds them.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // Skipping a save while one is under way avoids starting two writes of the same file.
        if (playlistExpandable && !com.mivorio.dev471643.app445411.Audio51057_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        // Cancelling interrupts the cache sync, and onPostExecute will not run for a cancelled
        // task.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still on its way is also unbound, so a connection that never arrived does not
        // stay registered.
        if (audioBound || bindPending)
        {
            unbindService(audioConnection);
            audioBound = false;
            bindPending = false;
        }
        if (audioReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are found again on next use.
        titleView = null;
        seekBar = null;
        // Also clears refreshAnimating.
        stopRefreshAnimation();
    }

    /**
     * Exactly one of play and pause is visible afterwards when both exist.
     */
    private void updatePlayPauseButtons(final boolean showPause)
    {
        // Pause is shown only for this activity's own playing playlist; a request to show pause
        // for another playlist shows play.
        boolean reallyShowPause = showPause && isPlaylistActive();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (reallyShowPause)
            {
                playButton.setVisibility(android.view.View.GONE);
            }
            else
            {
                playButton.setVisibility(android.view.View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (reallyShowPause)
            {
                pauseButton.setVisibility(android.view.View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(android.view.View.GONE);
            }
        }
    }

    /**
     * The two time setters look their view up once and skip silently when the layout lacks it.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (android.widget.TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (android.widget.TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitleText(String text)
    {
        // Recorded before the view check, so the text is remembered and saved even when the title
        // view is missing.
        statusText = text;
        if (titleView == null)
        {
            titleView = (android.widget.TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Does nothing until the elapsed view has been found, because blinking only matters once it is
     * on screen.
     */
    private void resetBlinker()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(android.view.View.VISIBLE);
        }
    }

    @Override
    public void onClick(android.view.View v)
    {
        if (v == null)
        {
            return;
        }
        int id = v.getId();
        // Play hands this playlist to the service with start index 0 and asks it to play the
        // playlist's current track, or track 0 when there is no playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // The service's playlist is replaced before playing, so pressing play takes over
                // from whatever else the service held.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                android.content.Intent audioIntent = new android.content.Intent(
                        audioService.getPlayAction(),
                        null,
                        Audio51057.this,
                        audioService.getClass());
                // The index sent is the local current index, which the prev and next buttons move
                // while the service is on another list.
                int currentTrackIndex = playlist != null
                        ? playlist.getCurrentIndex()
                        : 0;
                audioIntent.putExtra("com.mivorio.dev471643.app445411.extra.TRACK_INDEX", currentTrackIndex);
                audioIntent.putExtra("com.mivorio.dev471643.app445411.extra.PLAYER_TYPE", 0);
                startService(audioIntent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            // Pause and stop send the service's own actions and need no playlist check.
            if (audioService != null)
            {
                android.content.Intent audioIntent = new android.content.Intent(
                        audioService.getPauseAction(),
                        null,
                        Audio51057.this,
                        audioService.getClass());
                startService(audioIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                android.content.Intent audioIntent = new android.content.Intent(
                        audioService.getStopAction(),
                        null,
                        Audio51057.this,
                        audioService.getClass());
                startService(audioIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // With the service on this playlist the service moves to the previous track; otherwise
            // only the local current index moves and the rows are rebound, without any playback.
            if (isPlaylistActive())
            {
                android.content.Intent audioIntent = new android.content.Intent(
                        audioService.getPreviousAction(),
                        null,
                        Audio51057.this,
                        audioService.getClass());
                startService(audioIntent);
            }
            else if (playlist != null)
            {
                // Local movement uses the playlist's own rules, so the next press of play starts
                // from here.
                playlist.previous();
                android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                android.widget.Toast.makeText(this, R.string.error_no_playlist,
                        android.widget.Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlaylistActive())
            {
                android.content.Intent audioIntent = new android.content.Intent(
                        audioService.getNextAction(),
                        null,
                        Audio51057.this,
                        audioService.getClass());
                startService(audioIntent);
            }
            else if (playlist != null)
            {
                // MANUAL marks this as a user step, as opposed to the end of a track.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                android.widget.Toast.makeText(this, R.string.error_no_playlist,
                        android.widget.Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between two states: SEQUENTIAL becomes SHUFFLE, and any other mode
            // becomes SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step announced by
            // a toast.
            Playlist.RepeatMode currentMode = getRepeatMode();
            switch (currentMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The gate used across the class: true only when a service exists, a playlist exists and
     * isSameAs reports them as the same playlist.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * True for a non-null uri that is not the last live stream found without info; a null uri
     * gives false.
     */
    private boolean isNewBadHtml(String contentUri)
    {
        return (contentUri != null && !contentUri.equals(lastBadHtml));
    }

    /**
     * Empty or null paths and a missing cache service give false without touching storage;
     * otherwise the path is resolved by the cache service and checked with File.exists.
     */
    private boolean isCachedFileAvailable(String filePath)
    {
        return cacheService != null
                && filePath != null
                && filePath.length() > 0
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    /**
     * Only expandable playlists react to a restart: refresh ads, expand again if the last status
     * was EXPANDED, reload with the 86400000 ms limit if it was SAVED, and do nothing for any
     * other status.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            com.mivorio.dev471643.app445411.AdManager.refresh();
            com.mivorio.dev471643.app445411.PlaylistStatus playlistStatus =
                    com.mivorio.dev471643.app445411.Audio51057_PlaylistManager.readStatus(this);
            if (playlistStatus
                    == com.mivorio.dev471643.app445411.PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus
                    == com.mivorio.dev471643.app445411.PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll position and player state are saved on every pause, so they exist even if the
        // process is later killed.
        savePlaybackState();
        // Any pending retention from a configuration change is considered finished at this point.
        retainingInstance = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data)
    {
        // Return from the write-settings screen: if the permission is now granted, the stored
        // command continues to the storage permission step.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Both stored values must still be set; a cleared flow does nothing even when the
                // permission was granted.
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                {
                    applySoundWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            }
            else
            {
                // A refusal discards the pending command so a later grant elsewhere does not apply
                // it.
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        // The superclass still sees every result, including this request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below Android M writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            return android.provider.Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Second step of setting a sound: ensures storage write permission, asking with an optional
     * rationale dialog, then applies the sound type for the stored command.
     */
    private void applySoundWithPermission(int requestCode, int trackIndex)
    {
        // Stored before any prompt so onRequestPermissionsResult and the dialogs can find the
        // track again.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        // Already granted skips straight to applying the sound below.
        if (ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != android.content.pm.PackageManager.PERMISSION_GRANTED)
        {
            // When the platform advises a rationale, the confirm dialog explains first and only OK
            // issues the permission request.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(
                        R.string.file_save_permission_request);
                showConfirmDialog(
                        message,
                        new android.content.DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case android.content.DialogInterface.BUTTON_POSITIVE:
                                        // The command id doubles as the request code, which is how
                                        // onRequestPermissionsResult maps the grant back to a
                                        // sound type.
                                        android.support.v4.app.ActivityCompat.requestPermissions(
                                                Audio51057.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new android.content.DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(android.content.DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No rationale needed, so the system prompt appears directly with the command id
                // as request code.
                android.support.v4.app.ActivityCompat.requestPermissions(
                        this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else
        {
            // Command to type: RINGTONE gives 1, NOTIFICATION gives 2, ALARM gives 4, the same
            // values getSoundTypeName accepts.
            switch (requestCode)
            {
                case COMMAND_SET_RINGTONE:
                    setAsSound(trackIndex, 1);
                    break;
                case COMMAND_SET_NOTIFICATION:
                    setAsSound(trackIndex, 2);
                    break;
                case COMMAND_SET_ALARM:
                    setAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            // Cleared once the sound is applied, since the flow is complete.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; back or
     * outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String message,
            android.content.DialogInterface.OnClickListener clickListener,
            android.content.DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Maps the permission answer back to a sound type through the request code and applies it to
     * the stored track; unknown codes go to the superclass, and the stored command is cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case COMMAND_SET_RINGTONE:
            {
                // An empty result array, which the platform gives for an interrupted request,
                // counts as not granted.
                if (grantResults.length > 0 &&
                        grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionTrackIndex, 1);
                }
                break;
            }
            case COMMAND_SET_NOTIFICATION:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionTrackIndex, 2);
                }
                break;
            }
            case COMMAND_SET_ALARM:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionTrackIndex, 4);
                }
                break;
            }
            // Codes other than the three sound commands belong to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after any outcome, including a denial or an unrelated code.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the list's first fully visible row plus the playlist's player state and current index
     * into the activity's preferences; refreshPlaylistView reads "listIndex" back.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, for example an empty list, and is stored as 0.
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1)
            {
                firstPosition = 0;
            }
            android.content.SharedPreferences prefs =
                getPreferences(android.content.Context.MODE_PRIVATE);
            if (prefs != null)
            {
                android.content.SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", firstPosition);
                    if (playlist != null)
                    {
                        // The state is stored by enum name.
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously.
                    ed.commit();
                }
            }
        }
    }

    /**
     * Every key written here must match the one onCreate reads; a renamed key silently restores
     * defaults.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // The last empty stream uri is kept across rotation so it is not fetched again at once.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // A refresh animation that was waiting for the menu, or was running, carries over to the
        // recreated screen.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Inflates the menu, pins share to the toolbar or removes it, keeps refresh only when
     * available and starts a refresh animation that was waiting for the item.
     */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu)
    {
        android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned with SHOW_AS_ACTION_ALWAYS and given the share icon.
        if (shareActionEnabled)
        {
            android.view.MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The item is kept so the animation methods can reach it; removing it sets the field to
        // null.
        if (refreshAvailable)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                // refreshItem is now set, so this call expands the action view instead of
                // deferring again.
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater and the menu after this class's changes.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, the radio entries in the shuffle and repeat submenus are checked
     * to match the persisted modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu)
    {
        android.view.MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            android.view.SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null)
            {
                // SEQUENTIAL checks the off entry, and any other shuffle mode checks the on entry.
                android.view.MenuItem menuChoice = shuffleModeMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (menuChoice != null)
                {
                    menuChoice.setChecked(true);
                }
            }
        }
        android.view.MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            android.view.SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null)
            {
                // OFF and any unlisted mode check the off entry.
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                android.view.MenuItem menuChoice = repeatModeMenu.findItem(itemId);
                if (menuChoice != null)
                {
                    menuChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles stop, repeat and shuffle choices, jump-to-current, refresh and share; anything left
     * unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            // Stop needs only a service, not this playlist.
            case R.id.stop:
                if (audioService != null)
                {
                    android.content.Intent audioIntent = new android.content.Intent(
                            audioService.getStopAction(),
                            null,
                            Audio51057.this,
                            audioService.getClass());
                    startService(audioIntent);
                }
                break;
            // Repeat choices need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                }
                else
                {
                    handled = false;
                }
                break;
            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The scroll position is saved first so the rebuilt list can reopen at the same row
            // after expansion.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            // The shuffle entries apply the mode but leave handled false, so the superclass also
            // receives them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Builds share text from the service's current track when it has one, else from the
            // playlist's current item, else from the app label.
            case R.id.share:
            {
                String messageToShare = "";
                // The service's track is used even when it belongs to another playlist.
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        // The placeholder title is never shared as a track name.
                        messageToShare = getString(R.string.listening_to, trackTitle);
                    }
                    com.mivorio.dev471643.app445411.AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable())
                    {
                        if (messageToShare.length() > 0)
                        {
                            messageToShare += " ";
                        }
                        // Here the uri is appended after the formatted "listening to" sentence,
                        // whereas formatNowPlayingText places it inside. Example: title "Song"
                        // with a shareable uri gives the formatted sentence for "Song", a space,
                        // then the uri.
                        messageToShare += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // -1 means the playlist has no current item.
                    messageToShare = formatNowPlayingText(playlist.getCurrentItem());
                }
                // Nothing to say about a track falls back to the app's own label.
                if (messageToShare.length() == 0)
                {
                    messageToShare = getString(R.string.listening_to,
                            com.mivorio.dev471643.app445411.AppLabels.getLabel(this, appTitleResId));
                }
                android.content.Intent shareIntent = new android.content.Intent(
                        android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageToShare);
                startActivity(shareIntent);
                break;
            }
            default:
                handled = false;
                break;
        }
        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only 1, 2 and 4 are accepted; anything else throws IllegalArgumentException, so every caller
     * of setAsSound must pass one of those.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int stringId;
        switch (ringtoneType)
        {
            case 4:
                stringId = R.string.alarm_sound;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 1:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Always returns "audio_event".
     */
    private static String buildEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Row taps play the tapped position; negative positions are ignored.
     */
    @Override
    public void onTrackClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist to the position, hands the playlist to the service and sends a play
     * request for that index, binding first if no service is bound.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            // The local index changes even when the service is missing and nothing can play.
            playlist.setCurrentIndex(position);
        }
        // The item is read through the adapter, so the adapter must exist and hold the position;
        // without an item nothing is sent to the service.
        com.mivorio.dev471643.app445411.PlaylistAdapter adapter =
                (com.mivorio.dev471643.app445411.PlaylistAdapter) recyclerView.getAdapter();
        com.mivorio.dev471643.app445411.AudioItem audioItem = adapter != null
                ? (com.mivorio.dev471643.app445411.AudioItem) adapter.getItem(position)
                : null;
        if (audioItem != null && audioService != null)
        {
            // Auto start is turned off so setting the playlist does not begin playback before the
            // explicit play action.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            android.content.Intent audioIntent = new android.content.Intent(
                    audioService.getPlayAction(),
                    null,
                    Audio51057.this,
                    audioService.getClass());
            // The index sent matches the one just set on the playlist.
            audioIntent.putExtra("com.mivorio.dev471643.app445411.extra.TRACK_INDEX", position);
            startService(audioIntent);
            // Forces the next title update to look the view up again.
            titleView = null;
            // When not bound, the play intent itself is used to bind; updatePlayerUi then runs
            // from the connection callback.
            if (!audioBound)
            {
                bindPending = true;
                bindService(audioIntent, audioConnection, android.content.Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }

    /**
     * Preferences decide first, with OFF as the default, so the playlist and service are consulted
     * only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        android.content.SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            // The stored name must match a RepeatMode constant or valueOf throws.
            String repeatModeString = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        // Fallback order: playlist, then service, then OFF.
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        android.content.SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            String shuffleModeString = prefs.getString(
                    PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Modes persist in a preferences file opened by name, shared with any code that opens the same
     * name.
     */
    private android.content.SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences(
                "com.mivorio.dev471643.app445411.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the playlist, the indicator and the preferences, then
     * shows the message if one is given; menu choices pass null and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            // The service gets the mode even when it is playing another playlist.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        android.content.SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // commit writes synchronously, so getRepeatMode sees the value at once.
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        // Null or empty messages are skipped.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, repaints the
     * indicator and persists the mode; switching to SEQUENTIAL sets the mode without reordering
     * anything.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reorders the local playlist immediately.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        com.mivorio.dev471643.app445411.Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's playlist, whichever it is, takes the same mode.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled again only when there is no local playlist or
            // hasSameOrder reports a different order from the local one.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        android.content.SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name for getShuffleMode.
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Reuses one Toast so a new message replaces the one on screen.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // The toast is created with empty text and filled below.
            if (toast == null)
            {
                toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL and any other non-shuffle mode restore the shuffle icon in the tint color;
     * SHUFFLE only recolors the current icon with the accent color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        android.widget.ImageButton shuffleModeView = (android.widget.ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeView != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleModeView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                // The drawable is not replaced here, so it stays whatever the other branches or
                // the layout last set.
                case SHUFFLE:
                    shuffleModeView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleModeView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in the tint color, ONE_TRACK the repeat-one icon in the accent
     * color, and ALL_TRACKS the repeat icon in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        android.widget.ImageView repeatModeView = (android.widget.ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatModeView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                // The distinct icon is what tells single-track repeat apart from repeat-all, which
                // shares the accent color.
                case ONE_TRACK:
                    repeatModeView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatModeView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                // The SRC_IN filter set last replaces the one set just before it.
                case ALL_TRACKS:
                    repeatModeView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatModeView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatModeView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Builds a row's context menu: the menu item id is the row index and the group id is the
     * command, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateTrackContextMenu(android.view.ContextMenu menu, int index)
    {
        // An invalid index or a missing playlist yields an empty menu.
        if (playlist != null
                && playlist.isValidIndex(index))
        {
            com.mivorio.dev471643.app445411.AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the item exists.
                menu.add(COMMAND_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with phone hardware.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(COMMAND_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(COMMAND_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(COMMAND_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(COMMAND_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE hides ringtone
     * options and blocks setting a ringtone.
     */
    private boolean hasTelephony()
    {
        android.telephony.TelephonyManager telephonyManager =
                (android.telephony.TelephonyManager) getSystemService(android.content.Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Item id is the track index and group id is the command from onCreateTrackContextMenu. Cases that
     * break out of the switch still return true.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        int itemId = item.getItemId();
        // -1 is the platform's id for items added without one; those belong to the superclass.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }
        // Commands with a target but nothing to act on break out and still end at the final return
        // true.
        switch (item.getGroupId())
        {
            // Both play commands start the chosen track through playTrack.
            case COMMAND_PLAY:
            case COMMAND_PLAY_CACHED:
                playTrack(itemId);
                buildEventName();
                getActivityTitleForAnalytics();
                return true;

            // Downloads the track and arranges for the download to start playback of it when
            // finished, by handing over a PendingIntent that starts AudioService with the track
            // and playlist details.
            case COMMAND_PLAY_STREAMING:
                if (playlist != null)
                {
                    com.mivorio.dev471643.app445411.AudioItem audioItem = playlist.getItem(itemId);
                    // Only cacheable items that are not live streams can be downloaded; others
                    // fall through to the final return true.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code because PendingIntents are
                        // matched on request code and intent but not extras, and a shared code
                        // would reuse an earlier track's intent.
                        int requestCode = IdGenerator.next();

                        // Only a reference is taken; the playlist's id is read from it below.
                        com.mivorio.dev471643.app445411.Playlist playlistCopy = playlist;
                        String title = audioItem.title;

                        android.content.Intent autoPlayIntent = new android.content.Intent(
                                "com.mivorio.dev471643.app445411.audio.action.PLAY",
                                null,
                                Audio51057.this,
                                com.mivorio.dev471643.app445411.AudioService.class);

                        autoPlayIntent.putExtra("com.mivorio.dev471643.app445411.extra.TRACK_INDEX", itemId);
                        autoPlayIntent.putExtra("com.mivorio.dev471643.app445411.extra.PLAYER_TYPE", 0);

                        if (playlistCopy != null)
                        {
                            autoPlayIntent.putExtra("com.mivorio.dev471643.app445411.extra.PLAYLIST_ID", playlistCopy.id);
                        }

                        // The manager's action prefix travels with the request.
                        autoPlayIntent.putExtra("com.mivorio.dev471643.app445411.extra.PLAYLIST_MANAGER_PREFIX",
                                com.mivorio.dev471643.app445411.Audio51057_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            autoPlayIntent.putExtra("com.mivorio.dev471643.app445411.extra.TITLE", title);
                        }

                        // A PendingIntent that reloads the saved playlist file is packed into the
                        // play intent, under another fresh request code.
                        android.content.Intent loadPlaylistIntent = com.mivorio.dev471643.app445411.Audio51057_PlaylistManager.buildLoadIntent(
                                this, "Audio51057_playlist.json");

                        autoPlayIntent.putExtra("com.mivorio.dev471643.app445411.extra.PLAYLIST_LOAD_INTENT",
                                android.app.PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        // Flags 0 create or reuse a PendingIntent without cancelling or updating
                        // any existing one.
                        android.app.PendingIntent pendingIntent = android.app.PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (pendingIntent != null)
                        {
                            // A bound cache service takes the request directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD action carrying the uri
                            // and the autoplay intent.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                // The application context is used so the request does not hold the
                                // activity.
                                android.content.Intent serviceIntent =
                                        new android.content.Intent(
                                                "com.mivorio.dev471643.app445411.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                com.mivorio.dev471643.app445411.AudioCacheService.class);

                                serviceIntent.putExtra(
                                        "com.mivorio.dev471643.app445411.extra.FROM_URI",
                                        audioItem.uri);
                                serviceIntent.putExtra(
                                        "com.mivorio.dev471643.app445411.extra.AUTOPLAY",
                                        true);
                                serviceIntent.putExtra(
                                        "com.mivorio.dev471643.app445411.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(serviceIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when getService returned null.
                        android.widget.Toast.makeText(
                                Audio51057.this,
                                R.string.error_unable_to_start_audio_service,
                                android.widget.Toast.LENGTH_LONG)
                                .show();
                        return true;
                    }
                }
                break;

            // Same download rules as above, but nothing plays when it finishes.
            case COMMAND_DOWNLOAD:
                if (playlist != null)
                {
                    com.mivorio.dev471643.app445411.AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
                    {
                        // Without a bound cache service, a DOWNLOAD intent with AUTOPLAY false
                        // does the same work.
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(audioItem.uri);
                        }
                        else
                        {
                            android.content.Intent downloadIntent = new android.content.Intent(
                                    "com.mivorio.dev471643.app445411.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    com.mivorio.dev471643.app445411.AudioCacheService.class);

                            downloadIntent.putExtra(
                                    "com.mivorio.dev471643.app445411.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra(
                                    "com.mivorio.dev471643.app445411.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback.
            case COMMAND_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null)
                {
                    com.mivorio.dev471643.app445411.AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // Pause and stop act only when the chosen row is the service's current track of this
            // playlist; any other row falls through and the item is still consumed.
            case COMMAND_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    android.content.Intent audioIntent = new android.content.Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio51057.this,
                            audioService.getClass());
                    startService(audioIntent);
                    return true;
                }
                break;

            // Auto start is turned off before sending stop, as for pause.
            case COMMAND_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    android.content.Intent audioIntent = new android.content.Intent(
                            audioService.getStopAction(),
                            null,
                            Audio51057.this,
                            audioService.getClass());
                    startService(audioIntent);
                    return true;
                }
                break;

            // Resets playback progress for a track: the current track of this playlist is also
            // sought to 0 in the service, while any other track only has its stored cache progress
            // zeroed.
            case COMMAND_RESET_PROGRESS:
                if (audioService != null && playlist != null)
                {
                    boolean reset = false;
                    // Both checks are needed because a row index alone does not say which playlist
                    // the service is playing.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setProgress2(playlist.getUrl(itemId), 0);
                        }
                        reset = true;
                    }
                    else if (cacheService != null)
                    {
                        // Without a cache service a non-current track cannot be reset, so reset
                        // stays false.
                        cacheService.setProgress2(playlist.getUrl(itemId), 0);
                        reset = true;
                    }
                    // The rows are rebound so their progress display shows the reset.
                    if (reset)
                    {
                        android.support.v7.widget.RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // none is bound.
            case COMMAND_DELETE_CACHED:
                if (playlist != null)
                {
                    com.mivorio.dev471643.app445411.AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.removeCachedFile(audioItem.uri);
                        }
                        else
                        {
                            android.content.Intent deleteIntent = new android.content.Intent(
                                    "com.mivorio.dev471643.app445411.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    com.mivorio.dev471643.app445411.AudioCacheService.class);

                            deleteIntent.putExtra(
                                    "com.mivorio.dev471643.app445411.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                break;

            // Opens the progress dialog; its onPrepareDialog starts the fetch for the item stored
            // here, and this case returns true even when no item was found.
            case COMMAND_TRACK_INFO:
                if (playlist != null)
                {
                    com.mivorio.dev471643.app445411.AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioItem.source.isLiveStream();
                        // The fetch reads this field, so it must be set before showDialog.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                return true;
            // The three sound commands first need write-settings permission; when it is missing
            // the user is sent to the system screen, otherwise the flow goes to the storage
            // permission step.
            case COMMAND_SET_RINGTONE:
            {
                if (ringtoneMenuEnabled)
                {
                    // A disabled command is consumed without doing anything.
                    if (canWriteSettings())
                    {
                        applySoundWithPermission(COMMAND_SET_RINGTONE, itemId);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(COMMAND_SET_RINGTONE, itemId);
                    }
                }
                break;
            }
            case COMMAND_SET_NOTIFICATION:
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        applySoundWithPermission(COMMAND_SET_NOTIFICATION, itemId);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(COMMAND_SET_NOTIFICATION, itemId);
                    }
                }
                break;
            }
            case COMMAND_SET_ALARM:
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        applySoundWithPermission(COMMAND_SET_ALARM, itemId);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(COMMAND_SET_ALARM, itemId);
                    }
                }
                break;
            }
            // Shares a chosen row's text built by formatNowPlayingText, falling back to the app
            // label; an error toast covers a missing item or playlist.
            case COMMAND_SHARE:
            {
                if (shareMenuEnabled)
                {
                    String messageToShare = null;
                    android.content.Intent shareIntent = null;
                    if (playlist != null)
                    {
                        com.mivorio.dev471643.app445411.AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            // formatNowPlayingText never returns null, so length() is safe here.
                            messageToShare = formatNowPlayingText(audioItem);
                            if (messageToShare.length() == 0)
                            {
                                messageToShare = getString(R.string.listening_to,
                                        com.mivorio.dev471643.app445411.AppLabels.getLabel(this, appTitleResId));
                            }
                            shareIntent = new android.content.Intent(
                                    android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageToShare);
                        }
                        else
                        {
                            android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    android.widget.Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        android.widget.Toast.makeText(this, R.string.error_no_playlist,
                                android.widget.Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Commands that break out of the switch, whether or not they acted, are reported as
        // handled.
        return true;
    }

    /**
     * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)", then the uri if
     * shareable, inside listening_to. Without a title only the uri is used, and a null item gives
     * "".
     */
    private String formatNowPlayingText(com.mivorio.dev471643.app445411.AudioItem audioItem)
    {
        String audioTitle = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one of artist, album or year is non-empty.
                // Example: title "Song" with only album "B" gives "Song (B)".
                if (showArtist || showAlbum || showYear)
                {
                    // The parts are joined with ", " in the order artist, album, year, skipping
                    // empty ones.
                    audioTitle = title + " (";
                    if (showArtist)
                    {
                        audioTitle += artist;
                        if (showAlbum)
                        {
                            audioTitle += ", " + album;
                        }
                        if (showYear)
                        {
                            audioTitle += ", " + year;
                        }
                    }
                    else if (showAlbum)
                    {
                        audioTitle += album;
                        if (showYear)
                        {
                            audioTitle += ", " + year;
                        }
                    }
                    else if (showYear)
                    {
                        audioTitle += year;
                    }
                    audioTitle += ")";
                }
                else
                {
                    audioTitle = title;
                }
                // The uri is added after the title part only for shareable items.
                if (audioItem.isShareable())
                {
                    if (audioTitle.length() > 0)
                    {
                        audioTitle += " ";
                    }
                    audioTitle += audioItem.uri;
                }
            }
            else
            {
                // Without a title the uri alone is used, and shareability is not checked on this
                // path.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    audioTitle = audioItem.uri;
                }
            }
        }
        // An empty result stays "", which callers replace with the app-label text.
        String messageToShare = audioTitle.length() > 0 ? getString(R.string.listening_to, audioTitle) : "";
        return messageToShare;
    }

    /**
     * First step of setting a sound: stores the command and track, then asks for confirmation
     * before opening the system write-settings screen for this app; the answer returns through
     * onActivityResult.
     */
    private void requestWriteSettingsThenSet(int groupId, int itemId)
    {
        permissionRequestCode = groupId;
        permissionTrackIndex = itemId;
        // Cancel, back and outside taps all clear the stored command.
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new android.content.DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case android.content.DialogInterface.BUTTON_POSITIVE:
                                android.content.Intent intent =
                                        new android.content.Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the settings screen open on this app's own
                                // entry.
                                intent.setData(android.net.Uri.parse("package:com.mivorio.dev471643.app445411"));
                                // The result comes back under REQUEST_WRITE_SETTINGS.
                                Audio51057.this.startActivityForResult(intent,
                                        REQUEST_WRITE_SETTINGS);
                                break;
                            case android.content.DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new android.content.DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(android.content.DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, a non-live source and
     * telephony for ringtones, and then starts SetRingtoneService with the item, the playlist
     * folder and the type; each failed check ends with a toast.
     */
    private void setAsSound(int itemId, int ringtoneType)
    {
        // Storage is checked first because the service's work depends on it; the message names the
        // sound type through getSoundTypeName.
        String state = android.os.Environment.getExternalStorageState();
        if (!android.os.Environment.MEDIA_MOUNTED.equals(state))
        {
            String message = getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null)
        {
            // An out-of-range index gives null and the could-not-get-item toast instead of an
            // exception.
            com.mivorio.dev471643.app445411.AudioItem audioItem =
                    playlist.isValidIndex(itemId)
                            ? playlist.getItem(itemId)
                            : null;
            if (audioItem != null)
            {
                // Live streams have no file to use as a sound.
                if (audioItem.source.isLiveStream())
                {
                    String message = getString(
                            R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType));
                    android.widget.Toast.makeText(
                            this, message, android.widget.Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone type needs telephony; notification and alarm sounds are
                // allowed on devices without it.
                if (!hasTelephony() && ringtoneType == 1)
                {
                    android.widget.Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            android.widget.Toast.LENGTH_LONG).show();
                    return;
                }
                // The service reports back through the RINGTONE_SET and ERROR broadcasts that
                // SetRingtoneReceiver is registered for.
                android.content.Intent intent = new android.content.Intent(
                        this,
                        com.mivorio.dev471643.app445411.SetRingtoneService.class);
                intent.putExtra(
                        "com.mivorio.dev471643.app445411.SetRingtoneService.AUDIO_ITEM",
                        audioItem);
                intent.putExtra(
                        "com.mivorio.dev471643.app445411.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("com.mivorio.dev471643.app445411.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                startService(intent);
            }
            else
            {
                android.widget.Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        android.widget.Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            android.widget.Toast.makeText(this, R.string.error_no_playlist,
                    android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the ad again into the same container onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        com.mivorio.dev471643.app445411.AdManager.load(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Fills the track info dialog from the stored fields, or starts the metadata fetch when the
     * progress dialog is about to show.
     */
    @Override
    protected void onPrepareDialog(int id, android.app.Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog, so the same dialog shows new values each time.
        if (id == DIALOG_TRACK_INFO)
        {
            // Nothing is filled unless results are ready and the view was inflated.
            if (showingTrackInfo && trackInfoView != null)
            {
                android.widget.TextView trackTitle = (android.widget.TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackTitle != null)
                {
                    trackTitle.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                }
                // Each section has a heading, a divider and a text; all three are shown for a
                // non-empty value and hidden together for an empty one.
                android.view.View separator = trackInfoView.findViewById(R.id.artist_heading);
                android.view.View line = trackInfoView.findViewById(R.id.artist_line);
                android.widget.TextView artist = (android.widget.TextView) trackInfoView.findViewById(R.id.artist_text);
                // Empty strings count as missing, so fillTrackInfo's "" values hide the artist,
                // album and year sections.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (separator != null)
                    {
                        separator.setVisibility(android.view.View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(android.view.View.VISIBLE);
                    }
                    if (artist != null)
                    {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(android.view.View.VISIBLE);
                    }
                }
                else
                {
                    if (separator != null)
                    {
                        separator.setVisibility(android.view.View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(android.view.View.GONE);
                    }
                    if (artist != null)
                    {
                        artist.setVisibility(android.view.View.GONE);
                    }
                }
                // The same pattern repeats for album, year, stream details and description.
                separator = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                android.widget.TextView album = (android.widget.TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (separator != null)
                    {
                        separator.setVisibility(android.view.View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(android.view.View.VISIBLE);
                    }
                    if (album != null)
                    {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(android.view.View.VISIBLE);
                    }
                }
                else
                {
                    if (separator != null)
                    {
                        separator.setVisibility(android.view.View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(android.view.View.GONE);
                    }
                    if (album != null)
                    {
                        album.setVisibility(android.view.View.GONE);
                    }
                }

                separator = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                android.widget.TextView year = (android.widget.TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (separator != null)
                    {
                        separator.setVisibility(android.view.View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(android.view.View.VISIBLE);
                    }
                    if (year != null)
                    {
                        year.setText(trackInfoYear);
                        year.setVisibility(android.view.View.VISIBLE);
                    }
                }
                else
                {
                    if (separator != null)
                    {
                        separator.setVisibility(android.view.View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(android.view.View.GONE);
                    }
                    if (year != null)
                    {
                        year.setVisibility(android.view.View.GONE);
                    }
                }

                separator = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                android.widget.TextView shoutcast =
                        (android.widget.TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (separator != null)
                    {
                        separator.setVisibility(android.view.View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(android.view.View.VISIBLE);
                    }
                    if (shoutcast != null)
                    {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(android.view.View.VISIBLE);
                    }
                }
                else
                {
                    if (separator != null)
                    {
                        separator.setVisibility(android.view.View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(android.view.View.GONE);
                    }
                    if (shoutcast != null)
                    {
                        shoutcast.setVisibility(android.view.View.GONE);
                    }
                }

                separator = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                android.widget.TextView description =
                        (android.widget.TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (separator != null)
                    {
                        separator.setVisibility(android.view.View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(android.view.View.VISIBLE);
                    }
                    if (description != null)
                    {
                        description.setText(trackInfoDescription);
                        description.setVisibility(android.view.View.VISIBLE);
                        // The saved scroll offset is reapplied only when a description is shown.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll happens after the newly set text has been laid
                            // out; an immediate scrollTo would be limited by the old content
                            // height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (separator != null)
                    {
                        separator.setVisibility(android.view.View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(android.view.View.GONE);
                    }
                    if (description != null)
                    {
                        description.setVisibility(android.view.View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO)
        {
            // The item is captured in a final local so the callbacks keep the right track even
            // after the field is cleared.
            final com.mivorio.dev471643.app445411.AudioItem trackItem = trackInfoItem;
            if (trackItem != null)
            {
                // Live streams use TrackInfoLoader on the stream uri; other items read metadata
                // from an asset or from the uri.
                if (trackItem.source.isLiveStream())
                {
                    // A stream already known to give nothing skips the network and shows empty
                    // info at once.
                    if (isNewBadHtml(trackItem.uri))
                    {
                        trackInfoItem = trackItem;
                        com.mivorio.dev471643.app445411.TrackInfoLoader.Listener callbacks =
                                new com.mivorio.dev471643.app445411.TrackInfoLoader.Listener()
                                {
                                    @Override
                                    public void onTrackInfoLoaded(com.mivorio.dev471643.app445411.TrackInfo2 trackInfo)
                                    {
                                        // A null result or the empty() value records the stream so
                                        // the next request skips the fetch.
                                        if (trackInfo == null
                                                || trackInfo == com.mivorio.dev471643.app445411.TrackInfo2.empty())
                                        {
                                            lastBadHtml = trackItem.uri;
                                        }
                                        showTrackInfo(trackItem, trackInfo);
                                    }
                                };
                        com.mivorio.dev471643.app445411.TrackInfoLoader loader =
                                new com.mivorio.dev471643.app445411.TrackInfoLoader(callbacks);
                        trackInfoTask = loader;
                        // The request returns while the loader runs; showTrackInfo closes the
                        // progress dialog when it finishes.
                        loader.execute(new String[]{trackItem.uri});
                        return;
                    }
                    // Empty info still opens the dialog, with the item's own title and
                    // description.
                    showTrackInfo(trackItem, TrackInfo2.empty());
                    return;
                }
                // Set again so the pending fetch survives a rotation in instance state.
                trackInfoItem = trackItem;
                com.mivorio.dev471643.app445411.TrackInfoListener callbacks =
                        new com.mivorio.dev471643.app445411.TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(final TrackInfo info)
                            {
                                // Cleared before posting so a cancel arriving in between finds no
                                // task to cancel.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            // A non-empty metadata title wins; otherwise the
                                            // playlist item's own title is used.
                                            trackInfoTitle = info.title != null && info.title.length() > 0
                                                    ? info.title
                                                    : trackItem.title;
                                            trackInfoArtist = info.artist;
                                            trackInfoAlbum = info.album;
                                            trackInfoYear = info.year;
                                            // Ordinary files have no stream details, so that
                                            // section is hidden.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = trackItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                // Bundled asset tracks are opened from the APK's assets; any other item goes to
                // the fetch by uri below.
                if (trackItem.isAsset())
                {
                    com.mivorio.dev471643.app445411.LocalMetadataTask task =
                            new com.mivorio.dev471643.app445411.LocalMetadataTask(callbacks);
                    trackInfoTask = task;
                    try
                    {
                        String uri = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The playlist folder prefixes the uri. Example: folder "music" and uri
                        // "a.mp3" give "music/a.mp3"; a null or empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder)
                                ? folder + "/" + uri
                                : uri;
                        // The asset descriptor is opened before the task starts, so a missing file
                        // is caught just below.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (java.io.IOException ex)
                    {
                        // A missing asset still opens the dialog with the item's own title and
                        // description.
                        ex.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    fillTrackInfo(trackItem, TrackInfo2.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Non-asset items fetch metadata from their uri in the background.
                com.mivorio.dev471643.app445411.MetadataFetchTask task =
                        new com.mivorio.dev471643.app445411.MetadataFetchTask(callbacks);
                trackInfoTask = task;
                task.execute(new String[]{trackItem.uri});
                return;
            }
            // Without an item there is nothing to fetch, so the progress dialog is removed on the
            // next loop turn.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Clears the fetch state, then on the main thread replaces the progress dialog with the filled
     * track info dialog.
     */
    void showTrackInfo(final AudioItem trackItem, final TrackInfo2 trackInfo)
    {
        // Cleared before posting so a cancel in between finds no task.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            // Posted because the loader may call back while the progress dialog is still being
            // prepared.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(trackItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream: with real info the title gains the stream title
     * and the stream section lists status, listeners, peak, maximum and bitrate; artist, album and
     * year are cleared either way.
     */
    private void fillTrackInfo(AudioItem trackItem, TrackInfo2 trackInfo)
    {
        String shoutcastText;
        // Null or the empty() value gives only the item title and an empty stream section.
        if (trackInfo != null && trackInfo != com.mivorio.dev471643.app445411.TrackInfo2.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            // An empty stream title leaves the item title alone; otherwise two line separators put
            // the stream title below it.
            trackInfoTitle = trackInfo.getStreamTitle().length() > 0
                    ? (trackItem.title + lineSeparator + lineSeparator + trackInfo.getStreamTitle())
                    : trackItem.title;
            // Any non-zero status counts as online.
            shoutcastText = getString(trackInfo.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            shoutcastText += lineSeparator;
            shoutcastText += getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners));
            shoutcastText += lineSeparator;
            shoutcastText += getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(trackInfo.peakListeners));
            shoutcastText += lineSeparator;
            shoutcastText += getString(R.string.metadata_max_listeners,
                    Integer.valueOf(trackInfo.maxListeners));
            shoutcastText += lineSeparator;
            shoutcastText += getString(R.string.metadata_bitrate,
                    Integer.valueOf(trackInfo.bitrate));
        }
        else
        {
            // The description still comes from the playlist item below.
            trackInfoTitle = trackItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Cleared so onPrepareDialog hides those sections for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * Before a new playlist replaces the old one, points its current index at the track the
     * service is playing, copies the service's player state and hands it to the service; nothing
     * happens without a service or playlist.
     */
    private void ensureTrackInPlaylist(com.mivorio.dev471643.app445411.Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // A service with no playlist simply receives the new one.
            com.mivorio.dev471643.app445411.Playlist servicePlaylist =
                    audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Playlist.refresh runs before the comparisons below.
                com.mivorio.dev471643.app445411.Playlist.refresh();
                // A service playlist that matches the outgoing local list needs no index search;
                // only the player state is copied.
                if (!servicePlaylist.matches(playlist))
                {
                    // A service on an unrelated playlist is left alone, and the method returns
                    // without giving it the new list.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service playlist's own index is trusted when its item is the one the
                    // service reports as current.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1
                            || !com.mivorio.dev471643.app445411.AudioItem.areSame(
                            servicePlaylist.getItem(newIndex), audioService.getCurrentItem()))
                    {
                        // Otherwise the current item is looked up in the new list, first as an
                        // item, then by uri; no current item gives -1.
                        com.mivorio.dev471643.app445411.AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Example: the service plays the item with uri "x" at index 4 of the
                            // new list, and indexOf misses; indexOfUri finds 4.
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1)
                            {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }
                    // An index that is not valid for the new list, including -1, leaves its
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(newIndex))
                    {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Copied so the rows can show the service's state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Reached whenever the service has no playlist or is on a related one; start index 0
            // as elsewhere.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Paints the control bar background; nothing happens when the view with that id is not a
     * present LinearLayout.
     */
    private void setToolbarColor(int color)
    {
        android.widget.LinearLayout controlsLayout =
                (android.widget.LinearLayout) findViewById(R.id.music_controls);
        if (controlsLayout != null)
        {
            controlsLayout.setBackgroundColor(color);
        }
    }

    /**
     * Resolves the accent and tint colors and paints every control with them; -1 asks for the
     * accent from the toolbar theme attribute.
     */
    private void applyColorTheme(int newAccentColor)
    {
        // When the toolbar theme attribute is missing, accentColor keeps its previous value.
        if (newAccentColor == -1)
        {
            int toolbarResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // 0 means the attribute did not resolve to a resource.
            if (toolbarResId != 0)
            {
                newAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarResId));
                accentColor = newAccentColor;
            }
        }
        else
        {
            accentColor = newAccentColor;
        }
        // Tint starts equal to the accent and is derived from the toolbar theme when available.
        tintColor = accentColor;
        // Looked up again because the -1 branch's variable is out of scope here.
        int toolbarResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarResId != 0)
        {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarResId), accentColor);
        }
        // Playback buttons and time labels take the accent, while shuffle and repeat take the tint
        // until updateShuffleIndicator or updateRepeatIndicator repaints them.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(
                    accentColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(
                    accentColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null)
        {
            titleTextView.setTextColor(accentColor);
        }
        titleTextView = (TextView) findViewById(R.id.time_current);
        if (titleTextView != null)
        {
            titleTextView.setTextColor(accentColor);
        }
        ImageView previousView = (ImageView) findViewById(R.id.prev);
        if (previousView != null)
        {
            previousView.setColorFilter(
                    accentColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(
                    accentColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        // The indicators start in their inactive tint.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(
                    tintColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(
                    tintColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        titleTextView = (TextView) findViewById(R.id.time_total);
        if (titleTextView != null)
        {
            titleTextView.setTextColor(accentColor);
        }
    }

    /**
     * Applies colors sampled for the toolbar: a primary color of -1 is ignored, and the accent is
     * passed on unchanged, so -1 there falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int accentColor)
    {
        // -1 means no primary color was sampled.
        if (colorPrimary != -1)
        {
            toolbarColor = colorPrimary;
            setToolbarColor(toolbarColor);
        }
        // Runs even when the primary color was skipped.
        applyColorTheme(accentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Creates the track info dialog once per show and the progress dialog for a fetch; both are
     * managed, so showDialog and removeDialog control their life.
     */
    @Override
    protected android.app.Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = android.view.LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new android.content.DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Dismissing by OK or by cancel ends the showing state, so
                                        // a rotation afterwards does not treat track info as
                                        // pending.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GET_TRACK_INFO:
            {
                // Indeterminate because the fetch reports no progress.
                android.app.ProgressDialog gettingTrackInfoDialog = new android.app.ProgressDialog(this);
                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                gettingTrackInfoDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // A cancel after the result arrived finds the task already null and does
                        // nothing.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Removed rather than dismissed, so the next request creates a fresh
                            // dialog and onPrepareDialog starts a new fetch.
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return gettingTrackInfoDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Stops any metadata fetch and drops the item and service references as the activity goes
     * away.
     */
    @Override
    protected void onDestroy()
    {
        // cancel(true) may interrupt the fetch; a result arriving anyway finds no task to clear.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // From here on, a queued progress tick finds no service and stops rescheduling.
        audioService = null;
        super.onDestroy();
    }
}
