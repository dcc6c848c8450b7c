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
import android.support.v4.content.LocalBroadcastManager;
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
 * Acts as the click listener for the control buttons and as the PlaylistAdapter's row click and
 * context-menu listener, so row taps and long presses end up in onTrackClick and
 * onCreateTrackContextMenu below.
 */
public class Audio51063 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Ids for the legacy managed dialogs created in onCreateDialog and filled in onPrepareDialog;
     * they share numbers with the permission request codes below, but dialog ids and request codes
     * live in separate id spaces and never meet.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG_3 = 3;

    /**
     * Request codes 1 to 3 pick the ringtone type: requestStorageAndSetRingtone passes them to
     * ActivityCompat.requestPermissions, and onRequestPermissionsResult maps them back to
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen and checked in
     * onActivityResult; it stays apart from 1 to 3 so the two kinds of result cannot be confused.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    // Context menu groups
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_TYPE = 2;
    private static final int ALARM_TYPE = 3;
    private static final int SHARE_TYPE = 4;
    /**
     * Handled before the switch in onContextItemSelected: the item id is the playlist position,
     * and this group opens the progress dialog whose preparation fetches the track's metadata.
     */
    private static final int TRACK_INFO_RETRIEVER = 6;
    /**
     * The cache and playback groups are dispatched by onContextItemSelected like the others, with
     * the item id again read as a playlist position.
     */
    private static final int CACHE_DOWNLOAD = 11;
    private static final int CACHE_QUEUE = 12;
    private static final int CACHE_CANCEL = 13;
    private static final int PLAY_THIS_TRACK = 14;
    private static final int PLAY_ITEM = 15;
    private static final int PAUSE_ITEM = 16;
    private static final int STOP_ITEM = 17;
    private static final int RESTART_ITEM = 18;
    private static final int CACHE_REMOVE = 19;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; a key must be the same
     * in both places or the recreated screen silently loses its track info, status line and
     * refresh state.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Intent extra naming a track index to play once the service connects or the list is
     * refreshed; -1, the default used when the extra is absent, means no autoplay.
     */
    private static final String AUTO_PLAY_TRACK_EXTRA_NAME = "AutoPlayTrack";

    /**
     * These three keys go to getPreferences, the activity's own preference file, and are written
     * by savePlaybackState; refreshList reads the list index back to scroll the list.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    /**
     * Shuffle and repeat keys live in the named file below and are read by getShuffleMode and
     * getRepeatMode; the stored value is an enum name, so renaming a constant of
     * Playlist.RepeatMode or Playlist.ShuffleMode makes valueOf throw for values already stored.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Name of the SharedPreferences file returned by getPrefs; unlike getPreferences it is not
     * tied to the activity class, so any code opening this name sees the same modes.
     */
    private static final String ACTIVITY_PREFERENCES_NAME = "com.mivorio.dev471643.app445411.AudioActivity";

    private static boolean enabled = true;

    /**
     * One checker is shared by every instance of the activity because the field is static;
     * isParentReachable asks it with the fixed key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    // Last html checked for the track info screen
    volatile String lastBadHtml;
    // View containing track info
    private View trackInfoView;
    /**
     * -1 means not yet resolved; onCreate fills it from AppLabels.getNameResId, and both share
     * paths use it to label a share that has no track text.
     */
    int defaultIconRes = -1;
    // Whether the playlist has entries that need expanding
    private boolean playlistExpandable;
    // Filled with the last error or status message
    private String statusText;
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; every use below tests it
     * for null because clicks and broadcasts can arrive before the first connection.
     */
    private AudioService audioService;
    // Receives broadcasts from AudioService
    private AudioServiceReceiver audioServiceReceiver;
    // Tint for the active player controls
    private int accentColor = -536870913;
    // Whether or not this activity is being destroyed only
    // to immediately be recreated (to configure for new screen size)
    private boolean retainingConfig;
    /**
     * Looked up in onCreate; refreshList attaches the PlaylistAdapter, and the receivers and click
     * handlers fetch the adapter from here to redraw rows.
     */
    protected RecyclerView recyclerView;
    /**
     * Scrolled by refreshList to the saved list index and read by savePlaybackState for the first
     * fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the refresh action only when onCreateOptionsMenu kept it because refreshPending was
     * true; otherwise it is null and start/stopRefreshAnimation only change progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation asked for before the menu existed, so onCreateOptionsMenu can
     * start it later; it is saved in the bundle so the request survives rotation.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh item stays in the options menu; set when the playlist is
     * expandable and saved with the instance state.
     */
    private boolean refreshPending;
    // Track info shown in the track info dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Saves the y-coordinate of the info scrollview
    // so we can scroll the track info screen back to this
    // position after it is recreated.
    int trackInfoScrollY;
    // Used to keep track of when the track info screen should
    // automatically re-show
    boolean showingTrackInfo;
    /**
     * The track whose metadata is being fetched; saved as a Parcelable so the fetch restarts after
     * recreation, and cleared by showTrackInfo, the progress dialog's cancel listener and
     * onDestroy.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it;
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * serviceBound turns true in onServiceConnected, and serviceBinding marks a bindService call
     * already made. onStart binds only when both are false and onStop unbinds when either is true,
     * so one connection is never bound twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Obtained in onCreate, before onStart registers the three receivers through it; onStop
     * unregisters them through the same instance.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Registered for the ringtone-set and ringtone-error actions in onStart and dropped in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Feature switches, all true here; each one gates both its context menu entry in
     * onCreateTrackContextMenu and its action in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar with its icon; when
     * false the item is removed from the menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * The playlist shown in the list; it starts from resources or from the manager's broadcasts,
     * and after onServiceConnected it may be the very object the service plays.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cleared when the cache service disconnects.
     */
    private LoadCallbacks playlistLoader;
    /**
     * Cancelled and cleared in onStop so a background pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Found again on every refreshPlaybackUi and nulled in onStop; progressRunnable and the
     * receivers test it before each use.
     */
    private SeekBar seekBar;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of one still on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int controlsBackgroundColor;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so posted runnables run on the UI thread
     * after the current message; the dialog code uses it to move work out of onPrepareDialog.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips currentTimeView between visible and invisible, so the elapsed time flashes
     * while paused. Starting from blinkVisible false, the first tick hides the view and sets the
     * flag, the next one shows it again; stopBlinking ends the ticks and forces the view visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (Audio51063.this.currentTimeView != null) {
                Audio51063.this.currentTimeView.setVisibility(
                        Audio51063.this.blinkVisible ?
                                View.VISIBLE : View.INVISIBLE);
                Audio51063.this.blinkVisible = !Audio51063.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. It reposts itself only while isPlaying is true, so
     * pausing or stopping ends the loop until refreshPlaybackUi posts it again; with seekBar
     * nulled in onStop it does nothing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (null != Audio51063.this.audioService) {
                if (null != Audio51063.this.seekBar) {
                    int progress = Audio51063.this.audioService.getPosition();
                    // A position of -1 from the service means none is known, and the time shows
                    // 0:00 instead of a formatted value.
                    if (-1 != progress) {
                        Audio51063.this.seekBar.setProgress(progress);
                        Audio51063.this.setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        Audio51063.this.seekBar.setProgress(progress);
                        Audio51063.this.setCurrentTime("0:00");
                    }
                    if (Audio51063.this.audioService.isPlaying()) {
                        Audio51063.this.seekBar.postDelayed(
                                Audio51063.this.progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Bound in onStart and in playTrack; onServiceConnected reconciles the activity's playlist
     * with the one the service already holds before any pending autoplay runs.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The service comes out of the binder's serviceRef; it is tested for null before the
            // playlist steps below use it.
            Audio51063.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio51063.this.serviceBound = true;
            // Drawn first so the seek bar, times and play/pause buttons match the service before
            // any playback is started below.
            Audio51063.this.refreshPlaybackUi();
            // Receivers are unregistered between onStop and onStart, so a Paused broadcast sent in
            // that time is lost; checking the state here restarts the blinking time that broadcast
            // would have started.
            if (null != Audio51063.this.audioService && Audio51063.this.isPlayingCurrentPlaylist()
                    && Audio51063.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (null != Audio51063.this.blinker) {
                    Audio51063.this.blinker.start();
                }
            }
            // Three cases: the service holds a non-empty playlist that isSameAs ours, and the
            // activity adopts the service's object; the service holds nothing or an empty list,
            // and ours is handed over; or it holds a different non-empty playlist, and both are
            // left alone.
            if (null != Audio51063.this.playlist && null != Audio51063.this.audioService) {
                Playlist pl = Audio51063.this.audioService.getPlaylist();
                if (null != pl && 0 != pl.size()) {
                    // The current playlist is the one for this activity
                    if (Audio51063.this.playlist.isSameAs(pl)) {
                        // Use the service's Playlist object so both stay in sync.
                        Audio51063.this.playlist = pl;
                        // startIndex 0 and setAutoStart(false) are applied wherever the
                        // activity hands the service a playlist or adopts one.
                        Audio51063.this.audioService.startIndex = 0;
                        Audio51063.this.audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) Audio51063.this.recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(pl);
                        }
                    }
                } else {
                    Audio51063.this.audioService.setPlaylist(Audio51063.this.playlist);
                    Audio51063.this.audioService.startIndex = 0;
                    Audio51063.this.audioService.setAutoStart(false);
                }
                // An autoplay index from the launching intent wins over startPlaybackPending, and
                // each is reset after one use so a later reconnect does not restart playback.
                // Example: AutoPlayTrack 3 plays index 3 on the first connection and leaves
                // autoPlayTrack at -1.
                if (0 <= Audio51063.this.autoPlayTrack) {
                    Audio51063.this.playTrack(Audio51063.this.autoPlayTrack);
                    Audio51063.this.autoPlayTrack = -1;
                    Audio51063.this.startPlaybackPending = false;
                } else if (Audio51063.this.startPlaybackPending) {
                    Audio51063.this.playTrack(0);
                    Audio51063.this.startPlaybackPending = false;
                }
            }
            // The indicators are redrawn after the playlist exchange so they show the modes
            // getShuffleMode and getRepeatMode report now.
            Audio51063.this.updateShuffleIndicator(Audio51063.this.getShuffleMode());
            Audio51063.this.updateRepeatIndicator(Audio51063.this.getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is reset; audioService keeps its reference until onDestroy
            // clears it.
            Audio51063.this.serviceBound = false;
        }
    };
    private int rotation = -1;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private boolean startPlaybackPending;
    private int autoPlayTrack = -1;
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Tint for inactive mode indicators
    private int inactiveColor = -536870913;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * On connection the cache service is pointed at the cache data files; on loss cacheBound and
     * playlistLoader are reset.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            Audio51063.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio51063.this.cacheBound = true;
            // Runs on every connection, so after a reconnect the cache service is pointed at these
            // fixed files again: switchFile first, then mergeFile.
            Audio51063.this.audioCacheService.switchFile("audio_cache.dat");
            Audio51063.this.audioCacheService.mergeFile("Audio51063_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Audio51063.this.cacheBound = false;
            // playlistLoader is dropped together with the connection.
            Audio51063.this.playlistLoader = null;
        }
    };

    /**
     * Builds the share line for a track. For example, title "Song", album "Best", no artist and
     * year "1999" give "Song (Best, 1999)". With no album, artist "Band" gives "Song (Band,
     * 1999)". A shareable item gets a space and its uri appended. Without a title the uri alone is
     * used, or "" if there is none. A non-empty result is wrapped in R.string.listening_to; a null
     * item gives "".
     */
    private String buildNowPlayingText(/*@Nullable*/ AudioItem item) {
        // The text stays empty for a null item, which makes the final line return "".
        String text = "";
        if (null != item) {
            if (null != item.title && 0 < item.title.length()) {
                String title = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = null != album && 0 < album.length();
                boolean hasArtist = null != artist && 0 < artist.length();
                boolean hasYear = null != year && 0 < year.length();
                // The parenthesis is added only when album, artist or year is non-empty; with all
                // three empty the title stands alone, e.g. "Song".
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // The uri is added only for shareable items, after a space when text already holds
                // the title part.
                if (item.isShareable()) {
                    if (0 < text.length()) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                text = null != item.uri && 0 < item.uri.length() ?
                        item.uri : "";
            }
        }

        // listening_to takes the built text as its format argument; an empty result comes back as
        // "" so callers can replace it with the app label.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, so anything that
     * changes per show belongs in onPrepareDialog rather than here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Kept in a field so onPrepareDialog can fill its views and onSaveInstanceState
                // can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel keeps onCreate from reshowing
                                // the dialog after the next recreation.
                                Audio51063.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio51063.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            // Only the spinner is built here; the fetch starts in onPrepareDialog, which runs on
            // every show of this dialog.
            case PROGRESS_DIALOG_3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and forgets the item; removeDialog discards
                        // the cached dialog, so the next showDialog builds a fresh one and starts
                        // a new fetch.
                        if (Audio51063.this.trackInfoTask != null) {
                            Audio51063.this.trackInfoTask.cancel(true);
                            Audio51063.this.trackInfoTask = null;
                            Audio51063.this.pendingTrackItem = null;
                            Audio51063.this.removeDialog(PROGRESS_DIALOG_3);
                        }
                    }
                });

                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before every show of a managed dialog: the track info dialog is filled from the
     * trackInfo fields, and the progress dialog starts the metadata fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Filled only while showingTrackInfo is set; otherwise the dialog keeps its
                // previous contents.
                if (this.showingTrackInfo && null != this.trackInfoView) {
                    TextView text = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (null != text) {
                        // A null or empty title shows the track_has_no_title text instead.
                        if (null != this.trackInfoTitle && 0 < this.trackInfoTitle.length()) {
                            text.setText(this.trackInfoTitle);
                        } else {
                            text.setText(this.getString(R.string.track_has_no_title));
                        }
                    }
                    // Each optional section (artist, album, year, stream status, description)
                    // shows its heading, divider line and text together when its string is
                    // non-empty, and hides all three with GONE otherwise so an empty section takes
                    // no space. showTrackInfo sets artist, album and year to "", so those three
                    // are hidden after a fresh fetch.
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (null != this.trackInfoArtist && 0 < this.trackInfoArtist.length()) {
                        if (null != artistHeading) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != artistLine) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (null != text) {
                            text.setText(this.trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != artistHeading) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (null != artistLine) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (null != text) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (null != this.trackInfoAlbum && 0 < this.trackInfoAlbum.length()) {
                        if (null != albumHeading) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != albumLine) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (null != text) {
                            text.setText(this.trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != albumHeading) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (null != albumLine) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (null != text) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (null != this.trackInfoYear && 0 < this.trackInfoYear.length()) {
                        if (null != yearHeading) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != yearLine) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (null != text) {
                            text.setText(this.trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != yearHeading) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (null != yearLine) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (null != text) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (null != this.trackInfoShoutcast && 0 < this.trackInfoShoutcast.length()) {
                        if (null != shoutcastHeading) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != shoutcastLine) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (null != text) {
                            text.setText(this.trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != shoutcastHeading) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (null != shoutcastLine) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (null != text) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (null != this.trackInfoDescription && 0 < this.trackInfoDescription.length()) {
                        if (null != descriptionHeading) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != descriptionLine) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (null != text) {
                            text.setText(this.trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll position is restored only in the description branch; with
                            // no description nothing is scrolled.
                            final ScrollView sv = (ScrollView)
                                    this.trackInfoView.findViewById(R.id.scrollview);
                            if (null != sv) {
                                // Restore the saved scroll position once the view is laid out.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // trackInfoScrollY is 0 after showTrackInfo and holds the
                                        // saved offset after recreation, so a new result opens at
                                        // the top while a rotated dialog returns to where the user
                                        // was.
                                        sv.scrollTo(0, Audio51063.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != descriptionHeading) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (null != descriptionLine) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (null != text) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case PROGRESS_DIALOG_3:
                // The item is copied into a final local so the listeners below keep the track they
                // were started for, even if pendingTrackItem changes later.
                final AudioItem item = this.pendingTrackItem;
                if (null != item) {
                    // Three fetch paths: a live stream's status page through TrackInfoLoader, a
                    // bundled asset through LocalMetadataTask, and any other uri through
                    // MetadataFetchTask.
                    if (item.source.isLiveStream()) {
                        // A live stream is fetched only when its uri differs from lastBadHtml. A
                        // null uri, or one equal to lastBadHtml, shows the item with
                        // TrackInfo2.empty() at once.
                        if (this.isNewBadHtml(item.uri)) {
                            this.pendingTrackItem = item;

                            TrackInfoLoader.Listener listener =
                                    new TrackInfoLoader.Listener() {
                                        @Override
                                        public void onTrackInfoLoaded(TrackInfo2 info) {
                                            // A status page that could not be had is not
                                            // fetched again for this uri.
                                            if (TrackInfo2.empty() == info) {
                                                // Remembered so isNewBadHtml skips this uri on the
                                                // next request for it.
                                                Audio51063.this.lastBadHtml = item.uri;
                                            }
                                            Audio51063.this.showTrackInfo(item, info);
                                        }
                                    };
                            // The task runs with the item's uri as its only parameter and reports
                            // to the listener above; it is stored so cancel and onDestroy can stop
                            // it.
                            TrackInfoLoader task = new TrackInfoLoader(listener);
                            this.trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // Nothing is fetched, and the dialog shows the title only, with an
                            // empty stream section.
                            this.showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        this.pendingTrackItem = item;
                        // Results for anything that is not a live stream go to
                        // Audio51063TrackInfoListener together with this activity and the captured
                        // item.
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                new Audio51063TrackInfoListener(Audio51063.this, item).onTrackInfo(info);
                            }
                        };

                        // Asset paths are relative to the playlist folder when one is set: folder
                        // "tracks" and uri "a.mp3" open "tracks/a.mp3", while a null or empty
                        // folder opens "a.mp3" as it stands.
                        if (item.isAsset()) {
                            LocalMetadataTask task = new LocalMetadataTask(listener);
                            this.trackInfoTask = task;
                            try {
                                String path = item.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                if (null != folder && !"".equals(folder)) {
                                    path = folder + '/' + path;
                                }

                                // Reads the metadata from the bundled asset file.
                                task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                            } catch (IOException e) {
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor; the fetch state is cleared and the dialog still
                                // opens, showing the title only because the info passed is null.
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrackItem = null;
                                if (null != this.handler) {
                                    // Posted rather than called, so showTrackInfo runs after
                                    // showDialog has returned and not inside the dialog's own
                                    // preparation.
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio51063.this.showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            this.trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog
                    // removes itself on the next pass of the message loop instead of staying up
                    // with nothing to wait for.
                    if (null != this.handler) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio51063.this.removeDialog(PROGRESS_DIALOG_3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Builds the menu from audio_list_options_menu, then removes share or refresh when their flags
     * say so; the refresh item is captured here so a pending animation can start.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshPending) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // An animation requested before the menu existed starts now that the refresh item is
            // known.
            if (this.progressPending) {
                this.startRefreshAnimation();
            }
        } else {
            // With refresh absent the item reference is cleared, so startRefreshAnimation only
            // sets progressPending from then on.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes: SEQUENTIAL checks shuffle off and
     * any other shuffle mode checks on; ALL_TRACKS and ONE_TRACK check their own entries and
     * anything else checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (null != shuffleItem) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (null != shuffleMenu) {
                MenuItem shuffleSubItem = shuffleMenu.findItem(
                        this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (null != shuffleSubItem) {
                    shuffleSubItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (null != repeatItem) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (null != repeatMenu) {
                int repeatSubItemId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ALL_TRACKS:
                        repeatSubItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatSubItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem repeatSubItem = repeatMenu.findItem(repeatSubItemId);
                if (null != repeatSubItem) {
                    repeatSubItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled starts true; cases that set it false pass the item on to super.onOptionsItemSelected
     * as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                this.setPlaylistMode(mode, null);
                // The shuffle change is applied here, yet the item is reported unhandled, so the
                // base class receives it too.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setPlaylistMode(mode, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
                // A repeat change needs a playlist; without one nothing is set and the item goes
                // to the base class.
                if (null != this.playlist) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != this.playlist) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (null != this.playlist) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.refresh:
                // Refresh the playlist
                this.savePlaybackState();
                this.expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                // Stop is sent through startService with the service's own action name and class,
                // so the Intent reaches the running service.
                if (null != this.audioService) {
                    Intent stopIntent = new Intent(
                            this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            case R.id.share:
                String text = "";
                // The service's title wins when it has a track, except for the no_track text; a
                // shareable current item then adds its uri after a space.
                if (null != this.audioService && this.audioService.hasTrack()) {
                    String title = this.audioService.getTrackTitle();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem track = this.audioService.getCurrentItem();
                    if (null != track && track.isShareable()) {
                        if (0 < text.length()) {
                            text += " ";
                        }
                        text += track.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(playlist.getCurrentItem());
                }

                // An empty text falls back to listening_to with the app label, so the share never
                // goes out blank.
                text = 0 == text.length() ?
                        getString(R.string.listening_to,
                                AppLabels.getLabel(this, this.defaultIconRes)) :
                        text;
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(i);
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Maps each request code to its ringtone type and sets it for pendingPermissionTrack when the
     * first result is a grant; an empty results array, which a cancelled request gives, or a
     * denial sets nothing. Both pending fields are reset afterwards for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * The item id is the playlist position set in onCreateTrackContextMenu and the group picks the
     * action; an id of -1 goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (-1 != id) {
            int groupId = item.getGroupId();
            // pendingTrackItem must be set before showDialog, because onPrepareDialog reads it to
            // start the fetch.
            if (TRACK_INFO_RETRIEVER == groupId) {
                if (null != this.playlist) {
                    AudioItem track = this.playlist.getItem(id);
                    if (null != track) {
                        track.source.isLiveStream();
                        this.pendingTrackItem = track;
                        this.showDialog(PROGRESS_DIALOG_3);
                    }
                }
                return true;
            }
            switch (groupId) {
                case RINGTONE_TYPE:
                    if (this.ringtoneEnabled) {
                        // With WRITE_SETTINGS allowed the flow goes on to the storage permission;
                        // otherwise the user is first sent to the system screen, and
                        // onActivityResult resumes with the remembered code and track.
                        if (this.canWriteSettings()) {
                            this.requestStorageAndSetRingtone(REQUEST_RINGTONE_PERMISSION, id);
                        } else {
                            this.requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, id);
                        }
                    }
                    return true;
                case NOTIFICATION_TYPE:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStorageAndSetRingtone(REQUEST_NOTIFICATION_PERMISSION, id);
                        } else {
                            this.requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, id);
                        }
                    }
                    return true;
                case ALARM_TYPE:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStorageAndSetRingtone(REQUEST_ALARM_PERMISSION, id);
                        } else {
                            this.requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, id);
                        }
                    }
                    return true;
                case SHARE_TYPE:
                    // Shares one row's description built by buildNowPlayingText; a missing item or
                    // playlist shows a toast and no share starts.
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        if (null != this.playlist) {
                            AudioItem track = this.playlist.getItem(id);
                            if (null != track) {
                                String text = this.buildNowPlayingText(track);
                                String shareText = 0 == text.length() ?
                                        getString(R.string.listening_to,
                                                AppLabels.getLabel(this, this.defaultIconRes)) :
                                        text;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (null != shareIntent) {
                            this.startActivity(shareIntent);
                        }
                    }
                    return true;
                case CACHE_DOWNLOAD: {
                    // Download the file to the cache, then start playing it
                    // through a pending intent once it is ready.
                    if (null != this.playlist) {
                        AudioItem track = this.playlist.getItem(id);
                        if (null != track && track.isCacheable() && !track.source.isLiveStream()) {
                            // Two request codes from IdGenerator keep this PendingIntent and the
                            // load PendingIntent apart: with flags 0, getService hands back an
                            // existing PendingIntent when an equal Intent was registered under the
                            // same code, and that one would carry its old extras.
                            int nextServiceRequestCode = IdGenerator.next();
                            Playlist pl = this.playlist;
                            String title = track.title;

                            // The play Intent carries the track index, player type 0, playlist id,
                            // manager action prefix, title and a PendingIntent that loads
                            // Audio51063_playlist.json, so the service has what it needs to start
                            // playback even with this screen gone.
                            Intent playIntent = new Intent(
                                    "com.mivorio.dev471643.app445411.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra(
                                    "com.mivorio.dev471643.app445411.extra.TRACK_INDEX",
                                    id);
                            playIntent.putExtra(
                                    "com.mivorio.dev471643.app445411.extra.PLAYER_TYPE",
                                    0);
                            if (null != pl) {
                                playIntent.putExtra(
                                        "com.mivorio.dev471643.app445411.extra.PLAYLIST_ID",
                                        pl.id);
                            }
                            playIntent.putExtra(
                                    "com.mivorio.dev471643.app445411.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio51063_PlaylistManager.getActionPrefix());
                            if (null != title && !title.isEmpty()) {
                                playIntent.putExtra(
                                        "com.mivorio.dev471643.app445411.extra.TITLE",
                                        title);
                            }

                            Intent loadIntent = Audio51063_PlaylistManager.createLoadIntent(this, "Audio51063_playlist.json");
                            playIntent.putExtra(
                                    "com.mivorio.dev471643.app445411.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoStartPI = PendingIntent.getService(
                                    this, nextServiceRequestCode,
                                    playIntent, 0);

                            // Without a PendingIntent the download is not started and a toast says
                            // the service could not be started.
                            if (null == autoStartPI) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // When audioCacheService is set it is called directly; otherwise the
                            // same request goes out as a DOWNLOAD Intent with the autoplay flag
                            // and the PendingIntent as extras.
                            if (null != this.audioCacheService) {
                                // Download with autostart
                                this.audioCacheService.startDownload(
                                        track.uri, false, true, autoStartPI);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev471643.app445411.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev471643.app445411.extra.FROM_URI",
                                        track.uri);
                                intent.putExtra(
                                        "com.mivorio.dev471643.app445411.extra.AUTOPLAY", true);
                                intent.putExtra(
                                        "com.mivorio.dev471643.app445411.extra.AUTOPLAY_INTENT", autoStartPI);
                                this.startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                }
                case CACHE_QUEUE: {
                    // Queues the download without autoplay, by direct call when audioCacheService
                    // is set and by Intent otherwise; live streams and items that are not
                    // cacheable are skipped.
                    if (null != this.playlist) {
                        AudioItem track = this.playlist.getItem(id);
                        if (null != track && track.isCacheable() && !track.source.isLiveStream()) {
                            if (null != this.audioCacheService) {
                                this.audioCacheService.downloadFile(track.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev471643.app445411.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev471643.app445411.extra.FROM_URI",
                                        track.uri);
                                intent.putExtra(
                                        "com.mivorio.dev471643.app445411.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    return true;
                }
                case CACHE_CANCEL: {
                    // Cancelling needs audioCacheService to be set; there is no Intent path for it
                    // here.
                    if (null != this.playlist && null != this.audioCacheService) {
                        AudioItem track = this.playlist.getItem(id);
                        if (null != track) {
                            this.audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    return true;
                }
                case PLAY_THIS_TRACK:
                case PLAY_ITEM:
                    this.playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case PAUSE_ITEM:
                    // Pause acts only when the service plays this activity's playlist and the
                    // chosen row is its current index; any other row is ignored.
                    if (null != this.audioService && null != this.playlist
                            && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(id)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);

                        Intent pauseIntent = new Intent(
                                this.audioService.getPauseAction(), null, this,
                                this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    return true;
                case STOP_ITEM:
                    if (null != this.audioService && null != this.playlist
                            && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(id)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);

                        Intent stopIntent = new Intent(
                                this.audioService.getStopAction(), null, this,
                                this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    return true;
                case RESTART_ITEM:
                    // For the current track of the service's playlist both the player and the
                    // cached progress go back to 0; for another row only the cached progress is
                    // reset, and only when audioCacheService is set. The rows are redrawn only
                    // when one of these happened.
                    if (null != this.audioService && null != this.playlist) {
                        boolean wasAdjusted = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(id)) {
                            // The current track of this activity's playlist is playing
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);
                            if (null != this.audioCacheService) {
                                this.audioCacheService.setProgress2(
                                        this.playlist.getUrl(id), 0);
                            }
                            wasAdjusted = true;
                        } else if (null != this.audioCacheService) {
                            this.audioCacheService.setProgress2(
                                    this.playlist.getUrl(id), 0);
                            wasAdjusted = true;
                        }
                        if (wasAdjusted) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case CACHE_REMOVE: {
                    // Deletes the cached copy, by direct call when audioCacheService is set and by
                    // DELETE Intent otherwise.
                    if (null != this.playlist) {
                        AudioItem track = this.playlist.getItem(id);
                        if (null != track) {
                            if (null != this.audioCacheService) {
                                this.audioCacheService.removeCachedFile(track.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev471643.app445411.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev471643.app445411.extra.FROM_URI",
                                        track.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    return true;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * One listener serves both OK and Cancel, so callers tell them apart by which; the cancel
     * listener covers the back key or touching outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /*package*/
    void showTrackInfo(AudioItem item, final TrackInfo2 trackInfo) {
        // Clears the task and pending item at once, so onSaveInstanceState stops saving the item,
        // then posts the dialog swap to the handler; null info and TrackInfo2.empty() take the
        // same short path that shows only the item title.
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        final AudioItem item2 = item;
        if (null != this.handler) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio51063.this.removeDialog(PROGRESS_DIALOG_3);
                    String line2Text = "";
                    // Null info and TrackInfo2.empty() both show just the item title with an empty
                    // stream section.
                    if (null == trackInfo || trackInfo == TrackInfo2.empty()) {
                        Audio51063.this.trackInfoTitle = item2.title;
                    } else {
                        // The system line separator joins the title parts and each status line.
                        String newline = System.getProperty("line.separator");
                        if (0 < trackInfo.getStreamTitle().length()) {
                            // The stream title follows after a blank line: title "Radio" and
                            // stream title "Song" give "Radio", an empty line, then "Song".
                            Audio51063.this.trackInfoTitle = item2.title + newline + newline + trackInfo.getStreamTitle();
                        } else {
                            Audio51063.this.trackInfoTitle = item2.title;
                        }
                        // A non-zero status reads as online and zero as offline, followed by
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        line2Text = Audio51063.this.getString(0 != trackInfo.status ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + newline +
                                Audio51063.this.getString(
                                        R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners) + newline +
                                Audio51063.this.getString(
                                        R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners) + newline +
                                Audio51063.this.getString(
                                        R.string.metadata_max_listeners,
                                        trackInfo.maxListeners) + newline +
                                Audio51063.this.getString(
                                        R.string.metadata_bitrate,
                                        trackInfo.bitrate);
                    }
                    Audio51063.this.trackInfoShoutcast = line2Text;

                    // Artist, album and year are blanked so onPrepareDialog hides those sections.
                    Audio51063.this.trackInfoArtist = "";
                    Audio51063.this.trackInfoAlbum = "";
                    Audio51063.this.trackInfoYear = "";

                    Audio51063.this.trackInfoDescription = item2.description;
                    // The scroll resets to the top for a new result, and showingTrackInfo is set
                    // before showDialog so onPrepareDialog fills the view.
                    Audio51063.this.trackInfoScrollY = 0;
                    Audio51063.this.showingTrackInfo = true;

                    Audio51063.this.showDialog(TRACK_INFO_DIALOG);

                    Audio51063.this.isNewBadHtml(item2.uri);
                }
            });
        }
    }

    /**
     * True when the uri is non-null and differs from the last failed one; a null lastBadHtml
     * counts as different. Example: with lastBadHtml "a", uri "b" gives true, uri "a" gives false
     * and a null uri gives false.
     */
    private boolean isNewBadHtml(String newHtml) {
        return null != newHtml && !newHtml.equals(this.lastBadHtml);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise records
     * progressPending for onCreateOptionsMenu to act on.
     */
    private void startRefreshAnimation() {
        if (null != this.refreshMenuItem) {
            this.refreshMenuItem.expandActionView();
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    /**
     * Collapses the action view if there is one and clears the pending flag either way.
     */
    private void stopRefreshAnimation() {
        if (null != this.refreshMenuItem) {
            this.refreshMenuItem.collapseActionView();
        }
        this.progressPending = false;
    }

    /**
     * True whenever the service's playlist isSameAs the activity's, whether the player is playing,
     * paused or stopped; false while either object is null.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSameAs(
                this.audioService.getPlaylist());
    }

    // Whether the device has telephony, which is needed to set a ringtone.
    private boolean isPhoneCapable() {
        // A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE returns false, which
        // both hides the ringtone entry and refuses a ringtone in setRingtone.
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (null != tm) {
            if (TelephonyManager.PHONE_TYPE_NONE == tm.getPhoneType()) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Parent class names come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Every control button ends here and is dispatched by view id; a null view does nothing.
     */
    @Override
    public void onClick(View view) {
        if (null == view) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the activity's playlist to the service, replacing whatever it held, and
            // starts the current index; with no playlist the service gets null and index 0.
            if (null != this.audioService) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                        this.audioService.getClass());
                intent.putExtra("com.mivorio.dev471643.app445411.extra.TRACK_INDEX",
                        null != this.playlist ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev471643.app445411.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (null != this.audioService) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this,
                        this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (null != this.audioService) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this,
                        this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves tracks itself; otherwise only the
            // local selection moves and the list is redrawn, and with no playlist a toast reports
            // it.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this,
                        this.audioService.getClass()));
            } else if (null != this.playlist) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this,
                        this.audioService.getClass()));
            } else if (null != this.playlist) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; setPlaylistMode stores the choice and shows
            // the toast.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per click.
            switch (this.getRepeatMode()) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets up the controls and list, restores dialog and refresh state from the bundle, then picks
     * the playlist source: a manager load or expansion when the playlist is expandable, or an
     * in-memory build from resource arrays otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio51063_activity_title);

        // Reserve space in the activity where we can inflate a music_controls layout.
        ViewStub musicControlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        // The stub is replaced by music_controls; NO_ID lets the inflated root keep its own id
        // instead of taking one from the stub.
        if (null != musicControlsStub) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (null == inflated) {
                // Just in case there was an error inflating
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often; the other buttons only receive the click listener.
        if (null == this.playButton) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (null != this.playButton) {
            this.playButton.setOnClickListener(this);
        }
        if (null == this.pauseButton) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (null != this.pauseButton) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton btn = (ImageButton) this.findViewById(R.id.prev);
        if (null != btn) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) this.findViewById(R.id.next);
        if (null != btn) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (null != btn) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (null != btn) {
            btn.setOnClickListener(this);
        }

        // R.id.recycler must exist in audio_main, since it is used without a null check here and
        // in playTrack, refreshPlaybackUi and the receivers.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);

        // use this setting to improve performance
        // if you know that changes in content do not change the layout size of the RecyclerView
        this.recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Resolved once per instance; a recreated activity starts at -1 again and repeats the
        // lookup.
        if (-1 == this.defaultIconRes) {
            this.defaultIconRes = AppLabels.getNameResId(this);
        }

        boolean autoShowTrackInfo = false;
        // A restored bundle brings back the dialog state, the last failed status page, the status
        // line and the refresh flags; a pending track counts as a reason to show track info, so
        // its fetch restarts.
        if (null != savedInstanceState) {
            autoShowTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = autoShowTrackInfo;
            this.lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            this.pendingTrackItem = (AudioItem)
                    savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            autoShowTrackInfo |= null != this.pendingTrackItem;
            this.trackInfoTitle =
                    savedInstanceState.getString(TRACK_INFO_TITLE);
            this.trackInfoAlbum =
                    savedInstanceState.getString(TRACK_INFO_ALBUM);
            this.trackInfoArtist =
                    savedInstanceState.getString(TRACK_INFO_ARTIST);
            this.trackInfoYear =
                    savedInstanceState.getString(TRACK_INFO_YEAR);
            this.trackInfoShoutcast =
                    savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription =
                    savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY =
                    savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            this.statusText =
                    savedInstanceState.getString(TRACK_STATUS_TEXT);
            if (null != this.statusText) {
                // The saved status goes back into the title line before the service reconnects.
                this.setTrackTitle(this.statusText);
            }
            this.progressPending =
                    savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            this.refreshPending =
                    savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        Intent initialIntent = this.getIntent();
        if (null != initialIntent) {
            // A missing extra leaves -1, meaning no autoplay.
            this.autoPlayTrack = initialIntent.getIntExtra(AUTO_PLAY_TRACK_EXTRA_NAME, -1);
            initialIntent.getBooleanExtra("fromNotification", false);
        }

        this.startPlaybackPending = false;

        // When the manager is not loading, expandability decides the source; when it is already
        // loading, the playlist arrives later by broadcast and only the flags and spinner are set
        // here.
        if (!Audio51063_PlaylistManager.isLoading(this)) {
            this.playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio51063_track_types,
                            R.array.Audio51063_track_files);
            // An expandable playlist keeps the refresh item and is loaded from the saved JSON; the
            // answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            if (this.playlistExpandable) {
                this.refreshPending = true;
                // While the track info screen is being shown,
                // load the saved playlist regardless of its age.
                boolean orientationOrTrackInfoStarting =
                        this.showingTrackInfo || autoShowTrackInfo;
                // The maximum age is 0 while track info is starting or shown, else 1000 * 60 * 60
                // * 24 = 86,400,000 ms, one day, the same limit onRestart uses.
                this.loadPlaylist(
                        orientationOrTrackInfoStarting ?
                                0 : 1000 * 60 * 60 * 24);
            } else {
                // A fixed playlist is built directly from the four resource arrays and shown at
                // once, with no round trip through the manager.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.name = "Audio51063/" + "playlist_410369_341420_51063";

                // Fill the playlist from these resource arrays
                Playlist.PlaylistExpander filled = expander.withResources(
                        this,
                        R.array.Audio51063_track_files,
                        R.array.Audio51063_track_titles,
                        R.array.Audio51063_track_descriptions,
                        R.array.Audio51063_track_types);
                // Modes come from preferences, and the id is the class name, the same id
                // expandPlaylist gives, so both paths build playlists with one id.
                filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filled.shuffleMode =
                        this.getShuffleMode();
                filled.repeatMode =
                        this.getRepeatMode();
                filled.id =
                        this.getClass().getName();

                this.playlist = filled.build();
                // Attaches the adapter and runs any pending autoplay.
                this.refreshList();
            }
        } else {
            // A restored bundle already holds both flags; only a fresh start computes them.
            if (null == savedInstanceState) {
                this.playlistExpandable =
                        refreshPending =
                                Playlist.isExpandable(
                                        this,
                                        R.array.Audio51063_track_types,
                                        R.array.Audio51063_track_files);
            }

            // If the PlaylistManager is still loading the playlist,
            // make sure to show the loading progress.
            if (Audio51063_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Let the user increase or decrease the volume while playing audio.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)
                this.findViewById(R.id.contentAdLayout);
        // Loads ads into the contentAdLayout container; onDelayedAdLoad loads into it again.
        AdManager.load(this, adLayout);

        WindowManager windowManager =
                (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // The display rotation is recorded at creation.
        Display display = windowManager.getDefaultDisplay();
        if (null != display) {
            this.rotation = display.getRotation();
        }

        // Apply the default toolbar colors
        this.applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the playback service once, registers the three local receivers, then redraws; on the
     * very first start audioService is still null, so the controls show the disabled no_track
     * state until onServiceConnected redraws them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The binding Intent carries the START action and player type 0; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev471643.app445411.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev471643.app445411.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (null == this.audioServiceReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev471643.app445411.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev471643.app445411.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev471643.app445411.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev471643.app445411.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev471643.app445411.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (null != this.audioServiceReceiver) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (null == this.setRingtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev471643.app445411.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev471643.app445411.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != this.setRingtoneReceiver) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (null == this.playlistManagerReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev471643.app445411.Audio51063.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev471643.app445411.Audio51063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev471643.app445411.Audio51063.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev471643.app445411.Audio51063.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev471643.app445411.Audio51063.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != this.playlistManagerReceiver) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        this.refreshPlaybackUi();
    }

    /**
     * Only expandable playlists react: an EXPANDED status expands again and a SAVED status reloads
     * the saved file with a one-day limit of 86,400,000 ms; any other status leaves the playlist
     * as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio51063_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and player state are stored each time the screen leaves the
        // foreground.
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache pass,
     * unbinds and unregisters; the receivers stay off until the next onStart, so broadcasts sent
     * meanwhile are not seen.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the current playlist when
        // exiting this activity.
        // If the playlist is currently being saved, don't bother saving it.
        if (this.playlistExpandable && !Audio51063_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        final CacheSyncTask task = this.cacheSyncTask;
        if (null != task) {
            task.cancel(true);
            this.cacheSyncTask = null;
        }

        // Either flag means a bindService call is in place, so unbinding is needed even if
        // onServiceConnected has not run yet.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        // The receiver fields are cleared so the null checks in onStart register fresh receivers
        // next time.
        if (null != this.audioServiceReceiver) {
            this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (null != this.setRingtoneReceiver) {
            this.localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (null != this.playlistManagerReceiver) {
            this.localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropping titleView makes the next refreshPlaybackUi reset the title from the service,
        // because its condition tests titleView for null.
        this.titleView = null;
        // Dropping seekBar stops progressRunnable from updating it until refreshPlaybackUi finds
        // it again.
        this.seekBar = null;

        this.stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(final int primaryColor,
                                        final int accentColor) {
        // -1 means no primary color was given, so the controls keep their background.
        if (-1 != primaryColor) {
            this.controlsBackgroundColor = primaryColor;
            LinearLayout llayout = (LinearLayout)
                    this.findViewById(R.id.music_controls);
            if (null != llayout) {
                llayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        this.applyToolbarColors(accentColor);
    }

    /**
     * A suggested color of -1 takes the toolbar theme's accent when the theme attribute resolves,
     * and otherwise keeps the current accentColor. The inactive color is the theme's secondary
     * color for that accent, or the accent itself without a theme. Active controls get the accent;
     * the shuffle and repeat indicators start inactive until their update methods recolor them.
     */
    private void applyToolbarColors(final int suggestedAccentColor) {
        int newAccentColor = suggestedAccentColor;
        if (-1 == newAccentColor) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (0 != themeId) {
                newAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId));
                this.accentColor = newAccentColor;
            }
        } else {
            this.accentColor = newAccentColor;
        }
        this.inactiveColor = this.accentColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (0 != themeId) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, themeId), this.accentColor);
        }
        ImageView iv = (ImageView) this.findViewById(R.id.play);
        if (null != iv) {
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) this.findViewById(R.id.pause);
        if (null != iv) {
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) this.findViewById(R.id.track_title);
        if (null != tv) {
            tv.setTextColor(this.accentColor);
        }
        tv = (TextView) this.findViewById(R.id.time_current);
        if (null != tv) {
            tv.setTextColor(this.accentColor);
        }

        iv = (ImageView) this.findViewById(R.id.prev);
        if (null != iv) {
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) this.findViewById(R.id.next);
        if (null != iv) {
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (null != iv) {
            iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (null != iv) {
            iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) this.findViewById(R.id.time_total);
        if (null != tv) {
            tv.setTextColor(this.accentColor);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        Resources res = this.getResources();
        String title = res.getString(R.string.Audio51063_activity_title);
        return title;
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String text) {
        //Uses a Toast instance to show a small message at the bottom of the screen
        if (null == text || 0 >= text.length()) {
            return;
        }
        if (null == this.toast) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (null != this.toast) {
            this.toast.setText(text);
            this.toast.show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, and every caller here passes one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameId = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return this.getString(typeNameId);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item found. A
     * live stream is refused for every type and a ringtone is refused without telephony, while
     * notification and alarm sounds still go through; the rest hand the item, folder and type to
     * SetRingtoneService, whose outcome is broadcast to SetRingtoneReceiver's actions.
     */
    private void setRingtone(int listIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (null != this.playlist) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(listIndex)) {
                    item = this.playlist.getItem(listIndex);
                }
                if (null != item) {
                    if (item.source.isLiveStream()) {
                        String message = getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast toast = Toast.makeText(
                                Audio51063.this,
                                message,
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!this.isPhoneCapable() && RingtoneManager.TYPE_RINGTONE == ringtoneType) {
                        Toast toast = Toast.makeText(
                                Audio51063.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev471643.app445411.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev471643.app445411.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev471643.app445411.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast toast = Toast.makeText(this, message,
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Every entry uses the row position as its item id, which onContextItemSelected reads
        // back; an invalid position gets no entries. The track info entry needs an item, and the
        // ringtone entry also needs telephony.
        if (null != this.playlist) {
            if (this.playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (null != item) {
                    menu.setHeaderTitle(item.title);
                    menu.add(TRACK_INFO_RETRIEVER,
                            position,
                            0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (this.ringtoneEnabled && isPhoneCapable()) {
                    menu.add(
                            RINGTONE_TYPE,
                            position,
                            0,
                            R.string.audio_context_menu_ringtone);
                }
                if (this.notificationEnabled) {
                    menu.add(
                            NOTIFICATION_TYPE,
                            position,
                            0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled) {
                    menu.add(
                            ALARM_TYPE,
                            position,
                            0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled) {
                    menu.add(
                            SHARE_TYPE,
                            position,
                            0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent i) {
        // resultCode is not consulted; permission is checked again with canWriteSettings, and when
        // it is granted and a request is still pending the flow goes on to the storage permission,
        // otherwise the pending fields are cleared.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (this.canWriteSettings()) {
                if (-1 != this.pendingPermissionRequest
                        && -1 != this.pendingPermissionTrack) {
                    this.requestStorageAndSetRingtone(
                            this.pendingPermissionRequest,
                            this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, i);
    }

    private boolean canWriteSettings() {
        // Below Android M the permission needs no runtime grant, so the check always passes there.
        boolean result =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        Settings.System.canWrite(this) : true;
        return result;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // The code and track are stored first so onActivityResult can resume the same ringtone
        // request after the settings screen.
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionTrack = trackIndex;

        this.showConfirmDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK opens the write-settings screen for the package in the uri; any other
                        // button clears the pending request, as cancelling the dialog does.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.mivorio.dev471643.app445411");
                                intent.setData(uri);
                                Audio51063.this.startActivityForResult(
                                        intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            default:
                                Audio51063.this.pendingPermissionRequest = -1;
                                Audio51063.this.pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio51063.this.pendingPermissionRequest = -1;
                        Audio51063.this.pendingPermissionTrack = -1;
                    }
                });
    }

    private void requestStorageAndSetRingtone(int requestCode, int trackIndex) {
        // Stores the request first so the permission result or the rationale dialog can use it.
        // With storage already granted the ringtone is set at once and the pending fields are
        // cleared; otherwise the rationale dialog or a direct request follows, and
        // onRequestPermissionsResult finishes the job.
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionTrack = trackIndex;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (PackageManager.PERMISSION_GRANTED != permissionCheck) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio51063.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio51063.this.pendingPermissionRequest);
                                        break;
                                    default:
                                        Audio51063.this.pendingPermissionRequest = -1;
                                        Audio51063.this.pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio51063.this.pendingPermissionRequest = -1;
                                Audio51063.this.pendingPermissionTrack = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_RINGTONE_PERMISSION:
                    this.setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_PERMISSION:
                    this.setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_PERMISSION:
                    this.setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingPermissionRequest = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    private static String getEventName() {
        // Lower-cased "Audio" plus the suffix gives "audio_event".
        String result = "Audio".toLowerCase() + "_event";
        return result;
    }

    /**
     * Order matters: the playlist's current index is set first, then the item is taken from the
     * adapter, which must index the same list. With no adapter, item or service nothing is sent.
     * The service gets this playlist and a play Intent; if it is not bound yet the same Intent is
     * used to bind, and onServiceConnected redraws instead of the call at the end.
     */
    private void playTrack(int index) {
        if (null != this.playlist) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem track = null != adapter ? (AudioItem) adapter.getItem(index) : null;
        if (null != track && null != this.audioService) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                    this.audioService.getClass());
            intent.putExtra("com.mivorio.dev471643.app445411.extra.TRACK_INDEX", index);
            this.startService(intent);
            // titleView is dropped so refreshPlaybackUi takes the new track title from the
            // service.
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    /**
     * The time and title views are looked up lazily and cached; a missing view makes the call do
     * nothing.
     */
    private void setCurrentTime(String currentTime) {
        if (null == this.currentTimeView) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (null != this.currentTimeView) {
            this.currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (null == this.totalTimeView) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (null != this.totalTimeView) {
            this.totalTimeView.setText(totalTime);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is stored even without a view, so the instance state still saves the last
        // title.
        this.statusText = trackTitle;
        if (null == this.titleView) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (null != this.titleView) {
            this.titleView.setText(trackTitle);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing and the playlist is ours; when
        // both buttons are found exactly one is visible. Example: the service plays another
        // screen's playlist, so play stays visible.
        boolean playing = isPlaying && this.isPlayingCurrentPlaylist();
        if (null == this.playButton) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (null != this.playButton) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == this.pauseButton) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (null != this.pauseButton) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the manager to load Audio51063_playlist.json if it is not older than maxAgeMillis;
     * PlaylistManagerReceiver adopts a loaded playlist, or starts an expansion on
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent =
                new Intent("com.mivorio.dev471643.app445411.Audio51063.PlaylistManager.action.LOAD",
                        null, this, Audio51063_PlaylistManager.class);
        // The same file name goes with the SAVE and EXPAND requests.
        intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME",
                "Audio51063_playlist.json");
        intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        this.startService(intent);
    }

    /**
     * A playlist built with name, modes and id but without the resource arrays is stored with
     * setCurrentPlaylist, then the Intent passes the four array ids and asks for a save after
     * expanding. The spinner starts here and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev471643.app445411.Audio51063.PlaylistManager.action.EXPAND",
                        null, this.getApplicationContext(),
                        Audio51063_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);

        expander.name = "Audio51063/" + "playlist_410369_341420_51063";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id =
                this.getClass().getName();
        Audio51063_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio51063_track_files);
        intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio51063_track_titles);
        intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio51063_track_descriptions);
        intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio51063_track_types);
        intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME",
                "Audio51063_playlist.json");
        intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    private void refreshList() {
        // Creates the adapter on first use and otherwise swaps its playlist, scrolls to the saved
        // list index (0 if none is stored), then runs at most one pending autoplay when the
        // service is connected.
        if (null == this.recyclerView) {
            return;
        }
        if (null == this.recyclerView.getAdapter()) {
            this.recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this, this,
                            this, this.playlist,
                            R.layout.audio_list_row_audio51063));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter)
                            this.recyclerView.getAdapter();
            if (null != adapter) {
                // Set the Playlist that the Adapter
                // uses to refer to these items.
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (null != prefs) {
            int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (null != this.layoutManager) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (null != this.playlist) {
            if (null != this.audioService) {
                // Autoplay runs only when the service is stopped, or paused on a different
                // playlist, so a paused track of this playlist is not restarted; autoPlayTrack is
                // cleared either way, and startPlaybackPending plays index 0 under the same rule.
                if (0 <= this.autoPlayTrack) {
                    Playlist pl = this.audioService.getPlaylist();
                    boolean playingCurrentPlaylist =
                            this.playlist.isSameAs(pl);
                    if (this.audioService.isStopped()
                            || this.audioService.isPaused() && !playingCurrentPlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.startPlaybackPending) {
                    Playlist pl = this.audioService.getPlaylist();
                    boolean playingCurrentPlaylist =
                            this.playlist.isSameAs(pl);
                    if (this.audioService.isStopped()
                            || this.audioService.isPaused() && !playingCurrentPlaylist) {
                        this.playTrack(0);
                    }
                } else {
                    return;
                }
                this.startPlaybackPending = false;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Keys match those read in onCreate. The scroll offset is taken from the dialog only while it
     * shows, and pendingTrackItem is stored only when set, so a restored null means no fetch.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (null != this.pendingTrackItem) {
            outState.putParcelable(
                    GETTING_TRACK_INFO, this.pendingTrackItem);
        }
        outState.putString(LAST_BAD_7_HTML, this.lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo && null != this.trackInfoView) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, this.progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, this.refreshPending);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        outState.putString(TRACK_STATUS_TEXT, this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a recreation for a configuration change; onPause resets the flag.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled before the activity goes away, so its listener does not act on a
        // destroyed screen.
        if (null != this.trackInfoTask) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Reads the stored name with OFF as the default; an unknown stored name makes valueOf throw
     * IllegalArgumentException. The fallbacks to playlist, service and OFF apply only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences pf = this.getPrefs();
        Playlist.RepeatMode result =
                null == pf ? null :
                        Playlist.RepeatMode.valueOf(
                                pf.getString(KEY_REPEAT_MODE,
                                        Playlist.RepeatMode.OFF.name()));
        if (null == result) {
            if (null != this.playlist) {
                result = this.playlist.repeatMode;
            } else if (null != this.audioService) {
                result = this.audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same scheme as getRepeatMode, with SEQUENTIAL as the default and the last fallback.
        SharedPreferences pf = this.getPrefs();
        Playlist.ShuffleMode result =
                null == pf ? null : Playlist.ShuffleMode.valueOf(
                        pf.getString(KEY_PLAYLIST_MODE,
                                Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (null == result) {
            if (null != this.playlist) {
                result = this.playlist.shuffleMode;
            } else if (null != this.audioService) {
                result = this.audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private SharedPreferences getPrefs() {
        // Unlike getPreferences in savePlaybackState, which is scoped to this activity class, this
        // named file is written here only with the shuffle and repeat modes.
        SharedPreferences pf =
                this.getSharedPreferences(
                        ACTIVITY_PREFERENCES_NAME,
                        Context.MODE_PRIVATE);
        return pf;
    }

    private void savePlaybackState() {
        // Saves the first fully visible row, with -1 (nothing fully visible) stored as 0, and for
        // a loaded playlist its player state name and current index; commit writes synchronously
        // before onPause returns.
        int listIndex = 0;
        if (null != this.layoutManager) {
            listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (-1 == listIndex) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt(KEY_LIST_INDEX, listIndex);
                    if (null != this.playlist) {
                        // playerState must be set, since its name is stored.
                        AudioService.PlayerState state = this.playlist.playerState;
                        editor.putString(KEY_PLAYER_STATE, state.name());
                        int currentIndex = this.playlist.getCurrentIndex();
                        editor.putInt(KEY_CURRENT_TRACK, currentIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up each time because onStop nulls it.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);

        if (null != this.seekBar) {
            // The live branch requires the service to hold this playlist; any other state resets
            // the controls to no_track.
            if (null != this.audioService && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);

                if (this.audioService.hasTrack()) {
                    // The seek range is the track duration, in the same units as
                    // getPosition.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is refreshed from the service when no view is cached, no status is
                    // stored, or it shows the no_track text, so an error message already in the
                    // title line is kept.
                    if (null == this.titleView || null == this.statusText ||
                            this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getTrackTitle());
                    }
                    int currentSeekPosition = this.audioService.getPosition();
                    // -1 means no known position, so the bar and time fall back to 0 and 0:00; a
                    // -1 duration likewise shows 0:00.
                    if (-1 != currentSeekPosition) {
                        this.seekBar.setProgress(currentSeekPosition);
                        String timeText = TimeFormatter.format(currentSeekPosition);
                        this.setCurrentTime(timeText);
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    int total = this.audioService.getDuration();
                    this.setTotalTime(total != -1 ?
                            TimeFormatter.format(total) : "0:00");

                    if (this.audioService.isPlaying()) {
                        // Starts the one-second polling; progressRunnable keeps it going only
                        // while playing.
                        this.seekBar.postDelayed(this.progressRunnable, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        // Only user drags seek; setProgress calls from the polling and the
                        // broadcasts pass fromUser false and do not send the player back. The time
                        // label follows a drag even when the service plays another playlist.
                        if (fromUser && null != Audio51063.this.audioService) {
                            if (Audio51063.this.isPlayingCurrentPlaylist()) {
                                Audio51063.this.audioService.seekTo(progress);
                            }
                            Audio51063.this.setCurrentTime(
                                    TimeFormatter.format(progress));
                        }
                    }
                });

                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);

                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets the mode on the activity's playlist and shuffles it for SHUFFLE; switching to
     * SEQUENTIAL only sets the field, with no reordering call here. The service's playlist is
     * shuffled only when hasSameOrder reports that its order differs from ours, or when the
     * activity has no playlist. The choice is then drawn, stored and announced.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode,
                                 String toastText) {
        if (null != this.playlist) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (null != this.audioService) {
            Playlist pl = this.audioService.getPlaylist();
            if (null != pl) {
                pl.shuffleMode = mode;
                if (Playlist.ShuffleMode.SHUFFLE == mode &&
                        (null != playlist ?
                                !pl.hasSameOrder(playlist) : true)) {
                    pl.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(mode);

        SharedPreferences prefs = this.getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(Audio51063.KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (null != toastText && 0 < toastText.length()) {
            this.showToast(toastText);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode mode,
                               String toastText) {
        // Applies the mode to the service and playlist, redraws the indicator and stores the name
        // so getRepeatMode returns it later.
        if (null != this.audioService) {
            this.audioService.setRepeatMode(mode);
        }
        if (null != this.playlist) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);

        SharedPreferences prefs = this.getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(Audio51063.KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (null != toastText && 0 < toastText.length()) {
            this.showToast(toastText);
        }
    }

    private void savePlaylist() {
        // The playlist is handed over with setCurrentPlaylist before the SAVE Intent is sent, the
        // same order expandPlaylist uses.
        Intent intent =
                new Intent("com.mivorio.dev471643.app445411.Audio51063.PlaylistManager.action.SAVE",
                        null, this,
                        Audio51063_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME",
                "Audio51063_playlist.json");
        Audio51063_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Hands the loaded playlist to the audio service, keeping the service's
    // current track selected in the new playlist.
    private void syncServicePlaylist(Playlist pl) {
        // Only a service that already holds a playlist has its selection carried over; a service
        // with none simply receives pl.
        if (null != this.audioService && null != pl) {
            Playlist current = this.audioService.getPlaylist();
            if (null != current) {
                Playlist.refresh();
                // When the service's playlist no longer matches the activity's but isSameAs pl,
                // the playing item is found again in pl, first by indexOf and then by its uri.
                // Example: the service plays the item it holds at index 4 and pl has it at 2, so
                // pl's current index becomes 2. A service playlist that isSameAs neither is kept,
                // since the return skips setPlaylist.
                if (!current.matches(this.playlist)) {
                    if (!current.isSameAs(pl)) {
                        return;
                    }
                    int currentIndex = current.getCurrentIndex();
                    if (-1 == currentIndex ||
                            !AudioItem.areSame(
                                    current.getItem(currentIndex),
                                    this.audioService.getCurrentItem())) {
                        AudioItem playing = this.audioService.getCurrentItem();
                        if (null != playing) {
                            currentIndex = pl.indexOf(playing);
                            if (-1 == currentIndex) {
                                currentIndex = pl.indexOfUri(playing.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (pl.isValidIndex(currentIndex)) {
                        pl.setCurrentIndex(currentIndex);
                    }
                }
                // pl takes over the service's player state, which savePlaybackState later stores
                // by name.
                pl.playerState = this.audioService.getPlayerState();
            }
            this.audioService.setPlaylist(pl);
            this.audioService.startIndex = 0;
        }
    }

    private void stopBlinking() {
        // Stops only when both the blinker and the view exist, and leaves the view visible.
        if (null != this.blinker && null != this.currentTimeView) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
        // SHUFFLE keeps the current icon and takes the accent color; SEQUENTIAL and any other mode
        // show the plain shuffle icon in the inactive color.
        ImageButton btn = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (null != btn) {
            int color;
            switch (newMode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    btn.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        // ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS end in the accent
        // color, OFF and any other mode in the inactive color.
        ImageView iv = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (null != iv) {
            int color;
            switch (newMode) {
                case OFF:
                    iv.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    iv.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this activity's playlist, so
            // another screen's playback does not move these controls.
            if (!Audio51063.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev471643.app445411.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev471643.app445411.extra.STATE");
                intent.getIntExtra("com.mivorio.dev471643.app445411.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name; a null or unknown name makes valueOf throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                switch (state) {
                    case Paused:
                        // Paused shows the play button and starts the blinking time.
                        Audio51063.this.updatePlayPauseButtons(false);
                        if (null != Audio51063.this.blinker) {
                            Audio51063.this.blinker.start();
                        }
                        break;
                    case Stopped:
                        // seekBar may have been nulled in onStop, so it is looked up again.
                        if (null == seekBar) {
                            seekBar = (SeekBar)
                                    Audio51063.this.findViewById(R.id.seekbar);
                        }
                        if (null != Audio51063.this.seekBar) {
                            Audio51063.this.seekBar.setProgress(0);
                        }
                        Audio51063.this.setCurrentTime("0:00");
                        Audio51063.this.updatePlayPauseButtons(false);
                        Audio51063.this.stopBlinking();

                        // The title line is blanked after a stop unless it already shows no_track.
                        if (null != Audio51063.this.statusText &&
                                !Audio51063.this.statusText.equals(Audio51063.this.getString(R.string.no_track))) {
                            Audio51063.this.setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Preparing shows the new title and the pause button at once, with
                        // progress at 0 until Playing refreshes the whole UI.
                        if (null != Audio51063.this.audioService) {
                            Audio51063.this.setTrackTitle(
                                    Audio51063.this.audioService.getTrackTitle());
                        }
                        Audio51063.this.updatePlayPauseButtons(true);
                        Audio51063.this.stopBlinking();
                        if (null != Audio51063.this.seekBar) {
                            Audio51063.this.seekBar.setProgress(0);
                        }
                        Audio51063.this.setCurrentTime("0:00");
                        break;

                    case Playing:
                        Audio51063.this.refreshPlaybackUi();
                        Audio51063.this.updatePlayPauseButtons(true);
                        Audio51063.this.stopBlinking();

                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so their per-track markers follow the
                // service.
                RecyclerView.Adapter adapter =
                        Audio51063.this.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev471643.app445411.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != Audio51063.this.seekBar) {
                    // A missing position extra reads as 0.
                    int position =
                            intent.getIntExtra(
                                    "com.mivorio.dev471643.app445411.extra.SEEK_POSITION", 0);
                    Audio51063.this.seekBar.setProgress(position);
                    Audio51063.this.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev471643.app445411.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                        "com.mivorio.dev471643.app445411.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while the service is stopped the title is blanked,
                // matching the Stopped branch, unless it already reads no_track.
                if (null == text || 0 == text.length()) {
                    text = Audio51063.this.getString(R.string.no_track);
                } else if (null != Audio51063.this.audioService &&
                        AudioService.PlayerState.Stopped ==
                                Audio51063.this.audioService.getPlayerState() &&
                        null != Audio51063.this.statusText &&
                        !Audio51063.this.statusText.equals(Audio51063.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio51063.this.setTrackTitle(text);
            } else if ("com.mivorio.dev471643.app445411.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev471643.app445411.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title and becomes statusText, so it is
                // also saved with the instance state.
                String errorMessage =
                        intent.getStringExtra(
                                "com.mivorio.dev471643.app445411.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    Audio51063.this.setTrackTitle(errorMessage);
                }
            }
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

    // Brings the cache states of the playlist entries up to date.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Reconciles the cache service's records for each playlist entry with the files on disk
         * and the player state, returning true when anything changed so onPostExecute can redraw
         * the list. The activity field must be set before execute, since doInBackground
         * dereferences it at once.
         */
        Audio51063 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Boolean result = new Boolean(false);
            AudioCacheService cacheService;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean cacheQueued = CacheSettings.isAutoDownloadEnabled();

                // With the playback service present, queue and play states are handled too;
                // without it, only the downloaded flags are checked against the files.
                if (null != this.activity.audioService) {
                    cacheService = this.activity.audioCacheService;
                    boolean currentTrackExists = this.activity.playlist.isSameAs(
                            this.activity.audioService.getPlaylist());
                    // Only when the service plays this playlist is its current item compared;
                    // otherwise AudioItem.empty() is compared against.
                    AudioItem currentTrackItem = currentTrackExists ?
                            this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = this.activity.playlist.size();
                    // The loop checks isCancelled on each step, so the cancel in onStop ends the
                    // pass early.
                    for (int i = 0; i < len && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (null != item) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentTrackItem);
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A record marked downloaded whose file is gone, or any downloaded
                                // record while the cache is disabled, is marked not downloaded.
                                // Example: with caching turned off, every downloaded entry loses
                                // its flag.
                                if (cacheItem.downloaded) {
                                    boolean fileExists =
                                            cacheEnabled && null != cacheService &&
                                                    null != cacheItem.filePath &&
                                                    0 < cacheItem.filePath.length() &&
                                                    new File(cacheService.getFilePath(
                                                            cacheItem.filePath)).exists();
                                    if (!fileExists) {
                                        cacheService.setDownloaded(uri, false);
                                        result = new Boolean(true);
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists =
                                            cacheEnabled && null != cacheService &&
                                                    null != cacheItem.filePath &&
                                                    0 < cacheItem.filePath.length() &&
                                                    new File(cacheService.getFilePath(
                                                            cacheItem.filePath)).exists();
                                    if (fileExists) {
                                        cacheService.setDownloaded(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = new Boolean(true);
                                }

                                CacheItem.CacheState checkState = cacheItem.state;
                                // Queued entries resume downloading when auto-download is on,
                                // skipping live streams and items that are not cacheable; a
                                // PLAYING or STREAMING mark on any entry that is not the service's
                                // current track of this playlist becomes STOPPED.
                                if (cacheQueued && CacheItem.CacheState.QUEUED == checkState) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                } else if (CacheItem.CacheState.PLAYING == checkState ||
                                        CacheItem.CacheState.STREAMING == checkState) {
                                    if (!currentTrackExists || !isCurrent) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = new Boolean(true);
                                    }
                                }
                            }
                            // If the current track is this entry,
                            // make sure its status matches the player.
                            if (currentTrackExists && isCurrent) {
                                // The current entry mirrors the player: playing marks STREAMING or
                                // PLAYING, paused marks PAUSED, and any other player state leaves
                                // it unchanged.
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = new Boolean(true);
                                } else if (this.activity.audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = new Boolean(true);
                                }
                            }
                        }
                    }
                } else {
                    cacheService = this.activity.audioCacheService;
                    int len = this.activity.playlist.size();
                    for (int i = 0; i < len && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (null != item) {
                            String uri = item.uri;
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists =
                                            cacheEnabled && null != cacheService &&
                                                    null != cacheItem.filePath &&
                                                    0 < cacheItem.filePath.length() &&
                                                    new File(cacheService.getFilePath(
                                                            cacheItem.filePath)).exists();
                                    if (!fileExists) {
                                        cacheService.setDownloaded(uri, false);
                                        result = new Boolean(true);
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists =
                                            cacheEnabled && null != cacheService &&
                                                    null != cacheItem.filePath &&
                                                    0 < cacheItem.filePath.length() &&
                                                    new File(cacheService.getFilePath(
                                                            cacheItem.filePath)).exists();
                                    if (fileExists) {
                                        cacheService.setDownloaded(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = new Boolean(true);
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                cacheService = this.activity.audioCacheService;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only for a pass that was not cancelled and changed something.
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed) {
                if (null != this.activity.recyclerView) {
                    RecyclerView.Adapter adapter =
                            this.activity.recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's answers: a loaded or expanded playlist replaces the
            // activity's, a failed load starts an expansion, and an expansion error stops the
            // spinner.
            String action = intent.getAction();
            Playlist pl = null;

            if ("com.mivorio.dev471643.app445411.Audio51063.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // old activity playlist; a service with no playlist counts as playing ours.
                boolean playingCurrentPlaylist =
                        Audio51063.this.audioService != null &&
                                (Audio51063.this.audioService.getPlaylist() == null ||
                                        Audio51063.this.audioService.getPlaylist()
                                                .isSameAs(Audio51063.this.playlist));

                // Modes are read from preferences before adoption and written over the loaded
                // playlist's own, so the user's last choice wins.
                Playlist.RepeatMode repeatMode = Audio51063.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio51063.this.getShuffleMode();

                pl = Audio51063_PlaylistManager.getCurrentPlaylist();
                if (null != pl) {
                    Audio51063.this.playlist = pl;

                    Audio51063.this.playlist.repeatMode = repeatMode;
                    Audio51063.this.playlist.shuffleMode = shuffleMode;

                    // The service is synced first; refreshList then runs its autoplay check
                    // against the service's playlist.
                    Audio51063.this.syncServicePlaylist(Audio51063.this.playlist);
                    Audio51063.this.refreshList();
                    Audio51063.this.updateShuffleIndicator(
                            Audio51063.this.getShuffleMode());
                    Audio51063.this.updateRepeatIndicator(
                            Audio51063.this.getRepeatMode());

                    // The loaded playlist is saved straight back through the manager.
                    Audio51063.this.savePlaylist();

                    if (playingCurrentPlaylist) {
                        Audio51063.this.audioService.setPlaylist(Audio51063.this.playlist);
                        Audio51063.this.audioService.startIndex = 0;
                    }
                    Audio51063.this.refreshPlaybackUi();
                    if (null != Audio51063.this.audioService &&
                            Audio51063.this.isPlayingCurrentPlaylist()) {
                        AudioService.PlayerState state = Audio51063.this.audioService.getPlayerState();
                        // A paused service restarts the blinking time, as onServiceConnected does.
                        if (AudioService.PlayerState.Paused == state) {
                            if (null != Audio51063.this.blinker) {
                                Audio51063.this.blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev471643.app445411.Audio51063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved playlist is rebuilt through expansion.
                Audio51063.this.expandPlaylist();
            } else if ("com.mivorio.dev471643.app445411.Audio51063.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingCurrentPlaylist =
                        Audio51063.this.audioService != null &&
                                (Audio51063.this.audioService.getPlaylist() == null ||
                                        Audio51063.this.audioService.getPlaylist()
                                                .isSameAs(Audio51063.this.playlist));

                Playlist.RepeatMode repeatMode = Audio51063.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio51063.this.getShuffleMode();
                pl = Audio51063_PlaylistManager.getCurrentPlaylist();
                if (null != pl) {
                    Audio51063.this.playlist = pl;

                    Audio51063.this.playlist.repeatMode = repeatMode;
                    Audio51063.this.playlist.shuffleMode = shuffleMode;

                    Audio51063.this.syncServicePlaylist(Audio51063.this.playlist);
                    Audio51063.this.refreshList();
                    Audio51063.this.updateShuffleIndicator(
                            Audio51063.this.getShuffleMode());
                    Audio51063.this.updateRepeatIndicator(
                            Audio51063.this.getRepeatMode());

                    if (playingCurrentPlaylist) {
                        Audio51063.this.audioService.setPlaylist(Audio51063.this.playlist);
                        Audio51063.this.audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                Audio51063.this.stopRefreshAnimation();
            } else if ("com.mivorio.dev471643.app445411.Audio51063.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev471643.app445411.Audio51063.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.STATUS");
                if (null != statusText) {
                    // The status is an enum name, and an unknown name makes valueOf throw; only
                    // ERROR_EXPANDING changes the screen, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio51063.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
