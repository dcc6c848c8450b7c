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
 * Besides the activity lifecycle, this class is the click listener for the music control buttons
 * and receives the track click and track context menu callbacks from PlaylistAdapter.
 * refreshPlaylistView passes this instance into the adapter for those listener roles.
 */
public class Audio51032 extends MivorioActivity implements
    View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean enabled = true;

    /**
     * A single helper instance is shared by every instance of this activity, because the field is
     * static; isParentReachable asks it about the key "material".
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource, so changing the parent chain
        // means editing that array rather than this code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio51032_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Set only by onToolbarSwatchReady when a real swatch arrives (anything but -1), and then used
     * as the background colour of the music controls bar.
     */
    private int toolbarColor;

    /**
     * Builds the text for sharing a track: the title, then artist, album and year in parentheses,
     * joined by ", " and skipping blanks, then the URI when the item is shareable. For example,
     * title "Song", artist "A", no album, year "1999" and a shareable item give "Song (A, 1999) "
     * followed by the URI. With only an album and year the parentheses hold "Album, 1999". A null
     * item, or an item with neither title nor URI, gives an empty string.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses are added only when at least one of the three fields is
                // non-empty, so a bare title stays unbracketed.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // The shareable check applies only in the titled branch; the untitled branch below
                // uses the URI whether or not the item is shareable.
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                text = title;
            }
            else {
                // With no title, the bare URI is used. With neither, the result is empty.
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The text is wrapped in the listening_to format only when something was found. The empty
        // result lets callers, such as the share menu and the context menu share action, detect
        // that and fall back to naming the app label.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * The last text given to setTrackTitle. It is saved in the instance bundle and compared with
     * the no_track string to decide whether a real title is on screen that a stop should clear.
     */
    private String statusText;

    /**
     * -1 means not yet assigned; onCreate fills it from AppLabels.getNameResId, and the value is
     * later passed to AppLabels.getLabel when a share has no track text.
     */
    int themeColor = -1;
    /**
     * The pending pair holds a sound-setting request while dialogs and permission prompts are
     * open. -1 in either means nothing is pending. The codes 1, 2 and 3 are the same numbers as
     * the context menu group ids for ringtone, notification and alarm.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Records the request, then either asks for WRITE_EXTERNAL_STORAGE, with or without an
     * explanation dialog first, or, when the permission is already granted, sets the sound at
     * once. A request made here comes back through onRequestPermissionsResult with the same code,
     * which reads the track index from pendingTrackIndex rather than from this call's argument.
     */
    private void requestStoragePermissionThenSave(final int requestCode,
                                                  final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener quizListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when the button is
                                // tapped. The field was set at the top of this method, so it still
                                // holds this request unless another one replaced it meanwhile.
                                ActivityCompat.requestPermissions(Audio51032.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            // Cancel and any unexpected button value drop the pending request, so
                            // a later permission result cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog with back or an outside tap also drops the request;
                // without this the pending fields would keep a stale track index.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, quizListener, cancelListener);
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Maps the local request code to a RingtoneManager type. The codes are not the
            // RingtoneManager values themselves: code 3 becomes TYPE_ALARM, whose value is 4. An
            // unknown code yields 0, which matches none of the three types and so skips
            // setAsSound.
            int type;
            switch (requestCode) {
                case 1: type = RingtoneManager.TYPE_RINGTONE; break;
                case 2: type = RingtoneManager.TYPE_NOTIFICATION; break;
                case 3: type = RingtoneManager.TYPE_ALARM; break;
                default: type = 0;
            }

            if (type != 0) {
                setAsSound(trackIndex, type);
            }
            // The pending state is cleared here because no permission callback will arrive on this
            // path.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts the playlist manager service with a LOAD action for Audio51032_playlist.json, passing
     * the caller's age limit in milliseconds as an extra. Callers pass 86400000 ms, which is 24
     * hours (24 × 60 × 60 × 1000), or 0. The outcome arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistService(long maximumAgeMillisecs) {
        Intent intent = new Intent(
            "com.mivorio.dev471643.app445411.Audio51032.PlaylistManager.action.LOAD", null, this,
                Audio51032_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME",
            "Audio51032_playlist.json");
        intent.putExtra(
            "com.mivorio.dev471643.app445411.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maximumAgeMillisecs);

        startService(intent);
    }

    /**
     * Everything saved here is read back in onCreate, not in onRestoreInstanceState, so each key
     * written here must match the key read there. One example is "LastBad7Html", which onCreate
     * reads into lastBadHtml.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The track whose info was being fetched is saved so that a recreated activity can restart
        // the fetch when its progress dialog is prepared again.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view only while the info dialog
        // is up. Otherwise nothing is written under that key, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        // Saves whether the refresh spinner was requested before the menu existed, so a recreated
        // menu can start it again.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * True while the track info dialog is open. It is set when that dialog is shown and cleared by
     * its OK button or by cancelling it. onCreate also uses it to load the playlist with an age
     * limit of 0 instead of 24 hours.
     */
    boolean showingTrackInfo;

    /**
     * These fields are the content of the track info dialog. showTrackInfo or the local metadata
     * callback fills them, onPrepareDialog copies them into the views, and they go into the bundle
     * so a rotated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's scroll view, applied by a post in onPrepareDialog after
     * layout; a fresh info result resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * Builds the event name from the fixed type string, so the result is always "audio_event"
     * ("Audio" lower-cased plus "_event").
     */
    private static String getAnalyticsEventName() {
        String activityTypeForAnalytics = "Audio";
        return (activityTypeForAnalytics.toLowerCase() + "_event");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the receivers, and onStart
        // always runs after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio51032_activity_title);

        // The controls bar is inflated from a ViewStub with View.NO_ID as its inflated id, so the
        // inflated view keeps the id given in its own layout. When the stub is not found, for
        // example because it has already been replaced, the buttons are simply looked up as they
        // are.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // their visibility often; the other buttons only need their listener.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list needs the recycler view, which is looked up without a null check; the adapter
        // is attached later by refreshPlaylistView once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppLabels.getNameResId(this);
        }

        // Becomes true when the info dialog was open or an info fetch was pending. In that case
        // the playlist load below uses an age limit of 0 instead of 24 hours.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item also counts as restoring track info, even when the info
            // dialog itself was not yet showing.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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
            // The saved status text is put back on screen at once. refreshPlaybackUi may replace
            // it later when the service reports a track.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        // AutoPlayTrack is a track index to start once both the service and the playlist are
        // ready; -1 means none. Whichever of onServiceConnected and refreshPlaylistView meets both
        // conditions first consumes it.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingStartFromBeginning = false;

        // While the manager is not already loading, this decides how to get a playlist. Expandable
        // arrays go through the manager service asynchronously, with the refresh action shown.
        // Otherwise the playlist is built here from the resource arrays and displayed at once.
        if (!Audio51032_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio51032_track_types,
                    R.array.Audio51032_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // For a fresh launch with no saved state, both flags are false, so the age limit
                // is 86400000 ms. With the info dialog open or being restored, it is 0.
                loadPlaylistService(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // The expander is given a fixed name and, below, the same id that expandPlaylist
                // uses (the class name). Play intents later carry that id as PLAYLIST_ID.
                Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
                exp.name = "Audio51032/playlist_410369_341420_51032";
                Playlist.PlaylistExpander loaded = exp.withResources(this, R.array.Audio51032_track_files,
                        R.array.Audio51032_track_titles,
                        R.array.Audio51032_track_descriptions,
                        R.array.Audio51032_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The shuffle and repeat modes come from preferences, so a rebuilt playlist starts
                // in the modes the user last chose.
                loaded.shuffleMode = getSavedShuffleMode();
                loaded.repeatMode = getSavedRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        else {
            // A load is already running, so its broadcast will deliver the playlist. On a fresh
            // start the expandable flag is computed again; on recreation it came from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio51032_track_types, R.array.Audio51032_track_files);
            }
            // startRefreshAnimation only records the request when the menu does not exist yet, and
            // onCreateOptionsMenu starts it later.
            if (Audio51032_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // With this, the hardware volume keys adjust the music stream while this activity is in
        // front, even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is stored in the rotation field, which otherwise keeps -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 tells applyThemeColors to derive the colours from the toolbar theme instead of a
        // swatch.
        applyThemeColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while a bind is already in flight or done, so repeated starts never
        // stack connections; onStop clears both flags after unbinding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev471643.app445411.audio.action.START", null, this,
                    AudioService.class);
            // The player type extra sent to the service is the constant 0, not the playerType read
            // above.
            intent.putExtra("com.mivorio.dev471643.app445411.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and sets
        // the field back to null, so every start and stop pair registers exactly once.
        if (audioServiceReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev471643.app445411.Audio51032.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev471643.app445411.Audio51032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev471643.app445411.Audio51032.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev471643.app445411.Audio51032.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev471643.app445411.Audio51032.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // This runs with whatever audioService currently holds, which may still be null before the
        // first connection; onServiceConnected calls it again.
        refreshPlaybackUi();
    }

    /**
     * On a return to the activity, the manager's last status decides whether expandable playlists
     * need more work. EXPANDED triggers a new expansion and returns. SAVED reloads with a 24 hour
     * age limit. Any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio51032_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and player state are written on every pause, so refreshPlaylistView
        // can restore the scroll position on the next build.
        savePlaybackState();
        // retainingConfig is set by onRetainCustomNonConfigurationInstance and reset to false here
        // on each pause.
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A running track info task is cancelled so that its callback cannot post dialogs to a
     * destroyed activity. The pending item and service reference are dropped before
     * super.onDestroy runs.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    private boolean retainingConfig;

    /**
     * The framework calls this only when the activity is being recreated for a configuration
     * change, which is the only place the flag becomes true.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads are loaded again into the same container that onCreate used.
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A swatch of -1 means no palette colour was found. In that case the controls background stays
     * unchanged, and only the text colour is passed on, as applyThemeColors' swatch argument.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The track whose details are being fetched. It is set before the progress dialog is shown,
     * read in onPrepareDialog to start the fetch, cleared when a result arrives or the dialog is
     * cancelled, and saved in the bundle.
     */
    AudioItem pendingTrackItem;

    /**
     * Shows the result for a live stream. Because the loader's callback may not run on the UI
     * thread, all view work is posted to uiHandler. The progress dialog is removed rather than
     * dismissed, so the next request creates a fresh one.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String details = "";
                    // The empty sentinel is detected by identity, so only the very instance
                    // returned by TrackInfo2.empty() counts as no data.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String eol = System.getProperty("line.separator");
                        trackInfoTitle = trackInfo.getStreamTitle();
                        // For item title "Radio X" and stream title "Song", the dialog title
                        // becomes "Radio X", a blank line, then "Song". With an empty stream title
                        // it is just "Radio X".
                        if (trackInfoTitle.length() > 0) {
                            trackInfoTitle = item.title + eol + eol + trackInfo.getStreamTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder info = new StringBuilder();

                        // Each statistic takes one line: online or offline status, current with
                        // unique listeners, peak, maximum and bitrate, each formatted by its own
                        // string resource.
                        info.append(
                            getString(trackInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                            ).append(eol)
                            .append(getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners)).append(eol)
                            .append(getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners)).append(eol)
                            .append(getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners)).append(eol)
                            .append(getString(R.string.metadata_bitrate,
                                trackInfo.bitrate));

                        details = info.toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    // Live streams have no artist, album or year here, so those are cleared and
                    // the headings hide in onPrepareDialog. The statistics go into the shoutcast
                    // section.
                    trackInfoShoutcast = details;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewMetadata(item.uri);
                }
            });
        }
    }
    /**
     * URI of the last live stream whose info load returned the empty sentinel. It is written from
     * the loader callback and read by isNewMetadata, so asking again for the same stream skips the
     * network and shows only the title. It is volatile because callback and UI may run on
     * different threads, and it is kept in the bundle.
     */
    volatile String lastBadHtml;

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Play hands the local playlist to the service and starts the current index. Pause and stop
     * forward actions to the service. Previous and next go to the service only when it is playing
     * this playlist, and otherwise just move the local selection. Shuffle toggles, and repeat
     * cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this activity's playlist before every play, so play from
                    // here always plays this list, even if another list was loaded.
                    audioService.setPlaylist(playlist);
                    // A start index of 0 makes the service begin the chosen track from its start
                    // instead of a leftover offset.
                    audioService.startIndex = 0;
                    intent = new Intent(
                        audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // With no playlist the index 0 is sent.
                    intent.putExtra("com.mivorio.dev471643.app445411.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev471643.app445411.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(
                        audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(
                        audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // isPlayingOwnPlaylist is true only when audioService is non-null, so the service
                // calls below cannot see a null service.
                if (isPlayingOwnPlaylist()) {
                    intent = new Intent(
                        audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    // When another list, or none, is playing, next and previous only move this
                    // list's selection and redraw the rows. Nothing starts playing.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingOwnPlaylist()) {
                    intent = new Intent(
                        audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle is based on the saved preference, not on the playlist object, so it
                // works before a playlist is loaded.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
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
                }
            }
        }
    }

    /**
     * One Toast is reused, so rapid mode changes replace the text on screen instead of queueing
     * several toasts. Null or empty text shows nothing.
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
    private Toast toast = null;

    /**
     * Sets the mode on both the local and the service playlist and shuffles each when turning
     * shuffle on. It then updates the icon, stores the mode under PLAYLIST_MODE and optionally
     * shows a toast. Turning shuffle off only changes the mode field here; no list is reordered.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // A service list in the same order as the local one, which was just shuffled above,
                // is not shuffled again.
                boolean shuffleServicePlaylist = ((playlist != null) ? !svcPlaylist.hasSameOrder(playlist) : true);
                if (shuffleServicePlaylist) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // commit writes synchronously, so a getSavedShuffleMode call made right after, for example
        // from onPrepareOptionsMenu, already sees the new value.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }


        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL resets to the plain shuffle icon with the secondary tint. SHUFFLE keeps the
     * current drawable and uses the primary tint, so the tint is what shows the state.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int colorId = 0;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = secondaryColor;
                    break;

                case SHUFFLE:
                    colorId = primaryColor;
                    break;

                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service first and then to the local playlist, so both play
     * paths honour it. It then stores the mode under REPEAT_MODE, which getSavedRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon. The two
     * active modes get the primary tint and OFF gets the secondary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            int colorId = 0;
            switch (repeatMode) {
                case OFF:
                    icon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = secondaryColor;
                    break;

                case ONE_TRACK:
                    icon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = primaryColor;
                    break;

                case ALL_TRACKS:
                    icon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorId = primaryColor;
                    break;

                default:
                    icon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            // The final SRC_IN filter is applied after the switch and replaces any filter set
            // inside it.
            icon.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Context menu items carry the playlist row in their item id and the action in their group id,
     * as added in onCreateTrackContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An id of -1 means the item is not one of the per-track entries, and it goes to the
        // superclass. The shown onCreateTrackContextMenu adds only groups 1, 2, 3, 4 and 6; the
        // other cases act only on items with those group ids if some other code adds them. A case
        // that breaks without returning reaches the final return true, so the item is still
        // reported as handled.
        int listIndex = item.getItemId();
        if (listIndex != -1) {
            int groupId = item.getGroupId();
            Intent intent = null;
            switch (groupId) {
                // Group 18 rewinds without auto start and resets the cache progress when this row
                // is the service's current track in the same list. Otherwise it only resets cache
                // progress, and only with a bound cache service.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean downloadSelectedTrack = false;
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(listIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUrl(listIndex), 0);
                            }
                            downloadSelectedTrack = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUrl(listIndex), 0);
                                downloadSelectedTrack = true;
                            }
                        }

                        if (downloadSelectedTrack) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                case 19:
                    // Group 19 deletes the cached file for the row, directly through the bound
                    // cache service or by starting AudioCacheService with a DELETE action and the
                    // item URI.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(listIndex);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.removeCachedFile(selectedItem.uri);
                                return true;
                            }
                            else {
                                Intent deleteIntent = new Intent(
                                    "com.mivorio.dev471643.app445411.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra(
                                    "com.mivorio.dev471643.app445411.extra.FROM_URI",
                                    selectedItem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                    }
                    break;

                // Each sound option first needs write-settings access. Without it, the settings
                // screen is requested, and onActivityResult resumes the same request through the
                // pending fields.
                case 2: {
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSave(2, listIndex);
                            return true;
                        }
                        requestWriteSettingsThenSave(2, listIndex);
                        return true;
                    }
                    break;
                }
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSave(3, listIndex);
                            return true;
                        }
                        requestWriteSettingsThenSave(3, listIndex);
                        return true;
                    }
                    break;

                // Code 1 is the ringtone. The context menu adds it only when the device has a
                // phone service, and setAsSound checks again.
                case 1: {
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSave(1, listIndex);
                            return true;
                        }
                        requestWriteSettingsThenSave(1, listIndex);
                        return true;
                    }
                    break;
                }
                // Share builds text with formatNowPlaying for the chosen row. When that is empty
                // it names the app label instead. Errors are shown as a toast and no chooser
                // starts.
                case 4:
                    intent = null;
                    if (showShareOption) {
                        String err = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(listIndex);
                            if (selectedItem != null) {
                                String text = formatNowPlaying(selectedItem);
                                // With nothing to name the track, the app label is named instead.
                                if (text.length() == 0) {
                                    Context context = Audio51032.this;
                                    text = getString(R.string.listening_to,
                                        AppLabels.getLabel(context, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                err = getString(R.string.error_could_not_get_selected_item);
                            }
                        }
                        else {
                            err = getString(R.string.error_no_playlist);
                        }

                        if (err != null) {
                            Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                // Setting pendingTrackItem and then showing the progress dialog is how the info
                // fetch starts: onPrepareDialog for that dialog reads the item and launches the
                // right loader.
                case 6: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(listIndex);
                        if (selectedItem != null) {
                            selectedItem.source.isLiveStream();
                            pendingTrackItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Group 11 downloads a track and plays it when done. Only cacheable, non-live
                // items qualify. The play request is wrapped in a PendingIntent that the cache
                // side fires after the download.
                case 11: {
                    if (playlist != null) {
                        boolean downloadSelectedTrack = false;
                        AudioItem selectedItem = playlist.getItem(listIndex);
                        if (selectedItem != null && selectedItem.isCacheable()) {
                            downloadSelectedTrack = !selectedItem.source.isLiveStream();
                        }

                        if (downloadSelectedTrack) {
                            // Each PendingIntent gets a new request code from IdGenerator.
                            // PendingIntents with equal intents and the same request code share
                            // one token, so reusing a code would let a later download replace an
                            // earlier callback.
                            int pendingIntentId = IdGenerator.next();

                            Playlist theList = playlist;

                            String trackTitle = selectedItem.title;

                            Intent playIntent = new Intent(
                                "com.mivorio.dev471643.app445411.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra(
                                "com.mivorio.dev471643.app445411.extra.TRACK_INDEX", listIndex);
                            playIntent.putExtra(
                                "com.mivorio.dev471643.app445411.extra.PLAYER_TYPE", 0);

                            if (theList != null) {
                                playIntent.putExtra(
                                    "com.mivorio.dev471643.app445411.extra.PLAYLIST_ID", theList.id);
                            }
                            playIntent.putExtra(
                                "com.mivorio.dev471643.app445411.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio51032_PlaylistManager.getPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra(
                                    "com.mivorio.dev471643.app445411.extra.TITLE",
                                    trackTitle);
                            }

                            // The play intent also carries a PendingIntent for a playlist load,
                            // with its own fresh request code, so the service can reload this
                            // playlist file when it plays.
                            Intent loadIntent = Audio51032_PlaylistManager
                                    .createLoadIntent(this, "Audio51032_playlist.json");
                            playIntent.putExtra(
                                "com.mivorio.dev471643.app445411.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                    IdGenerator.next(), loadIntent, 0));

                            PendingIntent callbackIntent =
                                PendingIntent.getService(this,
                                    pendingIntentId, playIntent, 0);
                            // A null PendingIntent is treated as failure to start the audio
                            // service, and the method returns true after the toast.
                            if (callbackIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(
                                        selectedItem.uri, false, true,
                                        callbackIntent);
                                }
                                else {
                                    // Without a bound cache service, the download goes to
                                    // AudioCacheService through an intent with AUTOPLAY set and
                                    // the callback attached.
                                    intent = new Intent(
                                        "com.mivorio.dev471643.app445411.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                        "com.mivorio.dev471643.app445411.extra.FROM_URI",
                                        selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev471643.app445411.extra.AUTOPLAY",
                                        true);
                                    intent.putExtra(
                                            "com.mivorio.dev471643.app445411.extra.AUTOPLAY_INTENT",
                                            callbackIntent);
                                    startService(intent);
                                }
                            }
                            else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                }
                // Group 12 downloads only, with AUTOPLAY false on the intent path; live and
                // non-cacheable items fall through to the final return.
                case 12: {
                    boolean downloadSelectedTrack = false;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(listIndex);
                        if (selectedItem != null && selectedItem.isCacheable()) {
                            downloadSelectedTrack = !selectedItem.source.isLiveStream();
                        }

                        if (downloadSelectedTrack) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.uri);
                                return true;
                            }
                            else {
                                Intent intent2 = new Intent(
                                    "com.mivorio.dev471643.app445411.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent2.putExtra(
                                    "com.mivorio.dev471643.app445411.extra.FROM_URI",
                                    selectedItem.uri);
                                intent2.putExtra("com.mivorio.dev471643.app445411.extra.AUTOPLAY",
                                    false);
                                startService(intent2);
                                return true;
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs a bound cache service; there is no intent fallback as the
                // download cases have.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(listIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                            return true;
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both play the row through playTrack.
                case 14:
                case 15:
                    playTrack(listIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Groups 16 and 17 act only on the service's current track in the same list: 16
                // sends the pause action and 17 the stop action. Auto start is turned off first.
                case 16:
                case 17: {
                    boolean downloadSelectedTrack = false;
                    if (audioService != null && playlist != null) {
                        Playlist svcPlaylist = audioService.getPlaylist();
                        downloadSelectedTrack = playlist.isSameAs(svcPlaylist) && playlist.isCurrentIndex(listIndex);
                        if (downloadSelectedTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            if (groupId == 16) {
                                intent = new Intent(
                                    audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            }
                            else {
                                intent = new Intent(
                                    audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            }
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Before API 23 (M) the write-settings permission needs no runtime check, so this reports
     * true; from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the request and asks the user to open the system write-settings screen. OK starts
     * that screen with request code 50, which onActivityResult handles; cancel or dismiss clears
     * the pending request.
     */
    private void requestWriteSettingsThenSave(final int requestCode,
                                              final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener quizListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI names this app's package. It has to match the
                                // installed package name for the settings screen to open on this
                                // app.
                                intent.setData(Uri.parse("package:com.mivorio.dev471643.app445411"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };


        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, quizListener, cancelListener);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // The result code is not used. Whether access was granted is read again with
        // canWriteSettings, and the storage permission step runs next only when both pending
        // values are set.
        if (requestCode == 50) {
            // Returning from the write-settings screen; continue the pending request if allowed.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSave(pendingRequestCode,
                        pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1, 2 and 3 come from requestStoragePermissionThenSave; each sets the matching sound
     * type for pendingTrackIndex when the first result is a grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, and for codes handled
        // by the superclass as well.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button value it
     * receives; a dismiss goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, the share item always shows as an action with the share icon;
        // otherwise it is removed from the inflated menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and the reference is stored for
        // the spinner. A spinner requested before the menu existed (progressPending) starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            // refreshItem is set to null when the menu lacks the item, so the animation helpers
            // skip it.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenus check the entries that match the saved preferences, not the live playlist
        // fields.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // For a repeat mode other than ONE_TRACK or ALL_TRACKS, the "off" entry is
                // checked.
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Pause shows only when something plays and the service's list is this one. If the service
     * plays another activity's list, this screen shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThisPlaylist = playing && isPlayingOwnPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            int visibility;
            if (playingThisPlaylist) {
                visibility = ImageButton.GONE;
            }
            else {
                visibility = ImageButton.VISIBLE;
            }
            playButton.setVisibility(visibility);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int visibility;
            if (playingThisPlaylist) {
                visibility = ImageButton.VISIBLE;
            }
            else {
                visibility = ImageButton.GONE;
            }
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Stores the first fully visible row in activity-private preferences (getPreferences), with 0
     * when no row is fully visible (RecyclerView.NO_POSITION, -1). refreshPlaylistView scrolls
     * back to it. The player state name and current index are stored as well when a playlist
     * exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(LISTINDEX_KEY, index);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding, so two writes
        // of the same file do not run at once.
        if (playlistExpandable
                && !Audio51032_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding is also needed while a bind is still in flight, because bindService has
        // already registered the connection.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Cached views are dropped so later calls look them up again. progressUpdater stops
        // rescheduling once seekBar is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    /**
     * Toggled by the blinker's runnable on each tick to flash the current time while paused.
     */
    private boolean blinkVisible = false;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;

    private TextView trackTitleView;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Managed dialogs are prepared on every showDialog call, so this is where the content is
        // refreshed. The track info dialog is filled from the trackInfo fields. The progress
        // dialog starts the actual fetch.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle;
                        // An empty or missing title is replaced by the track_has_no_title string,
                        // so the dialog never shows a blank title.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    // Artist, album, year, shoutcast and description each have a heading, a
                    // divider line and a text view. All three are shown when the field is
                    // non-empty and hidden together when it is not.
                    View view;
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if (hasArtist) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if (hasAlbum) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (hasYear) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean hasShoutcast = trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0;
                    if (hasShoutcast) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    boolean hasDescription = trackInfoDescription != null &&
                            trackInfoDescription.length() > 0;
                    if (hasDescription) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the view is laid out
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Only the description branch restores the saved scroll offset.
                            // Posting delays it until the text has been laid out, when the scroll
                            // range is known.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // A null pending item means there is nothing to fetch, for example after the
                // result already arrived, and the dialog is removed in the else branch.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams use TrackInfoLoader for stream statistics, unless this URI last
                    // returned the empty result. In that case only the title is shown.
                    if (item.source.isLiveStream()) {
                        boolean newMetadata = isNewMetadata(item.uri);
                        if (newMetadata) {
                            pendingTrackItem = item;
                            TrackInfoLoader task = new TrackInfoLoader(new TrackInfoLoader.Listener() {
                                @Override
                                public void onTrackInfoLoaded(TrackInfo2 trackInfo) {
                                    // An empty result marks this URI as bad, so the next request
                                    // for it skips the loader.
                                    if (TrackInfo2.empty() == trackInfo) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, trackInfo);
                                }
                            });
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        // Non-live tracks get title, artist, album and year from the metadata
                        // task. A missing title falls back to the item's title, and the shoutcast
                        // section is cleared.
                        pendingTrackItem = item;
                        TrackInfoListener callbacks = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);

                                trackInfoTitle = (info.title != null && info.title.length() > 0) ? info.title : item.title;
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        boolean fromAsset = item.isAsset();

                        if (fromAsset) {
                            LocalMetadataTask task = new LocalMetadataTask(callbacks);
                            trackInfoTask = task;
                            try {
                                String fileName = item.uri;

                                // Asset paths are taken relative to the playlist's folder. For
                                // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                                // Without a folder, the uri is used as is.
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    fileName = playlistFolder + "/" + fileName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{fd});
                            }
                            catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            String err = getString(R.string.unable_to_load_track_info,
                                                item.title);
                                            if (err != null) {
                                                Toast.makeText(Audio51032.this, err,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                            Audio51032.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Items that are neither live streams nor assets are read by
                            // MetadataFetchTask from their URI.
                            MetadataFetchTask task = new MetadataFetchTask(callbacks);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Returns false for a null URI and for the URI stored in lastBadHtml, and true for any other
     * URI. While lastBadHtml is null, every non-null URI counts as new.
     */
    private boolean isNewMetadata(String icyHtml) {
        boolean newIcyHtml = false;
        if (icyHtml != null) {
            newIcyHtml = !icyHtml.equals(lastBadHtml);
        }

        return newIcyHtml;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState look up its child views. The dialog is created once and
                // reused by later showDialog calls.
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both closing paths clear showingTrackInfo, so
                                // onSaveInstanceState stops saving the scroll position and
                                // rotation does not reopen the dialog.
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
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes the dialog,
                // so the next info request builds a fresh one. With no task running, the cancel
                // does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                return super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;

        switch (item.getItemId()) {
            // Refresh saves the scroll position first, so the rebuilt list opens at the same
            // place, and then expands the playlist again.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The share text comes from the service's current track when it has one, otherwise
            // from the local current item, otherwise from the app label.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTrackTitle = audioService.getTrackTitle();
                    // The no_track placeholder is excluded so that "nothing playing" is never
                    // shared as a title.
                    if (currentTrackTitle != null && currentTrackTitle.length() > 0 &&
                            !currentTrackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, currentTrackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = formatNowPlaying(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    String appLabel = AppLabels.getLabel(this, themeColor);
                    text = getString(R.string.listening_to, appLabel);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            // The shuffle entries leave handled false, so the item also goes to the superclass,
            // and its return value decides the result.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                repeatMode = Playlist.RepeatMode.OFF;
                // The repeat entries are applied and reported handled only when a playlist exists;
                // otherwise the superclass receives them.
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent svcIntent = new Intent(
                        audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(svcIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }

        return true;
    }

    /**
     * Dialog ids for showDialog, removeDialog and the dialog callbacks; DIALOG_GETTING_TRACK_INFO
     * below uses 3.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    @Override
    protected void setContentView() {
        // The activity layout is supplied through this override rather than set inside onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Keys in the PREFS_NAME preferences file; the stored values are enum names, read back with
     * valueOf.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Stored through getPreferences, which is a separate file from the PREFS_NAME preferences that
     * hold the modes.
     */
    private static final String LISTINDEX_KEY = "listIndex";

    /**
     * serviceBound is set true when the connection reports in, and serviceBinding from bindService
     * until onStop. Together they keep onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;

    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The starting tint values are replaced by applyThemeColors when onCreate calls it.
     */
    private int primaryColor = -536870913;

    private int secondaryColor = -536870913;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These flags gate both the context menu entries and their handlers; all start true and
     * nothing shown here changes them.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * The blinker's runnable flips the current-time view between visible and invisible on each
     * tick. The Paused state starts it, and stopBlinking stops it and makes the time visible
     * again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private TextView totalTimeView;

    private TextView currentTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;

    /**
     * The handler is created during construction, which for an activity happens on the main
     * thread, so work posted to it runs on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /*
     * Keeps the seek bar and current time updated while the audio plays.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            AudioService svc = audioService;
            if (svc != null) {
                SeekBar theSeekBar = seekBar;
                if (theSeekBar != null) {
                    int currentPosition = svc.getPosition();
                    String currentTimeText;
                    theSeekBar.setProgress(currentPosition);
                    if (currentPosition != -1) {
                        currentTimeText = TimeFormatter.format(currentPosition);
                    }
                    else {
                        currentTimeText = "0:00";
                    }

                    setCurrentTime(currentTimeText);
                    if (svc.isPlaying()) {
                        theSeekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder, and the service instance is taken from its
            // serviceRef.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();

            serviceBound = true;
            // The UI is refreshed as soon as the service is known, before the playlists are
            // reconciled below.
            refreshPlaybackUi();

            AudioService svc = audioService;
            // If this playlist is already paused on the service, the time display blinks right
            // away instead of waiting for a state broadcast.
            if (svc != null && isPlayingOwnPlaylist()
                    && svc.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            /*
             * If the player service does not have a playlist yet, give it
             * the playlist that this activity manages.
             */
            Playlist listToSet = playlist;
            svc = audioService;
            if (listToSet != null && svc != null) {
                Playlist listOnService = svc.getPlaylist();
                // When the service already has a non-empty list that is the same as this one, the
                // activity and the adapter switch to the service's instance, so both share one
                // object. A different non-empty list is left alone. An empty or missing list is
                // replaced by this activity's list.
                if (listOnService != null && listOnService.size() != 0) {
                    if (listToSet.isSameAs(listOnService)) {
                        playlist = listOnService;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(listOnService);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(listToSet);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                /*
                 * If auto-play was requested, go ahead and start playing.
                 * Either way, we clear the variables when we service them.
                 */
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingStartFromBeginning = false;
                }
                else if (pendingStartFromBeginning) {
                    playTrack(0);
                    pendingStartFromBeginning = false;
                }
            }

            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * True when a spinner was requested while the menu did not exist yet; it is saved in the
     * bundle and consumed by onCreateOptionsMenu.
     */
    private boolean progressPending;

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();

            cacheBound = true;

            // On connection, the cache service switches to the shared file audio_cache.dat and
            // then merges this activity's Audio51032_cache.dat into it.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeFile("Audio51032_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            pendingLoader =  null;
        }
    };

    private LoadCallbacks pendingLoader;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev471643.app445411.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev471643.app445411.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles player broadcasts. Every one of them is ignored unless the service is playing this
     * activity's playlist, so another screen's playback never changes this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react to broadcasts while the service plays this activity's playlist
            if (isPlayingOwnPlaylist()) {
                String state;
                if ("com.mivorio.dev471643.app445411.broadcast.STATE_CHANGED".equals(action)) {
                    state = intent.getStringExtra("com.mivorio.dev471643.app445411.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev471643.app445411.extra.PLAYER_TYPE", 0);
                    // The state extra is converted with PlayerState.valueOf, so it must hold the
                    // exact name of a PlayerState constant.
                    switch (AudioService.PlayerState.valueOf(state)) {
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            // Play button is visible;  pause button is invisible
                            updatePlayPauseButtons(false);

                            stopBlinking();

                            // On stop, the title is cleared only when a real title is showing; the
                            // no_track placeholder stays.
                            if (statusText != null && !statusText.equals(getString(
                                R.string.no_track))) {

                                setTrackTitle("");
                            }
                            break;
                        }
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }

                            /*
                             * Pause button visible;  Play button gone
                             */
                            updatePlayPauseButtons(true);

                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;

                        case Paused: {
                            /*
                             * Play button visible;  Pause button gone
                             */
                            updatePlayPauseButtons(false);

                            if (blinker != null) {
                                blinker.start();
                            }

                            break;
                        }
                        // Playing refreshes the whole playback UI, which also restarts
                        // progressUpdater and sets the seek bar range.
                        case Playing:
                            refreshPlaybackUi();

                            // Pause is visible;  Play button is gone
                            updatePlayPauseButtons(true);

                            stopBlinking();
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the rows, so the playing or paused state of each
                    // track stays current.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev471643.app445411.broadcast.POSITION_CHANGED".equals(action)) {
                    SeekBar theSeekBar = seekBar;
                    if (theSeekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev471643.app445411.extra.SEEK_POSITION", 0);
                        theSeekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev471643.app445411.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev471643.app445411.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows no_track. A real text arriving while the
                    // service is stopped, with a title already on screen, blanks the title
                    // instead.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlayerState.Stopped) {

                        if (statusText != null && !statusText.equals(getString(
                            R.string.no_track))) {
                            text = "";
                        }
                    }

                    setTrackTitle(text);
                }
                else if (!"com.mivorio.dev471643.app445411.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev471643.app445411.broadcast.ERROR".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev471643.app445411.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }


    /**
     * LOADED and EXPANDED both adopt the manager's cached playlist, apply the saved modes and pass
     * it to the service. NOT_LOADED starts an expansion. Among errors, only ERROR_EXPANDING stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev471643.app445411.Audio51032.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old local list. A service with no list also counts as playing its
                // own file.
                boolean playingOwnFile = (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();

                Playlist receivedPlaylist = Audio51032_PlaylistManager.getCachedPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // A freshly loaded list is saved back at once through the manager; the
                    // expanded branch below does not save here.
                    savePlaylist();

                    if (playingOwnFile) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    AudioService svc = audioService;
                    if (svc != null && isPlayingOwnPlaylist()
                            && svc.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev471643.app445411.Audio51032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev471643.app445411.Audio51032.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingOwnFile = (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();

                Playlist receivedPlaylist = Audio51032_PlaylistManager.getCachedPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (playingOwnFile) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops after an expansion even when the manager had no playlist to
                // hand back.
                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev471643.app445411.Audio51032.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev471643.app445411.Audio51032.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                    "com.mivorio.dev471643.app445411.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra is converted with PlaylistStatus.valueOf, so it must hold
                    // the exact name of a PlaylistStatus constant.
                    PlaylistStatus pls = PlaylistStatus.valueOf(status);
                    switch (pls) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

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

    /*
     * Hands the freshly received playlist to the player service, keeping the
     * service's current track selected when it plays the same list.
     */
    private void syncServicePlaylist(Playlist listToSet) {
        // When the service holds the same list in a different state, the new list's current index
        // is made to point at the service's current track. It first tries the service list's own
        // index, then the item's identity, then its URI. The service's player state is copied onto
        // the new list. A service list that is not the same list is left alone and not replaced.
        if (audioService != null && listToSet != null) {
            Playlist listOnService = audioService.getPlaylist();
            if (listOnService != null) {
                Playlist.refresh();
                if (!listOnService.matches(playlist)) {
                    if (!listOnService.isSameAs(listToSet)) {
                        return;
                    }

                    // For example, if the service list's index is 3 and its item at 3 is the
                    // service's current item, index 3 is applied to the new list directly.
                    // Otherwise the current item is looked up in the new list.
                    int matchingTrack = listOnService.getCurrentIndex();
                    if (matchingTrack == -1 ||
                            !AudioItem.areSame(listOnService.getItem(matchingTrack),
                                audioService.getCurrentItem())) {
                        AudioItem itemToPlay = audioService.getCurrentItem();
                        if (itemToPlay != null) {
                            matchingTrack = listToSet.indexOf(itemToPlay);
                            if (matchingTrack == -1) {
                                matchingTrack = listToSet.indexOfUri(itemToPlay.uri);
                            }
                        }
                        else {
                            matchingTrack = -1;
                        }
                    }
                    // An index that is not valid in the new list, such as -1 when the track is
                    // gone, leaves the new list's current index unchanged.
                    if (listToSet.isValidIndex(matchingTrack)) {
                        listToSet.setCurrentIndex(matchingTrack);
                    }
                }

                listToSet.playerState = audioService.getPlayerState();
            }
            // startIndex 0 makes the next play start from the beginning, not from a stale
            // offset.
            audioService.setPlaylist(listToSet);
            audioService.startIndex = 0;
        }
    }

    /**
     * False without a bound cache service or with a null or empty name. Otherwise the name is
     * resolved to a path by the cache service and checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Sets the local current index, takes the track from the adapter and hands the playlist to the
     * service with a play intent for that index. If the adapter has no item at the index, nothing
     * is sent to the service, though the local index has already moved.
     */
    private void playTrack(int index) {
        Playlist pl = playlist;
        if (pl != null) {
            pl.setCurrentIndex(index);
        }
        PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = (plAdapter != null ? (AudioItem) plAdapter.getItem(index) : null);
        if (trackItem != null) {
            AudioService svc = audioService;
            if (svc != null) {
                svc.setPlaylist(playlist);
                svc.startIndex = 0;
                svc.setAutoStart(false);

                Intent intent =
                        new Intent(svc.getPlayAction(), null, this, svc.getClass());
                intent.putExtra("com.mivorio.dev471643.app445411.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;

                // If the service is not bound yet, it is bound with the same intent, and
                // onServiceConnected refreshes the UI. Otherwise the refresh happens here.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }
    private void setTrackTitle(String text) {
        // The text is stored before the view update, so it is saved in the bundle even while the
        // view is missing.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * With -1, the primary colour is the contrast colour of the toolbar style from the
     * toolbar_theme attribute; otherwise it is the given colour. The secondary colour starts equal
     * to the primary and is replaced by the theme's secondary when the attribute is set. For
     * example, when toolbar_theme resolves to 0 and -1 is passed, primary keeps its old value and
     * secondary equals it.
     */
    private void applyThemeColors(int swatchColor) {
        int textColorId;
        if (swatchColor == -1) {
            int themeType = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeType != 0) {
                primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getToolbarStyle(this, themeType));
            }
        }
        else {
            primaryColor = swatchColor;
        }
        textColorId = primaryColor;

        secondaryColor = textColorId;

        int textOptionsId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (textOptionsId != 0) {
            textOptionsId = ThemeUtils.getToolbarStyle(this, textOptionsId);
            secondaryColor = ThemeUtils.getSecondaryColor(textOptionsId, textColorId);
        }

        // Main controls and text use the primary colour; the shuffle and repeat indicators start
        // with the secondary colour until their update methods tint them by mode.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColorId, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColorId, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColorId);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColorId);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(textColorId, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(textColorId, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(textColorId);
        }
    }

    /**
     * Builds the long-press menu. Every entry uses the row index as its item id and the action
     * code as its group id, as onContextItemSelected expects. An invalid index gives an empty
     * menu, and a row with no item gets the generic header and no info entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int listIndex) {
        AudioItem selectedItem = null;
        Playlist plist = playlist;
        if (plist != null) {
            if (plist.isValidIndex(listIndex)) {
                selectedItem = plist.getItem(listIndex);
                if (selectedItem != null) {
                    String text = selectedItem.title;
                    menu.setHeaderTitle(text);

                    menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry needs both the option flag and a phone service, so it is
                // hidden on devices reporting no phone type.
                if (showRingtoneOption && hasPhoneService()) {
                    menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (showNotificationOption) {
                    menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
                }

                if (showAlarmOption) {
                    menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (showShareOption) {
                    menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * A missing telephony manager is treated as having a phone; only an explicit PHONE_TYPE_NONE,
     * as on a device without telephony, reports false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs mounted external storage. Live streams are refused, and so is a ringtone on a device
     * without a phone. Otherwise SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        final String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {

            String errorMsg = null;
            Playlist plist = playlist;
            if (plist != null) {
                AudioItem selectedItem = null;
                if (plist.isValidIndex(trackIndex)) {
                    selectedItem = plist.getItem(trackIndex);
                }

                if (selectedItem != null) {
                    if (selectedItem.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev471643.app445411.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev471643.app445411.SetRingtoneService.AUDIO_FOLDER", plist.folder);
                        intent.putExtra("com.mivorio.dev471643.app445411.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(intent);
                    }
                } else {
                    errorMsg = getString(R.string.error_could_not_get_selected_item);
                }
            } else {
                errorMsg = getString(R.string.error_no_playlist);
            }

            if (errorMsg != null) {
                Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException. The calls made in this class pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        int stringId = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return getString(stringId);
    }

    @Override
    public final void onTrackClick(int listIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (listIndex < 0) return;

        playTrack(listIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private void stopBlinking() {
        BlinkController b = blinker;
        TextView textView = currentTimeView;
        // The time view is made visible again so a stop cannot leave it hidden mid-blink. If the
        // view has not been looked up yet, nothing happens, and the blinker is not stopped.
        if (b != null && textView != null) {
            b.stop();
            textView.setVisibility(TextView.VISIBLE);
        }
    }

    /**
     * A named preferences file. Unlike getPreferences, which is keyed by the activity class, its
     * name is fixed here, so the saved modes do not depend on this class's name.
     */
    private static final String PREFS_NAME = "com.mivorio.dev471643.app445411.AudioActivity";

    private SharedPreferences getAppPreferences() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return prefs;
    }

    /**
     * Reads REPEAT_MODE with OFF as the default when the key is missing. Enum.valueOf never
     * returns null; it throws for an unknown name, so the fallback chain below runs only when
     * prefs is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(PREF_REPEAT_MODE,
                        Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same pattern as the repeat mode, with SEQUENTIAL as the default under PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PREF_PLAYLIST_MODE,
                        Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private int rotation = -1;

    /**
     * Background pass that reconciles cache records with the files on disk and with current
     * playback, and returns whether anything changed so onPostExecute redraws the list.
     * Cancellation is checked before each track.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio51032 activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean changed = false;
            Playlist plist = activity.playlist;
            AudioCacheService svc = activity.audioCacheService;
            if (plist != null && svc != null) {
                final boolean isCachingEnabled = CacheSettings.isCacheEnabled();
                final boolean isAutoDownload = CacheSettings.isAutoDownloadEnabled();

                AudioService playerService = activity.audioService;
                if (playerService != null) {
                    // With a player service, the pass also reconciles playing states. Only a track
                    // that is the service's current item in this same list counts as now playing;
                    // otherwise an empty item is used, which no track matches.
                    boolean isPlayingOwnPlaylist =
                        activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem = isPlayingOwnPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem == null) {
                            continue;
                        }

                        String trackUrl = trackItem.uri;
                        boolean isNowPlaying = trackItem.isSameAs(nowPlayingItem);

                        if (svc.isTracked(trackUrl)) {
                            CacheItem item = svc.getCacheItem(trackUrl);

                            // A record marked downloaded loses that mark when its file is gone. It
                            // also loses it when caching is disabled, since fileExists is then
                            // false.
                            if (item.downloaded) {
                                boolean fileExists = isCachingEnabled && activity.cachedFileExists(item.filePath);
                                if (!fileExists) {
                                    // The cached file is gone
                                    svc.setDownloaded(trackUrl, false);
                                    changed = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = isCachingEnabled && activity.cachedFileExists(item.filePath);
                                if (fileExists) {
                                    svc.setDownloaded(trackUrl, true);
                                }
                                else {
                                    svc.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = item.state;
                            // Queued items download only with auto-download on, and only when
                            // cacheable and not live. A PLAYING or STREAMING record that is no
                            // longer the current track of this list becomes STOPPED.
                            if (isAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (trackItem.isCacheable() && !trackItem.source.isLiveStream()) {
                                    svc.downloadFile(trackItem.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!isPlayingOwnPlaylist || !isNowPlaying)) {
                                svc.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The now-playing track is marked STREAMING, PLAYING or PAUSED from the
                        // service. A service neither playing nor paused leaves the record alone,
                        // and the continue skips marking a change.
                        if (isPlayingOwnPlaylist && isNowPlaying) {

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    svc.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    svc.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else {
                                if (activity.audioService.isPaused()) {
                                    svc.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                }
                                else {
                                    continue;
                                }
                            }
                            changed = true;
                        }
                    }
                }
                else {
                    // Without a player service, only the file checks run; playback states are not
                    // touched.
                    int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem == null) {
                            continue;
                        }

                        String trackUrl = trackItem.uri;

                        if (svc.isTracked(trackUrl)) {
                            CacheItem item = svc.getCacheItem(trackUrl);

                            if (item.downloaded) {
                                boolean fileExists = isCachingEnabled && activity.cachedFileExists(item.filePath);
                                if (!fileExists) {
                                    svc.setDownloaded(trackUrl, false);
                                    changed = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = isCachingEnabled && activity.cachedFileExists(item.filePath);
                                if (fileExists) {
                                    svc.setDownloaded(trackUrl, true);
                                }
                                else {
                                    svc.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService svc2 = activity.audioCacheService;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Boolean changed) {

            // The list is redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && changed) {
                RecyclerView rv = activity.recyclerView;
                if (rv != null) {
                    RecyclerView.Adapter adapter = rv.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * False when either the service or the local playlist is missing; otherwise it compares the
     * lists with isSameAs.
     */
    private boolean isPlayingOwnPlaylist() {

        return audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The manager reads the playlist from its static cached slot, so setCachedPlaylist must happen
     * before startService. The manager reports with a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist() {
        Intent plistIntent = new Intent(
            "com.mivorio.dev471643.app445411.Audio51032.PlaylistManager.action.SAVE", null, this,
                Audio51032_PlaylistManager.class);
        plistIntent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME",
            "Audio51032_playlist.json");

        Audio51032_PlaylistManager.setCachedPlaylist(playlist);
        startService(plistIntent);
    }

    TrackInfoTask trackInfoTask;

    /**
     * Index of a track to auto-play, taken from the launch intent; -1 means none.
     */
    private int autoPlayTrack = -1;

    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call, because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        SeekBar theSeekBar = seekBar;
        if (theSeekBar != null) {
            AudioService svc = audioService;
            // When the service plays this list, the seek bar is enabled with the duration as its
            // maximum, and the time labels follow the service. A duration or position of -1 shows
            // "0:00".
            if (svc != null && isPlayingOwnPlaylist()) {
                theSeekBar.setEnabled(true);

                if (svc.hasTrack()) {
                    theSeekBar.setMax(svc.getDuration());

                    // The service's title is applied only when no title is known or the
                    // placeholder is showing, so a now-playing text set from a broadcast is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String currentTrackTitle = svc.getTrackTitle();
                        setTrackTitle(currentTrackTitle);
                    }

                    int currentOffset = svc.getPosition();
                    String currentTimeValue;

                    if (currentOffset != -1) {
                        theSeekBar.setProgress(currentOffset);
                        currentTimeValue = TimeFormatter.format(currentOffset);
                    }
                    else {
                        theSeekBar.setProgress(0);
                        currentTimeValue = "0:00";
                    }

                    setCurrentTime(currentTimeValue);

                    int currentDuration = svc.getDuration();
                    String totalTimeText =
                            (currentDuration != -1
                            ? TimeFormatter.format(currentDuration) : "0:00");
                    setTotalTime(totalTimeText);

                    // Starts the one-second progress loop when playing; the loop ends itself once
                    // playback stops.
                    if (svc.isPlaying()) {
                        theSeekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    theSeekBar.setProgress(0);
                }

                // Only drags by the user seek the service, and only while it plays this list; the
                // time label follows the thumb in either case.
                theSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        AudioService clientSvc = audioService;
                        if (fromUser && clientSvc != null) {
                            if (isPlayingOwnPlaylist()) {
                                clientSvc.seekTo(progress);
                            }

                            String timeText = TimeFormatter.format(progress);
                            setCurrentTime(timeText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(svc.isPlaying());
            }
            else {
                theSeekBar.setEnabled(false);

                theSeekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Collapses the spinner action if the menu item exists and clears any deferred start request.
     */
    private void stopRefreshAnimation() {

        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        progressPending = false;
    }

    /**
     * If the menu has not been created yet, the request is recorded in progressPending and carried
     * out by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {

        if (refreshItem != null) {
            refreshItem.expandActionView();
            progressPending = false;
        }
        else {
            // The menu is not ready yet; start once it is created
            progressPending = true;
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards. A
     * playlist with the same name, id and saved modes as in onCreate is placed in the manager's
     * cached slot first. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the
     * spinner starts here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev471643.app445411.Audio51032.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio51032_PlaylistManager.class);
        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);

        exp.name = "Audio51032/playlist_410369_341420_51032";
        exp.expandMode = Playlist.ExpandMode.AUTOMATIC;

        exp.shuffleMode = getSavedShuffleMode();
        exp.repeatMode = getSavedRepeatMode();

        exp.id = getClass().getName();

        Audio51032_PlaylistManager.setCachedPlaylist(exp.build());

        intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILES_RES_ID", R.array.Audio51032_track_files);
        intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio51032_track_titles);
        intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio51032_track_descriptions);
        intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio51032_track_types);
        intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME", "Audio51032_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write Audio51032_playlist.json once expansion
        // completes, so a later LOAD can find it.
        intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Attaches an adapter on first use, with this activity as its listeners, or gives the new
     * playlist to the existing adapter. It then scrolls back to the saved row and serves any
     * pending auto-play request.
     */
    private void refreshPlaylistView() {

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio51032));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt(LISTINDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Auto-play is served only with both a playlist and a service. A track is started only
            // when the service is stopped, or paused on a different list, so current playback of
            // this list is not interrupted. Without a service, the request waits for
            // onServiceConnected.
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isSameList =
                            playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (pendingStartFromBeginning) {
                    boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                        playTrack(0);
                    }
                }
                else {
                    // With nothing pending, the method returns and the flag reset below is
                    // skipped.
                    return;
                }
                pendingStartFromBeginning = false;
            }
        }
    }
    /**
     * True when the playlist comes through the manager service rather than straight from
     * resources; it is saved in the bundle and controls saving and reloading in onStop and
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * The refresh action item, or null when the menu lacks it or has not been created; the spinner
     * helpers check for null.
     */
    private MenuItem refreshItem;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is set for expandable
     * playlists and saved in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * A request to start the list from track 0 once the service and playlist are ready; onCreate
     * clears it and refreshPlaylistView or onServiceConnected consume it.
     */
    private boolean pendingStartFromBeginning;

    /**
     * The inflated body of the track info dialog, set in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
}
