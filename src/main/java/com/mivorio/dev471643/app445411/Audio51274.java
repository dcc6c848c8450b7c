/*
 * Runs a playlist screen for audio tracks: it lists the tracks, drives a bound AudioService
 * through intents and direct calls, and redraws its controls from local broadcasts that the
 * service sends. The playlist is either built at once from resource arrays or loaded or expanded
 * by Audio51274_PlaylistManager. That manager hands its result back through a static
 * loaded-playlist slot plus a broadcast, which PlaylistManagerReceiver picks up. onStart binds the
 * player and registers the receivers, and onStop saves, unbinds and unregisters them. Shuffle and
 * repeat modes live in one SharedPreferences file, so the menu, the indicators and new playlists
 * all read the same saved values. Row context menus route through a permission flow to
 * SetRingtoneService, or share a track, open track-info dialogs, or control the cache.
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
 * The activity is its own click listener for the control buttons, its own row-tap listener and its
 * own row context-menu builder, so the adapter and the buttons all call back into the methods
 * below.
 */
public class Audio51274 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * A single helper is shared by every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached under the "material" key.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    private int toolbarColor;
    /**
     * Starts at -1, and onCreate fills it from AppLabels.getNameResId only while it is still -1.
     * Both share paths pass it to AppLabels.getLabel to build the fallback text when no track text
     * exists.
     */
    int themeAccentColor = -1;

    /**
     * The pending permission request (REQUEST_RINGTONE_PERM, REQUEST_NOTIFICATION_PERM or
     * REQUEST_ALARM_PERM) and its row index, kept across the system permission screens; -1 in
     * either field means nothing is pending. Every cancel, deny or completion path resets both to
     * -1.
     */
    private int pendingPermRequest = -1;
    private int pendingPermTrack = -1;
    private boolean configChanging;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Receives player broadcasts from the audio service. Every action is ignored unless the
     * service is playing this screen's playlist, so a track playing from another playlist never
     * changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev471643.app445411.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra(EXTRA_STATE);
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    // valueOf needs the exact enum constant name, so a missing or unknown STATE
                    // extra throws here instead of falling to the default branch.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    switch (state) {
                        // A new track is loading: show its title from the service, show the pause
                        // button and rewind the seek bar and time text to the start before any
                        // position arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // refreshPlayerUi reads the duration and position again and restarts
                            // the one-second progress updater, which stops itself when playback is
                            // not running.
                            refreshPlayerUi();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            // While paused the current time blinks; every other state calls
                            // stopTimeBlink so the time is left visible.
                            startTimeBlink();
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopTimeBlink();
                            // The title is cleared only when it holds real text; the no_track
                            // placeholder is kept so the stopped screen still says there is no
                            // track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // After every state change the list rebinds its rows, so the rows reflect the
                    // new player state.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev471643.app445411.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position uses the same scale as the seek bar maximum, which
                        // refreshPlayerUi sets from audioService.getDuration, and TimeFormatter
                        // turns it into the shown time.
                        final int position = intent.getIntExtra("com.mivorio.dev471643.app445411.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev471643.app445411.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev471643.app445411.extra.NOW_PLAYING_TEXT");
                    // Empty or null text becomes the no_track placeholder. Non-empty text is
                    // blanked while the service is stopped and a real title is showing, so a
                    // stopped player does not show stale now-playing text.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlayerState state = audioService.getPlayerState();
                            if (state == AudioService.PlayerState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }

                    setTrackTitle(text);
                } else if ("com.mivorio.dev471643.app445411.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev471643.app445411.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev471643.app445411.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev471643.app445411.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev471643.app445411.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the results of load, expand and save jobs started on Audio51274_PlaylistManager. A
     * load result that arrives empty triggers an expand, and every expand outcome hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev471643.app445411.Audio51274.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Captured before the field playlist is replaced below. It is true when the
                // service has no playlist yet or already plays the old one, and only then is the
                // new playlist forced onto the service.
                final boolean playingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // The modes are read from preferences before the swap, so the loaded playlist
                // takes the user's saved shuffle and repeat modes, whatever modes it was stored
                // with.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loaded = Audio51274_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist moves the service's current track into the new instance;
                    // the extra setPlaylist below covers a service that had no playlist at all.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // Writes the freshly loaded playlist back through the manager, which also
                    // resets the shared loaded-playlist slot to this instance.
                    savePlaylist();
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    // A service paused on this playlist needs the blinking time restarted, since
                    // the new playlist and redraw reset the controls.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev471643.app445411.Audio51274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from the resource arrays;
                // the manager answers with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev471643.app445411.Audio51274.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded playlist, except that nothing is saved here,
                // because expandPlaylist asks the manager to save after expanding.
                final boolean playingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loaded = Audio51274_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the refresh action always stops
                // spinning when an expand ends.
                hideRefreshProgress();
            } else if ("com.mivorio.dev471643.app445411.Audio51274.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev471643.app445411.Audio51274.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusValue = intent.getStringExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws if the STATUS extra is not an exact PlaylistStatus name.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only a failed expand stops the refresh progress, because only
                            // expandPlaylist starts it.
                            hideRefreshProgress();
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

    /**
     * primaryColor tints the play, pause, previous and next buttons, the title, both times and an
     * active mode indicator; secondaryColor tints an inactive mode indicator. applyThemeColors
     * recomputes both.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    /**
     * Called with -1 from onCreate, where the primary color becomes the contrast color of the
     * toolbar style when the theme defines a toolbar theme, and otherwise keeps its previous
     * value. onToolbarSwatchReady passes a real foreground color, which is used as is. The
     * secondary color starts equal to the primary one and is then derived from the toolbar style
     * and that primary color. Each control found in the layout is tinted with SRC_IN, so only the
     * icon's shape keeps the color; controls missing from the layout are skipped.
     */
    private void applyThemeColors(final int toolbarColor) {
        int color;

        if (toolbarColor == -1) {
            final int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.getToolbarStyle(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = toolbarColor;
        }

        secondaryColor = primaryColor;
        final int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            final int toolbarStyle = ThemeUtils.getToolbarStyle(this, toolbarTheme);
            final int base = primaryColor;
            secondaryColor = ThemeUtils.getSecondaryColor(toolbarStyle, base);
        }

        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * serviceBound turns true only once onServiceConnected runs. bindRequested turns true as soon
     * as bindService is called, so onStart and playTrack do not bind twice, and onStop unbinds
     * even when the connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. Each cache action checks it and, when it is null, sends
     * an equivalent intent to AudioCacheService instead, or for cancel does nothing.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop; its onPostExecute skips the redraw once cancelled.
     */
    private CacheSyncTask cacheTask;

    /**
     * Maps the sound type codes used in this class to the name shown in toasts: 1 is the ringtone,
     * 2 the notification sound, 4 the alarm sound. Any other code throws IllegalArgumentException,
     * and the callers only pass these three.
     */
    private String getRingtoneTypeName(final int type) {
        final int strId;
        switch (type) {
            case 1:
                strId = R.string.ringtone;
                break;
            case 2:
                strId = R.string.notification_sound;
                break;
            case 4:
                strId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(strId);
    }

    /**
     * Checks run in this order, each failing with a toast: external storage mounted, a playlist
     * present, a valid index with an item, the item not a live stream, and for type 1 a phone
     * radio present. Only when all pass does SetRingtoneService get the item, the playlist folder
     * and the type; its answer comes back as a broadcast.
     */
    private void setAsSoundType(final int position, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtone = new Intent(this, SetRingtoneService.class);
                        setRingtone.putExtra("com.mivorio.dev471643.app445411.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtone.putExtra("com.mivorio.dev471643.app445411.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtone.putExtra("com.mivorio.dev471643.app445411.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtone);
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
     * The list the adapter shows and the service is handed. onServiceConnected may replace it with
     * the service's own instance when both describe the same playlist, so that both sides share
     * one current index.
     */
    private Playlist playlist;
    private LoadCallbacks pendingTask;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One toast is reused, so a new showToast message replaces the one still on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private boolean titleBlinkOn = false;
    // Blinks the current time while playback is paused
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                // Each run shows the time if the flag is set and hides it otherwise, then flips
                // the flag, so successive runs alternate between visible and invisible.
                currentTimeText.setVisibility((titleBlinkOn ? View.VISIBLE : View.INVISIBLE));
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * The view is looked up lazily and cached, so the call also works before the controls exist
     * and does nothing while the view is missing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the index current in the playlist, then takes the item from the adapter; without an
     * adapter, an item or a bound service nothing is played. The service receives this playlist
     * with auto-start off, then a play intent carrying the index, so it always plays from the
     * activity's copy. If the service is not bound yet, a bind is requested and onServiceConnected
     * redraws; otherwise the controls are redrawn at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent playable = new Intent(audioService.getPlayAction(), null, Audio51274.this, audioService.getClass());
            playable.putExtra(EXTRA_TRACK_POS, index);
            startService(playable);
            // Dropping the cached title view makes the next refreshPlayerUi read the title from
            // the service again, since that method reloads the title whenever this field is null.
            trackTitleText = null;
            if (!serviceBound) {
                // Set before bindService so that onStart, running later, does not issue a second
                // bind.
                bindRequested = true;
                bindService(playable, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * "Audio" lower-cased gives "audio", so the result is "audio_event".
     */
    private static String getEventName() {
        final String specialPrefix = "Audio".toLowerCase();
        return specialPrefix + "_event";
    }

    /**
     * Track-info dialog state. These fields are written to the saved state bundle and read back in
     * onCreate, so an open or loading dialog survives recreation of the activity.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Non-null from the context-menu choice until
     * showTrackInfo, a cancel or a failed asset open clears it.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * The uri of the last live stream whose lookup returned no info, or null after a lookup
     * succeeds. A matching uri is not fetched again, and an empty dialog is shown at once.
     * volatile makes a write made on one thread visible to reads on the others.
     */
    volatile String lastBadHtml;
    /**
     * Decides between loading or expanding through the manager and building the list from
     * resources; onStop saves and onRestart reloads only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * Consumed in onServiceConnected and refreshPlaylistAdapter, which start track 0 and then
     * clear it.
     */
    private boolean pendingRefresh;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Builds the share line. For example, title "Song", artist "A", no album and year "1999" give
     * "Song (A, 1999)". A remote item then adds a space and its uri. An item without a title uses
     * its uri alone. A non-empty result is passed through the listening_to string; else "" is.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                text = title;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isShareable()) {
                    text = (text.length() > 0 ? text + " " : text);
                    text += item.uri;
                }
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // progressRunning is set when updateRefreshItem ran before this menu existed, so the
            // deferred progress is started now that the item is there.
            if (progressRunning) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;

        final int trackPosition = item.getItemId();
        if (trackPosition == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 set the ringtone, notification or alarm sound. With WRITE_SETTINGS
            // already granted they go straight to the storage-permission step; otherwise the
            // write-settings dialog comes first, and onActivityResult resumes the same request
            // afterwards.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        showConfirmDialogForSound(REQUEST_RINGTONE_PERM, trackPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_PERM, trackPosition);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        showConfirmDialogForSound(REQUEST_NOTIFICATION_PERM, trackPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERM, trackPosition);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        showConfirmDialogForSound(REQUEST_ALARM_PERM, trackPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_PERM, trackPosition);
                    }
                }
                break;
            // Shares the row's now-playing text as plain text. When buildNowPlayingText returns ""
            // the text falls back to listening_to with the app label.
            case 4:
                if (shareMenuEnabled) {
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            String shareThis = buildNowPlayingText(audioItem);
                            if (shareThis.length() == 0) {
                                shareThis = getString(R.string.listening_to, AppLabels.getLabel(this, themeAccentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareThis);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Remembers the item and shows the progress dialog; onPrepareDialog for that dialog is
            // what starts the lookup.
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackPosition);
                    if (trackItem != null) {
                        trackItem.source.isLiveStream();
                        gettingTrackInfoItem = trackItem;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Cache-then-play for a cacheable, non-live item. A PLAY intent for AudioService is
            // wrapped in a PendingIntent and given to the cache download as its autoplay intent.
            // The intent carries the row index, the playlist id, the manager's action prefix, the
            // title if there is one, and a second PendingIntent that loads
            // "Audio51274_playlist.json" through the manager.
            case 11:
                if (playlist != null) {
                    final AudioItem playItem = playlist.getItem(trackPosition);
                    if (playItem != null && playItem.isCacheable() && !playItem.source.isLiveStream()) {
                        final int cacheRequestId = IdGenerator.next();
                        final Playlist preparedPlaylist = playlist;
                        String playTitle = playItem.title;
                        final Intent playIntent = new Intent("com.mivorio.dev471643.app445411.audio.action.PLAY", null, Audio51274.this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_POS, trackPosition);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (preparedPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev471643.app445411.extra.PLAYLIST_ID", preparedPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev471643.app445411.extra.PLAYLIST_MANAGER_PREFIX", Audio51274_PlaylistManager.getActionPrefix());
                        if (playTitle != null && !playTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev471643.app445411.extra.TITLE", playTitle);
                        }

                        final Intent playlistLoadIntent = Audio51274_PlaylistManager.createLoadIntent(Audio51274.this, "Audio51274_playlist.json");
                        // Each PendingIntent gets its own request code from IdGenerator.next, so
                        // the load intent and the play intent are not matched to one another or to
                        // earlier ones and are not reused by the system.
                        playIntent.putExtra("com.mivorio.dev471643.app445411.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                        final PendingIntent playPendingIntent = PendingIntent.getService(this, cacheRequestId, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(playItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent cacheItem = new Intent("com.mivorio.dev471643.app445411.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheItem.putExtra("com.mivorio.dev471643.app445411.extra.FROM_URI", playItem.uri);
                                cacheItem.putExtra("com.mivorio.dev471643.app445411.extra.AUTOPLAY", true);
                                cacheItem.putExtra("com.mivorio.dev471643.app445411.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheItem);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only. The bound service is called directly; otherwise a DOWNLOAD intent
            // with AUTOPLAY false asks the cache service to fetch the file without playing it.
            case 12:
                if (playlist != null) {
                    final AudioItem cacheItem = playlist.getItem(trackPosition);
                    if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(cacheItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev471643.app445411.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev471643.app445411.extra.FROM_URI", cacheItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev471643.app445411.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling works only through a bound cache service; without one the choice does
            // nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    final AudioItem cancelItem = playlist.getItem(trackPosition);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackPosition);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the service's current track in this same
            // playlist; for any other row they do nothing.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition));
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent pauseable = new Intent(audioService.getPauseAction(), null, Audio51274.this, audioService.getClass());
                        startService(pauseable);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition));
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent stoppable = new Intent(audioService.getStopAction(), null, Audio51274.this, audioService.getClass());
                        startService(stoppable);
                    }
                }
                break;
            // Rewinds a track. The service seeks to 0 when the row is its current track, and the
            // cache service resets that url's stored progress to 0 when bound. The list is redrawn
            // only if either change happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition));
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        changed = true;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUrl(trackPosition), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy of the row's file, directly or through a DELETE intent when
            // the cache service is not bound.
            case 19:
                if (playlist != null) {
                    final AudioItem deleteItem = playlist.getItem(trackPosition);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.removeCachedFile(deleteItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev471643.app445411.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev471643.app445411.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;
    /**
     * Inflated once by onCreateDialog. onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_ID_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog discards the managed dialog so the next showDialog builds a
                        // fresh one. Without a running task, a cancel only dismisses it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * False for a null uri or for the uri whose last lookup came back empty. For example, after
     * lookup of "x" fails, lastBadHtml is "x"; a second request for "x" returns false, and the
     * dialog opens empty without fetching again.
     */
    private boolean isDifferentFromLastHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                // Filled only while showingTrackInfo is set, which showTrackInfo sets just before
                // showDialog and a restore brings back from the saved state.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out.
                                // trackInfoScrollY is 0 for a fresh dialog and the saved offset
                                // after recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Three lookup paths. A live stream goes to TrackInfoLoader, unless its uri is the
            // last bad one. A bundled asset goes to LocalMetadataTask with an opened file
            // descriptor. Anything else goes to MetadataFetchTask with the uri. Each task is kept
            // in trackInfoTask so a cancel or onDestroy can stop it.
            case DIALOG_ID_GETTING_TRACK_INFO:
                final AudioItem audioItem = gettingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        if (isDifferentFromLastHtml(audioItem.uri)) {
                            gettingTrackInfoItem = audioItem;
                            TrackInfoLoader.Listener callbacks = new TrackInfoLoader.Listener() {
                                @Override
                                public void onTrackInfoLoaded(TrackInfo2 trackInfo2) {
                                    // Compared by reference with TrackInfo2.empty(): a real result
                                    // clears lastBadHtml, and a null or empty one marks this uri
                                    // as bad. Either way the dialog is then shown.
                                    if (trackInfo2 != null && trackInfo2 != TrackInfo2.empty()) {
                                        lastBadHtml = null;
                                    } else {
                                        lastBadHtml = audioItem.uri;
                                    }
                                    showTrackInfo(audioItem, trackInfo2);
                                }
                            };
                            TrackInfoLoader loader = new TrackInfoLoader(callbacks);
                            trackInfoTask = loader;
                            loader.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    } else {
                        gettingTrackInfoItem = audioItem;
                        TrackInfoListener callbacks = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                new Audio51274$17(Audio51274.this, audioItem).onTrackInfo(info);
                            }
                        };
                        if (audioItem.isAsset()) {
                            LocalMetadataTask localTask = new LocalMetadataTask(callbacks);
                            trackInfoTask = localTask;
                            try {
                                final String fileName = audioItem.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                // The asset path joins the playlist folder and the uri: folder
                                // "sounds" and uri "a.mp3" give "sounds/a.mp3", while a null or
                                // empty folder uses the uri alone.
                                final String fileUri = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                localTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileUri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                            showTrackInfo(audioItem, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataFetchTask fetchTask = new MetadataFetchTask(callbacks);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no item to look up, for example after a restore with nothing pending,
                    // the progress dialog is removed. The removal is posted so it runs after this
                    // preparation returns.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Can be called from a lookup callback, so only the plain fields are cleared here and the
     * dialog swap is posted to the UI handler. showingTrackInfo is set before showDialog because
     * onPrepareDialog fills the view only when it is set, and the scroll offset is reset so new
     * info opens at the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real info, the title gets two line separators and the stream title appended: item
     * "Radio" with stream title "Song" gives "Radio", a blank line, then "Song". The shoutcast
     * section lists online or offline by status (non-zero is online), then current and unique
     * listeners, peak, maximum and bitrate. Without info only the item title and description are
     * set. Artist, album and year are always set to "", so their sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcast;
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            final String eol = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getStreamTitle().length() > 0 ? item.title + eol + eol + trackInfo.getStreamTitle() : item.title;
            shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
            shoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + eol;
            shoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + eol;
            shoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + eol;
            shoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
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
        }
    }

    int initialRotation = -1;

    /**
     * Sets the mode on both playlists. The activity's playlist is reshuffled at once. The
     * service's playlist is reshuffled only when hasSameOrder reports a different order from the
     * activity's, so a playlist both sides share is not shuffled twice. The mode is then written
     * to preferences synchronously with commit, and a toast appears only for a non-empty message;
     * the menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        final SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode, the activity's playlist through its field,
     * and preferences through commit, so later getRepeatMode calls and new playlists see it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private SharedPreferences getAudioPrefs() {
        // This one file holds both the shuffle and the repeat setting.
        return getSharedPreferences("com.mivorio.dev471643.app445411.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Preferences default to the SEQUENTIAL name, so whenever the preferences object exists the
     * stored or default name decides the mode, and an unknown name makes valueOf throw. The
     * playlist, the service and SEQUENTIAL are used in turn only when no mode was read. Example:
     * nothing stored gives "SEQUENTIAL" and so SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        final SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            final String modeName = prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getShuffleMode, with OFF as both the stored default and the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        final SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            final String modeName = prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopable = new Intent(audioService.getStopAction(), null, Audio51274.this, audioService.getClass());
                    startService(stopable);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                String shareText = "";
                // A service with a track wins: listening_to wraps its title (unless it is the
                // no_track placeholder), and a shareable current item appends " " and its uri
                // after that formatted text. Otherwise the playlist's current item goes through
                // buildNowPlayingText, which places the uri inside the formatted text.
                if (audioService != null && audioService.hasTrack()) {
                    final String playerText = audioService.getTrackTitle();
                    if (playerText != null && playerText.length() > 0 && !playerText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, playerText);
                    }
                    final AudioItem soundItem = audioService.getCurrentItem();

                    if (soundItem != null && soundItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += soundItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppLabels.getLabel(this, themeAccentColor));
                }

                final Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                handled = true;
                startActivity(sendIntent);
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistAdapter can
                // return to the same row once the expanded playlist arrives.
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Polls the service once a second while it plays. A position of -1 is sent to the seek bar
     * unchanged and shows "0:00". The runnable re-posts itself only while the service reports
     * playing, so pausing or stopping ends the loop, and refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so every runnable posted to it
     * runs on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * The pause button shows only when asked for and the service is playing this playlist; exactly
     * one of play and pause is visible. Both views are found lazily and cached.
     */
    private void updatePlayPauseButtons(boolean canShowPause) {
        canShowPause = (canShowPause && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (canShowPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (canShowPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Gets the service instance from the ServiceBinder, then matches playlists. A service with no
     * or an empty playlist gets this one, with auto-start off. A service already holding the same
     * playlist becomes the owner: the activity and the adapter switch to the service's instance so
     * both share one current track. Finally a track from the launch intent, or track 0 for a
     * pending refresh, is started; autoPlayTrack wins and clears both.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service first switches to "audio_cache.dat" and then merges
     * "Audio51274_cache.dat"; the order of those two calls is kept. A disconnect also clears
     * pendingTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeFile("Audio51274_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Creates the adapter the first time and later only swaps its playlist, then scrolls to the
     * row savePlaylistState stored under "listIndex". A pending track plays only when the service
     * is playing or preparing, or is paused on another playlist; when it is idle or paused on this
     * playlist the request is dropped. Both pending fields are cleared either way.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio51274));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences playlistPrefs = getPreferences(MODE_PRIVATE);
        if (playlistPrefs != null) {
            int startIndex = playlistPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(startIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isPlayingOrPreparing() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingRefresh = false;
            } else if (pendingRefresh) {
                final boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isPlayingOrPreparing() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERM) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingPermTrack != -1) {
                    showConfirmDialogForSound(pendingPermRequest, pendingPermTrack);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Used three ways: as the pending request value, as the requestPermissions code for storage,
     * and as the choice of sound type (1 ringtone, 2 notification, 4 alarm) when the request
     * completes.
     */
    private static final int REQUEST_RINGTONE_PERM = 1;
    private static final int REQUEST_NOTIFICATION_PERM = 2;
    private static final int REQUEST_ALARM_PERM = 3;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundType(pendingPermTrack, 1);
                }
                break;
            case REQUEST_NOTIFICATION_PERM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundType(pendingPermTrack, 2);
                }
                break;
            case REQUEST_ALARM_PERM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundType(pendingPermTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermRequest = -1;
        pendingPermTrack = -1;
    }

    /**
     * Kept apart from the codes 1 to 3 so onActivityResult can tell the write-settings screen from
     * other results.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERM = 50;

    /**
     * Records the request first, so a dialog or permission callback can finish it later. Without
     * storage permission it either shows the rationale dialog and then asks, or asks at once;
     * onRequestPermissionsResult resumes. With permission already granted the sound is set
     * immediately and the pending pair is cleared.
     */
    private void showConfirmDialogForSound(final int requestType, final int trackIndex) {
        pendingPermRequest = requestType;
        pendingPermTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(Audio51274.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio51274.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio51274.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingPermTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio51274.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            switch (requestType) {
                case REQUEST_RINGTONE_PERM:
                    setAsSoundType(trackIndex, 1);
                    break;
                case REQUEST_NOTIFICATION_PERM:
                    setAsSoundType(trackIndex, 2);
                    break;
                case REQUEST_ALARM_PERM:
                    setAsSoundType(trackIndex, 4);
                    break;
                default:
                    break;
            }
            pendingPermRequest = -1;
            pendingPermTrack = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; a back-press
     * or outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Before Android M, WRITE_SETTINGS is granted at install, so only M and later ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Audio51274.this);
        }

        return true;
    }

    private void startTimeBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * The time is left visible after stopping, because a stop can land on the invisible half of a
     * blink.
     */
    private void stopTimeBlink() {
        if (titleBlinker != null && currentTimeText != null) {
            titleBlinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up on every call, since onStop clears it. When the service plays this
     * playlist and has a track, the bar gets the duration as its maximum and the current position,
     * the times are filled (-1 shows "0:00"), and the progress updater is restarted while playing.
     * Otherwise everything resets to the no_track placeholder and the list is redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is reloaded from the service when no title view is cached, no
                    // title has been set yet, or the placeholder is showing; otherwise a title set
                    // by a broadcast, such as an error message, is kept.
                    if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    String currentTime;
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    String totalTime = "0:00";
                    final int totalTimeMillisecs = audioService.getDuration();
                    if (totalTimeMillisecs != -1) {
                        totalTime = TimeFormatter.format(totalTimeMillisecs);
                    }
                    setTotalTimeText(totalTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it still plays this playlist; the time
                // text follows the thumb either way. Changes made in code are ignored because
                // fromUser is false.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // audioService is non-null here because this branch requires it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the user first; OK opens the system write-settings screen for this package with
     * REQUEST_WRITE_SETTINGS_PERM, and onActivityResult picks up the stored request. Cancel or
     * back forgets the request.
     */
    private void requestWriteSettingsPermission(final int reqType, final int trackPos) {
        pendingPermRequest = reqType;
        pendingPermTrack = trackPos;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettings.setData(Uri.parse("package:com.mivorio.dev471643.app445411"));
                        startActivityForResult(writeSettings, REQUEST_WRITE_SETTINGS_PERM);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermRequest = -1;
                        pendingPermTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermRequest = -1;
                pendingPermTrack = -1;
            }
        });
    }

    /**
     * Without a TelephonyManager the device is treated as having telephony; otherwise only
     * PHONE_TYPE_NONE counts as no phone radio.
     */
    private boolean hasTelephony() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ? true : manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Saves the first fully visible row (0 when none is), along with the playlist's player state
     * and current index, in this activity's private preferences. refreshPlaylistAdapter later
     * scrolls back to "listIndex".
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    /**
     * True only when both the service and a playlist exist and isSameAs reports the service's
     * playlist as this one; most control and broadcast paths depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Shuffle on tints the icon with the primary color; sequential and any other mode restore the
     * default shuffle icon with the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS end with the primary tint,
     * while OFF and any other mode use the plain repeat icon with the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(color);
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both indicators read the modes from preferences, not from the playlist, so they match what
     * the menu shows.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio51274_activity_title);
    }

    /**
     * Mirrors the last text given to setTrackTitle. It is compared with the no_track placeholder
     * in several places and is saved across recreation.
     */
    private String statusText;

    private static final String EXTRA_STATE = "com.mivorio.dev471643.app445411.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev471643.app445411.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_POS = "com.mivorio.dev471643.app445411.extra.TRACK_INDEX";

    /**
     * statusText is updated even while the view is missing, so comparisons and the saved state
     * still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    /**
     * Places an empty playlist shell, carrying the name, the saved modes and the class name as id,
     * in the manager's loaded-playlist slot before sending EXPAND. The manager expands it from the
     * four resource arrays, saves it to "Audio51274_playlist.json" and broadcasts
     * PLAYLIST_EXPANDED. The refresh progress starts now or as soon as the menu exists.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.mivorio.dev471643.app445411.Audio51274.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio51274_PlaylistManager.class);

        final int filesResId = R.array.Audio51274_track_files;
        final int titlesResId = R.array.Audio51274_track_titles;
        final int descriptionsResId = R.array.Audio51274_track_descriptions;
        final int typesResId = R.array.Audio51274_track_types;
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio51274/playlist_410369_341420_51274";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();

        Audio51274_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILES_RES_ID", filesResId);
        expandIntent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        expandIntent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        expandIntent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);
        expandIntent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME", "Audio51274_playlist.json");
        expandIntent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        updateRefreshItem();
    }

    private MenuItem refreshMenuItem;
    private boolean progressRunning;
    private boolean needRefreshAction;

    // Shows the refresh progress now, or once the menu item exists
    private void updateRefreshItem() {
        // Expanding the refresh item shows its progress view. Without the item yet,
        // progressRunning defers this until onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        progressRunning = false;
    }

    /**
     * Index of a track to start once the service connects, taken from the launch intent's
     * "AutoPlayTrack" extra; -1 means none.
     */
    private int autoPlayTrack = -1;
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio51274_activity_title);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id instead of taking a new one.
            stub.setInflatedId(View.NO_ID);
            final View contentView = stub.inflate();
            if (contentView == null) {
                stub.setVisibility(View.GONE);
            }
        }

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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeAccentColor == -1) {
            themeAccentColor = AppLabels.getNameResId(this);
        }

        boolean restoringTrackInfo = false;
        // Restores the track-info dialog state, the last title and the refresh-action flags. A
        // pending lookup item also counts as restoring track info.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent trigger = getIntent();
        if (trigger != null) {
            autoPlayTrack = trigger.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            trigger.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        pendingRefresh = false;
        // When the manager is idle, an expandable playlist is loaded from the cached file, and any
        // other playlist is built at once from the resource arrays and shown. The loaded result
        // arrives later through PlaylistManagerReceiver, which onStart registers.
        if (!Audio51274_PlaylistManager.isLoadingOrExpanding(this)) {
            final int trackTypesResId = R.array.Audio51274_track_types;
            final int trackFilesResId = R.array.Audio51274_track_files;
            playlistExpandable = Playlist.isExpandable(this, trackTypesResId, trackFilesResId);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A cached playlist is reused for one day unless track info is being restored
                final long maxAgeMillisecs = ((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
                startPlaylistLoad(maxAgeMillisecs);
            } else {
                final int filesResId = R.array.Audio51274_track_files;
                final int titlesResId = R.array.Audio51274_track_titles;
                final int descriptionsResId = R.array.Audio51274_track_descriptions;
                final int typesResId = R.array.Audio51274_track_types;
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio51274/playlist_410369_341420_51274";
                final Playlist.PlaylistExpander builder = expander.withResources(this, filesResId, titlesResId, descriptionsResId, typesResId);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already busy from an earlier instance, so no new job starts. The
            // refresh flags are worked out only on a first creation, since a recreation restored
            // them, and a running expand shows its progress again.
            if (savedInstanceState == null) {
                final int trackTypesResId = R.array.Audio51274_track_types;
                final int trackFilesResId = R.array.Audio51274_track_files;
                playlistExpandable = Playlist.isExpandable(this, trackTypesResId, trackFilesResId);
                needRefreshAction = playlistExpandable;
            }
            if (Audio51274_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is kept in initialRotation.
        final Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the manager to load "Audio51274_playlist.json" no older than the given age; the answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(final long maxAgeMillisecs) {
        final Intent loadIntent = new Intent("com.mivorio.dev471643.app445411.Audio51274.PlaylistManager.action.LOAD", null, this, Audio51274_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME", "Audio51274_playlist.json");
        loadIntent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent startService = new Intent("com.mivorio.dev471643.app445411.audio.action.START", null, this, AudioService.class);
            startService.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(startService, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev471643.app445411.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev471643.app445411.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev471643.app445411.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev471643.app445411.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev471643.app445411.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev471643.app445411.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev471643.app445411.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev471643.app445411.Audio51274.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev471643.app445411.Audio51274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev471643.app445411.Audio51274.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev471643.app445411.Audio51274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev471643.app445411.Audio51274.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio51274_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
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
        trackTitleText = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The playlist is placed in the manager's shared slot before the SAVE intent starts, so the
     * manager writes this instance to "Audio51274_playlist.json".
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.mivorio.dev471643.app445411.Audio51274.PlaylistManager.action.SAVE", null, this, Audio51274_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME", "Audio51274_playlist.json");
        Audio51274_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers have already stored the new playlist in the field, so matches compares the
        // service's playlist with it. A service playlist that does not match and is not the same
        // playlist keeps playing untouched. Otherwise the service's current index is kept if it
        // still points at the service's current item; if not, that item is found in the new
        // playlist by item, then by uri. Example: service index 2 now holds a different item,
        // while the current item sits at 5 in the new list, so index 5 is selected. The player
        // state is copied and the service receives the new playlist.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.refresh();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then rewinds both the bar and the time
     * text to the start.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Needs a bound cache service, a non-empty path, and an existing file at the service's path
     * for it. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            final LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(fgColor);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playable = new Intent(audioService.getPlayAction(), null, Audio51274.this, audioService.getClass());
                    playable.putExtra(EXTRA_TRACK_POS, playlist != null ? playlist.getCurrentIndex() : 0);
                    playable.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(playable);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseable = new Intent(audioService.getPauseAction(), null, Audio51274.this, audioService.getClass());
                    startService(pauseable);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopable = new Intent(audioService.getStopAction(), null, Audio51274.this, audioService.getClass());
                    startService(stopable);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent playable = new Intent(audioService.getPreviousAction(), null, Audio51274.this, audioService.getClass());
                    startService(playable);
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent playable = new Intent(audioService.getNextAction(), null, Audio51274.this, audioService.getClass());
                    startService(playable);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio51274_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Brings the cache records for this playlist into line with the files on disk and with the
     * player, on a background thread. The activity field must be assigned before execute, since
     * doInBackground reads the playlist and both services through it. The result is a Boolean
     * telling whether any record changed, and only then are the rows redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio51274 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist playlist = activity.playlist;
            boolean dirty = false;
            if (playlist != null && activity.audioCacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, each row is compared against
                    // AudioItem.empty() instead of the service's current item.
                    final AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record marked downloaded whose file is missing, or for which
                                // caching is off, is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    boolean verified = (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath));
                                    if (!verified) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean verified = (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath));
                                    if (verified) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items that are cacheable and not
                                // live streams are handed to the downloader again. Otherwise a
                                // PLAYING or STREAMING mark on a row that is no longer the current
                                // track of this playlist is reset to STOPPED.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The current track of this playlist takes its mark from the service:
                            // STREAMING or PLAYING while it plays, PAUSED while paused, and
                            // unchanged otherwise.
                            if (playingPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run; playing, streaming and
                    // queue marks are left untouched.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean verified = (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath));
                                    if (!verified) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean verified = (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath));
                                    if (verified) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(dirty);
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean dirty = (Boolean) result;
            // A cancelled task, for example one cancelled in onStop, skips the redraw even when
            // records changed.
            if (!isCancelled()) {
                if (dirty) {
                    if (activity.recyclerView != null) {
                        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
