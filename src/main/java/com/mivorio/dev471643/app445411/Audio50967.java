/*
 * Runs a playlist screen that lists audio tracks, shows a seek bar with play, pause, previous,
 * next, shuffle and repeat controls, and hands actual playback to a bound AudioService. The
 * playlist is either built directly from resource arrays or loaded, expanded and saved by
 * Audio50967_PlaylistManager through started-service intents, and the results come back as local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the audio service and registers
 * three local receivers, and onStop saves the playlist, unbinds and unregisters them, so every
 * method that touches audioService first checks it for null. Shuffle and repeat modes are stored
 * in one preferences file and copied onto both this activity's playlist and the service's
 * playlist. Context-menu actions set a track as ringtone, notification or alarm sound after a
 * write-settings then storage permission chain, share it, manage its cache download, or open a
 * track-info dialog filled by background metadata tasks.
 */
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
 * The activity is its own click listener for the control buttons and the adapter's track-click and
 * context-menu listener; refreshPlaylistView passes this for both adapter roles.
 */
public class Audio50967 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
  private static boolean defaultEnabled = true;
  /**
   * Static, so one helper serves every instance; isParentReachable is its only caller.
   */
  private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
  /**
   * Background colour of the music controls, set from onToolbarSwatchReady when a swatch colour
   * other than -1 arrives.
   */
  private int toolbarColor;
  /**
   * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in the
   * instance state and compared with the no_track string to decide whether the service's title may
   * replace it.
   */
  private String statusText;
  /**
   * Set when the audio binder connects and cleared in onDestroy; stays set across an unbind in
   * onStop until the next connection replaces it.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  private AudioCacheService cacheService;
  /**
   * The three receivers below are created and registered in onStart only while null, and onStop
   * unregisters and nulls them, so each start registers each one once.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and cleared in onStop so no background pass runs against a stopped screen.
   */
  private PlaylistCacheSyncTask playlistCacheTask;
  /**
   * Root view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the track-info dialog, saved in the bundle and reapplied after the dialog
   * is shown again.
   */
  int trackInfoScrollY;
  /**
   * These six strings are the text of dialog 2; fillTrackInfo writes them, onPrepareDialog shows a
   * section only when its string is non-empty, and they survive recreation through the bundle.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Track whose info is being fetched while progress dialog 3 is up. It is saved in the bundle,
   * and a non-null value makes onCreate treat the launch as restoring track info.
   */
  AudioItem gettingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * URL of the last live stream whose metadata lookup gave no data; isNewHtml compares against it
   * so dialog 3 shows empty info for that URL without fetching again.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource track list needs expansion by the playlist manager; it gates the load
   * on restart and the save on stop.
   */
  private boolean playlistExpandable;
  /**
   * Request to start track 0 once both playlist and service are present; onCreate sets it false
   * and refreshPlaylistView and onServiceConnected consume it.
   */
  private boolean playFirstPending;
  /**
   * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh menu item, null until onCreateOptionsMenu runs or when the refresh action is removed.
   */
  private MenuItem refreshItem;
  /**
   * Remembers a refresh animation asked for before the menu existed; onCreateOptionsMenu starts
   * it, and it is saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private LoadCallbacks cacheSession;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means the app-name resource has not been looked up yet; onCreate resolves it once.
   */
  int appNameResId = -1;
  /**
   * -1 in either field means no sound request is pending. Types 1, 2 and 3 mean ringtone,
   * notification and alarm, and are also used as the permission request codes.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionTrack = -1;
  /**
   * Replaced from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Placeholder colours until applyToolbarColors runs at the end of onCreate and again whenever
   * the toolbar swatch arrives.
   */
  private int accentColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * serviceBound follows the connection callbacks, while serviceBindRequested records that
   * bindService was called; onStart binds only when both are false and onStop resets both.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * Each flag gates both the context-menu entry it names and its handler in onContextItemSelected;
   * shareIconEnabled decides whether the share action stays in the options menu.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareIconEnabled = true;
  /**
   * Current phase of the blinking time label; flipped on each blink tick.
   */
  private boolean titleBlinkOn = false;
  /**
   * Built on the thread that creates the activity, the main thread, so runnables posted to it show
   * and remove dialogs on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation at creation, from the default display.
   */
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is played once,
   * by whichever of onServiceConnected or refreshPlaylistView first finds both the playlist and
   * the service, then reset to -1.
   */
  private int autoPlayTrack = -1;
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The service object is taken from the binder's reference; the code below still checks
      // audioService for null before using it.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      // Redraws seek bar, title and buttons now that service state can be read.
      refreshPlaybackUi();
      // A service already paused on this playlist resumes the blinking time label, matching what
      // the Paused broadcast would do.
      if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
        startBlinking();
      }
      // If the service already holds a non-empty playlist that isSameAs this one, the activity
      // adopts the service's instance so both share one current index and player state. A service
      // holding an unrelated non-empty playlist is left alone, and a missing or empty one is
      // replaced by this activity's playlist.
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if (playlist.isSameAs(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // The adapter is repointed at the adopted instance so the list shows the service's
            // current track.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        }
        // An explicit AutoPlayTrack wins over playFirstPending. For example with autoPlayTrack 3,
        // playTrack(3) runs and both requests are cleared, so refreshPlaylistView will not start a
        // track again.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          playFirstPending = false;
        }
        else if (playFirstPending)
        {
          playTrack(0);
          playFirstPending = false;
        }
      }
      // Mode icons are refreshed last because getPlaylistMode and getRepeatMode can fall back to
      // the service's modes.
      updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // serviceBindRequested stays true, so onStart does not bind again until onStop has unbound.
      serviceBound = false;
    }
  };
  /**
   * Connection for AudioCacheService; on connect it keeps the service, marks it bound and prepares
   * its data files.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      // Selects the shared audio_cache.dat as the service's file first, then merges the Audio50967
      // file into it.
      cacheService.switchFile("audio_cache.dat");
      cacheService.mergeFile("Audio50967_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      // The load session goes with the cache connection.
      cacheSession = null;
    }
  };
  // Toggles the current time label on and off while playback is paused.
  private BlinkController titleBlinker = new BlinkController(new Runnable()
  {
    @Override
    public final void run()
    {
      // Nothing blinks until setCurrentTimeText has found the label.
      if (currentTimeView != null)
      {
        TextView view;
        int visibility;
        // 0 is View.VISIBLE and 4 is View.INVISIBLE; INVISIBLE keeps the label's space so the
        // controls do not shift while it blinks.
        if (titleBlinkOn)
        {
          view = currentTimeView;
          visibility = 0;
        }
        else
        {
          view = currentTimeView;
          visibility = 4;
        }
        view.setVisibility(visibility);
        titleBlinkOn = !titleBlinkOn;
      }
    }
  });
  /**
   * Advances seek bar and time label once a second. Each run reposts itself only while the service
   * reports playing, so the loop ends on its own after pause or stop and is restarted by
   * refreshPlaybackUi.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          // -1 means the service has no position; SeekBar clamps the -1 progress to its minimum
          // and the label shows 0:00.
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };
  
  /**
   * Builds the share line for one item. Title "Song" with artist "A", empty album and year "1999"
   * gives "Song (A, 1999)"; with only album "B" it gives "Song (B)". A shareable item gets a space
   * and its uri appended, and the result is wrapped in the listening_to string.
   */
  private String buildListeningText(AudioItem item)
  {
    String listeningText = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // The bracket is added only if at least one of artist, album or year is non-empty, so a
        // bare title is used unchanged.
        if (hasArtist || hasAlbum || hasYear)
        {
          String text = title + " (";
          if (hasArtist)
          {
            String withArtist = text + artist;
            text = hasAlbum ? withArtist + ", " + album : withArtist;
            if (hasYear) {
              text = text + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear) {
              text = text + year;
            }
          }
          else
          {
            text = text + album;
            if (hasYear) {
              text = text + ", " + year;
            }
          }
          title = text + ")";
        }
        listeningText = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        // With no title, the URL alone is used. With neither, the result is empty.
        String url = item.uri;
        if (url != null && url.length() > 0) {
          listeningText = item.uri;
        }
      }
    }
    // Returns an empty string, not a formatted one, when nothing was found; callers then fall back
    // to the app label.
    return listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : "";
  }
  
  /**
   * Second step of the set-as-sound chain, after write-settings access is confirmed. With storage
   * granted it acts at once; otherwise it asks, and onRequestPermissionsResult finishes the work
   * using the request code, which equals the type.
   */
  private void requestStoragePermission(int type, int track)
  {
    pendingPermissionType = type;
    pendingPermissionTrack = track;
    // Without the permission, the pending type and track are kept for the result callback.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // When Android asks for a rationale, the request waits for the user's confirmation in a
      // dialog.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // which is -1 for the positive button and -2 for the negative one; only OK goes on to
            // the system permission request, and every other way out clears the pending request.
            switch (which)
            {
            case -2:
              pendingPermissionType = -1;
              pendingPermissionTrack = -1;
              return;
            case -1:
              ActivityCompat.requestPermissions(Audio50967.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
              return;
            default:
              pendingPermissionType = -1;
              pendingPermissionTrack = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      return;
    }
    // Permission types map to sound types: 1 to 1 ringtone, 2 to 2 notification, 3 to 4 alarm. An
    // unknown type does nothing but is still cleared below.
    switch (type)
    {
    case 1:
      setAsSound(track, 1);
      break;
    case 2:
      setAsSound(track, 2);
      break;
    case 3:
      setAsSound(track, 4);
      break;
    default:
      break;
    }
    // Cleared after acting so a later permission callback cannot replay this request.
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }
  
  /**
   * Asks the playlist manager to load the saved JSON playlist no older than maxAge milliseconds;
   * onCreate and onRestart pass 86400000, one day, and onCreate passes 0 while restoring track
   * info. PlaylistManagerReceiver handles the LOADED and NOT_LOADED replies.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent("com.mivorio.dev471643.app445411.Audio50967.PlaylistManager.action.LOAD", null, this, Audio50967_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME", "Audio50967_playlist.json");
    intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }
  
  /**
   * Copies one item's info into the dialog fields that onPrepareDialog shows.
   */
  private void fillTrackInfo(AudioItem item, TrackInfo2 info)
  {
    String shoutcast;
    // The empty info is compared by identity with TrackInfo2.empty(), so only that shared instance
    // counts as no data.
    if (info != null && info != TrackInfo2.empty())
    {
      String separator = System.getProperty("line.separator");
      // A stream title is put under the item title after two line separators; for "Radio" and
      // "Song", the text is "Radio", a blank line, then "Song".
      trackTitle = info.getStreamTitle().length() > 0 ? item.title + separator + separator + info.getStreamTitle() : item.title;
      // Five lines: online or offline status, current and unique listeners, peak, maximum, and
      // bitrate, each from a string resource.
      shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
        + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
        + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
        + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
        + getString(R.string.metadata_bitrate, info.bitrate);
    }
    else
    {
      trackTitle = item.title;
      shoutcast = "";
    }
    trackShoutcast = shoutcast;
    // Artist, album and year are always cleared, so onPrepareDialog hides those rows. Only the
    // title, status block and description appear through here.
    trackArtist = "";
    trackAlbum = "";
    trackYear = "";
    trackDescription = item.description;
  }
  
  /**
   * Receives the final result of a track-info fetch. Task state is cleared at once, and the dialog
   * switch is posted to the handler so the progress dialog is removed and dialog 2 shown on the UI
   * thread.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 info)
  {
    trackInfoTask = null;
    gettingTrackInfoItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // Removing dialog 3 rather than dismissing it makes the next showDialog(3) rebuild it,
          // so its onPrepareDialog starts a new fetch.
          removeDialog(3);
          fillTrackInfo(item, info);
          // A new item starts at the top of the dialog; only a recreated dialog restores a saved
          // scroll.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }
  
  /**
   * SEQUENTIAL draws the icon in the secondary colour and SHUFFLE in the accent colour; any other
   * mode looks like SEQUENTIAL.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      switch (shuffleMode)
      {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = secondaryColor;
        break;
      case SHUFFLE:
        color = accentColor;
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Applies a shuffle mode to the activity's playlist, the service's playlist, the icon and the
   * saved preference. A non-empty message is shown as a toast.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      // When the service holds the same order as this playlist, for example the very instance just
      // shuffled, it is not shuffled a second time; otherwise it gets its own shuffle.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences preferences = getAppPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so getPlaylistMode sees the new value immediately after.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showMessage(message);
    }
  }
  
  /**
   * OFF shows the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in the
   * accent colour, and ALL_TRACKS the plain icon ending in the accent colour.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      int color;
      switch (repeatMode)
      {
      case OFF:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = secondaryColor;
        break;
      case ONE_TRACK:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = accentColor;
        break;
      case ALL_TRACKS:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = accentColor;
        break;
      default:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Applies a repeat mode to the service and the playlist, updates the icon and stores
   * REPEAT_MODE; a non-empty message becomes a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences preferences = getAppPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showMessage(message);
    }
  }
  
  /**
   * One click listener serves both buttons and tells them apart by its which argument; the cancel
   * listener covers Back and touches outside the dialog.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Shows exactly one of play and pause, whichever exists in the layout. Pause is shown only when
   * playing is true and the service holds this playlist, so another screen's playback leaves play
   * visible here.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (showPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }
  
  /**
   * False when no cache service is connected or the path is null or empty; otherwise the service
   * maps the path to a file and its existence is checked.
   */
  private boolean isCachedFileAvailable(String path)
  {
    return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
  }
  
  /**
   * True for any non-null URL other than the last one that gave no stream data.
   */
  private boolean isNewHtml(String url)
  {
    return url != null && !url.equals(lastBadHtml);
  }
  
  /**
   * First step of the set-as-sound chain on devices that need write-settings access. OK opens the
   * system MANAGE_WRITE_SETTINGS screen for this package with request code 50, and
   * onActivityResult continues to requestStoragePermission.
   */
  private void requestWriteSettingsPermission(int type, int track)
  {
    pendingPermissionType = type;
    pendingPermissionTrack = track;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -2:
          pendingPermissionType = -1;
          pendingPermissionTrack = -1;
          return;
        case -1:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev471643.app445411"));
          startActivityForResult(intent, 50);
          return;
        default:
          pendingPermissionType = -1;
          pendingPermissionTrack = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    });
  }
  
  // Hands a freshly loaded playlist to the service, keeping the track it is currently on.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Nothing happens without a service or a new playlist; when the service has no playlist yet,
    // the new one is handed over unchanged.
    if (audioService != null && newPlaylist != null)
    {
      Playlist current = audioService.getPlaylist();
      if (current != null)
      {
        Playlist.refresh();
        // If the service's playlist still matches the old playlist, only the player state is
        // copied. If it is neither that one nor isSameAs the new one, the method returns and the
        // service keeps its playlist.
        if (!current.matches(playlist))
        {
          if (!current.isSameAs(newPlaylist)) {
            return;
          }
          // The service's current index is kept only when it still points at the item the service
          // is playing. Otherwise the playing item is searched in the new list by item, then by
          // uri; an item found at 5 makes 5 the new current index.
          int index = current.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
              index = newPlaylist.indexOf(item);
              if (index == -1) {
                index = newPlaylist.indexOfUri(item.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list carries the service's player state so list rows show the right play state.
        newPlaylist.playerState = audioService.getPlayerState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }
  
  /**
   * Null or empty messages are ignored.
   */
  private void showMessage(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null) {
        // One toast is reused, so a new message replaces the one showing instead of queuing.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  /**
   * -1 means derive the accent from the toolbar theme; if the theme attribute is missing,
   * accentColor keeps its previous value. The secondary colour starts as the accent and is
   * adjusted from the toolbar theme when one exists.
   */
  private void applyToolbarColors(int color)
  {
    if (color == -1)
    {
      int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (theme != 0)
      {
        color = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme));
        accentColor = color;
      }
    }
    else
    {
      accentColor = color;
    }
    secondaryColor = accentColor;
    int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
    }
    // Playback controls, title and time labels take the accent colour; shuffle and repeat take the
    // secondary colour until updateModeIcons recolours them by mode.
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(accentColor);
    }
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(accentColor);
    }
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(accentColor);
    }
  }
  
  /**
   * Checks run in order: external storage mounted, playlist present, index valid, item not a live
   * stream, and a phone service for type 1. Each failure shows a long toast; when all pass,
   * SetRingtoneService is started with the item, the playlist folder and the type.
   */
  private void setAsSound(int index, int type)
  {
    // "mounted" is the value of Environment.MEDIA_MOUNTED.
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem item;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        } else {
          item = null;
        }
        if (item != null)
        {
          if (item.source.isLiveStream())
          {
            // getSoundTypeName throws for types other than 1, 2 and 4, so callers here pass only
            // those.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasPhoneService() && type == 1)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev471643.app445411.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev471643.app445411.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev471643.app445411.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
  }
  
  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }
  
  /**
   * Makes index current and starts the service on it, provided the adapter has an item at that
   * index and a service object exists.
   */
  private void playTrack(int index)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);
      // The service is started, not only bound, so playback continues when this activity unbinds
      // in onStop.
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev471643.app445411.extra.TRACK_INDEX", index);
      startService(intent);
      // Forces setTrackTitle to look the title view up again.
      trackTitleView = null;
      // After a disconnect the service object is still known but not bound; binding again lets
      // onServiceConnected refresh the UI, otherwise the UI is refreshed now.
      if (!serviceBound)
      {
        serviceBindRequested = true;
        // Binding creates the service if it is not running.
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }
  
  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }
  
  /**
   * Returns "audio_event".
   */
  private static String getAnalyticsEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Maps sound types 1, 2 and 4 to their display names; any other type throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int type)
  {
    int resId;
    switch (type)
    {
    case 1:
      resId = R.string.ringtone;
      break;
    case 2:
      resId = R.string.notification_sound;
      break;
    case 4:
      resId = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }
  
  /**
   * statusText is set before the view lookup, so the text is remembered even when the title view
   * cannot be found.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }
  
  /**
   * Sets a freshly built template as the manager's current playlist before starting EXPAND with
   * the track resource arrays. SAVE_AFTER_EXPANDING asks the manager to save afterwards, and the
   * PLAYLIST_EXPANDED broadcast stops the refresh animation started here.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev471643.app445411.Audio50967.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio50967_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio50967/playlist_410369_341420_50967";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();
    Audio50967_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILES_RES_ID", R.array.Audio50967_track_files);
    intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio50967_track_titles);
    intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio50967_track_descriptions);
    intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio50967_track_types);
    intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME", "Audio50967_playlist.json");
    intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }
  
  /**
   * The adapter is created once and afterwards only repointed at the current playlist, so list and
   * adapter stay in one instance. The saved first visible row is restored, then any pending
   * autoplay is acted on.
   */
  private void refreshPlaylistView()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio50967));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // getPreferences is per activity, separate from getAppPrefs, and holds the list position
    // written by saveListState.
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // && binds tighter than ||: the track plays when the service is active, or when it is
        // paused on a different playlist. A paused service on this same playlist is left paused.
        if (audioService.isActive() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        // The request is dropped even when the conditions above refused to play, so it is never
        // retried.
        autoPlayTrack = -1;
      }
      else
      {
        if (!playFirstPending) {
          return;
        }
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isActive() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      playFirstPending = false;
    }
  }
  
  /**
   * One named preferences file holds PLAYLIST_MODE and REPEAT_MODE.
   */
  private SharedPreferences getAppPrefs()
  {
    return getSharedPreferences("com.mivorio.dev471643.app445411.AudioActivity", MODE_PRIVATE);
  }
  
  /**
   * Reads REPEAT_MODE with OFF as the default; Enum.valueOf throws IllegalArgumentException for a
   * stored name that is not a constant. The playlist and service fallbacks are reached only when
   * the preferences object is null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences preferences = getAppPrefs();
    Playlist.RepeatMode repeatMode;
    if (preferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      repeatMode = null;
    }
    if (repeatMode == null)
    {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getRepeatMode();
      }
      repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }
  
  /**
   * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    SharedPreferences preferences = getAppPrefs();
    Playlist.ShuffleMode shuffleMode;
    if (preferences != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      shuffleMode = null;
    }
    if (shuffleMode == null)
    {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }
  
  /**
   * Saves the first fully visible row, using 0 when none is fully visible (-1), plus the
   * playlist's player state and current track. Nothing is saved before the layout manager exists.
   */
  private void saveListState()
  {
    if (layoutManager != null)
    {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * True only when the service's playlist isSameAs this activity's playlist.
   */
  private boolean isPlayingThisPlaylist()
  {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }
  
  /**
   * From Android 6.0 (API 23), changing system sounds needs the user's write-settings grant;
   * earlier versions always allow it.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  private boolean hasPhoneService()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing telephony service counts as having a phone. PHONE_TYPE_NONE marks a device
    // without calling, where a ringtone cannot be set.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
  
  /**
   * Shows the refresh spinner when the menu item exists; otherwise startProgressWhenReady makes
   * onCreateOptionsMenu start it later.
   */
  private void startRefreshAnimation()
  {
    boolean startWhenReady;
    if (refreshItem != null)
    {
      refreshItem.expandActionView();
      startWhenReady = false;
    }
    else
    {
      startWhenReady = true;
    }
    startProgressWhenReady = startWhenReady;
  }
  
  private void resetSeekBar()
  {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }
  
  /**
   * Clearing the flag also cancels a spinner that was still waiting for the menu.
   */
  private void stopRefreshAnimation()
  {
    if (refreshItem != null) {
      refreshItem.collapseActionView();
    }
    startProgressWhenReady = false;
  }
  
  /**
   * Looks the seek bar up on every call because onStop nulls it. With this playlist in the service
   * it shows duration, position and title and restarts the one-second updater while playing;
   * otherwise it disables the bar, zeroes the labels, shows no_track and stops blinking.
   */
  private void refreshPlaybackUi()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService != null && isPlayingThisPlaylist())
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration());
          // The service's title replaces the label only when no title view, no text, or the
          // no_track text is present, so a now-playing or error text is kept.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getTrackTitle());
          }
          int position = audioService.getPosition();
          String positionText;
          if (position != -1)
          {
            seekBar.setProgress(position);
            positionText = TimeFormatter.format(position);
          }
          else
          {
            seekBar.setProgress(0);
            positionText = "0:00";
          }
          setCurrentTimeText(positionText);
          int duration = audioService.getDuration();
          // -1 duration from the service shows 0:00.
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        // A fresh listener is set on each refresh; it reads audioService when a change arrives, so
        // it follows later service changes.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only user drags seek; progress set by the updater or by broadcasts is ignored. A
            // drag while another playlist plays moves only the label.
            if (fromUser && audioService != null)
            {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      resetBlinking();
      // The layout must provide R.id.recycler; this and several other methods call recyclerView
      // without a null check.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
  
  /**
   * The playlist is handed to the manager through its static current-playlist slot before the SAVE
   * intent starts.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev471643.app445411.Audio50967.PlaylistManager.action.SAVE", null, this, Audio50967_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME", "Audio50967_playlist.json");
    Audio50967_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  
  private void startBlinking()
  {
    if (titleBlinker != null) {
      titleBlinker.start();
    }
  }
  
  /**
   * After stopping, the label is forced visible because the blinker may have left it invisible.
   */
  void resetBlinking()
  {
    if (titleBlinker != null && currentTimeView != null)
    {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  private void updateModeIcons()
  {
    updateShuffleIcon(getPlaylistMode());
    updateRepeatIcon(getRepeatMode());
  }
  
  /**
   * Negative positions are ignored.
   */
  @Override
  public final void onTrackClick(int position)
  {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Each entry's group id selects the action and its item id carries the track position, which
   * onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An
   * invalid position adds nothing.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        // Track info is offered only for an existing item.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry appears only on devices with a phone type.
      if (ringtoneMenuEnabled && hasPhoneService()) {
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
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio50967_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  /**
   * Class names read from the activity_000_classes array.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  /**
   * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
   * access is now granted and a request is pending it moves to the storage step; if not, the
   * request is dropped. The base class sees every result.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
          requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
        }
      }
      else
      {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Routes the control buttons. Play, pause and stop need a service object; prev and next go to
   * the service when it plays this playlist and otherwise only move the playlist cursor and redraw
   * the list.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Play resumes at the playlist's current index, or 0 without a playlist, with
          // PLAYER_TYPE 0.
          intent.putExtra("com.mivorio.dev471643.app445411.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev471643.app445411.extra.PLAYER_TYPE", 0);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          return;
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          return;
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          return;
        }
      }
      else
      {
        if (id == R.id.prev)
        {
          if (isPlayingThisPlaylist())
          {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            return;
          }
          if (playlist != null)
          {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.next)
        {
          if (isPlayingThisPlaylist())
          {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            return;
          }
          if (playlist != null)
          {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.indicator_shuffle)
        {
          // The shuffle button toggles between SEQUENTIAL and SHUFFLE using the saved mode.
          if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
          {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            return;
          }
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          return;
        }
        if (id == R.id.indicator_repeat)
        {
          // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
          Playlist.RepeatMode repeatMode = getRepeatMode();
          switch (repeatMode)
          {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            return;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            return;
          default:
            return;
          }
        }
      }
    }
  }
  
  /**
   * The item id is the track position and the group id the action; -1 goes to the base class.
   * Every handled group ends in return true. A break menuGroups skips the analytics lookups, which
   * only a plain break of the inner switch reaches.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId != -1)
    {
      int groupId = item.getGroupId();
      if (groupId != 6)
      {
        Intent intent = null;
        boolean changed = false;
        menuGroups:
        switch (groupId)
        {
        case 1:
          if (ringtoneMenuEnabled)
          {
            // Write-settings access is checked before storage, so the storage step runs after the
            // settings screen returns when access was missing.
            if (canWriteSettings())
            {
              requestStoragePermission(1, itemId);
              return true;
            }
            requestWriteSettingsPermission(1, itemId);
            return true;
          }
          break;
        case 2:
          if (notificationMenuEnabled)
          {
            if (canWriteSettings())
            {
              requestStoragePermission(2, itemId);
              return true;
            }
            requestWriteSettingsPermission(2, itemId);
            return true;
          }
          break;
        case 3:
          if (alarmMenuEnabled)
          {
            if (canWriteSettings())
            {
              requestStoragePermission(3, itemId);
              return true;
            }
            requestWriteSettingsPermission(3, itemId);
            return true;
          }
          break;
        case 4:
          if (shareMenuEnabled)
          {
            if (playlist != null)
            {
              AudioItem selected = playlist.getItem(itemId);
              if (selected != null)
              {
                String text = buildListeningText(selected);
                // An item that yields no text shares the listening_to string with the app label.
                String shareText = text.length() == 0 ? getString(R.string.listening_to, AppLabels.getLabel(this, appNameResId)) : text;
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null)
            {
              startActivity(intent);
              return true;
            }
          }
          break;
        default:
          switch (groupId)
          {
          case 11:
            if (playlist != null)
            {
              AudioItem selected = playlist.getItem(itemId);
              if (selected != null && selected.isCacheable() && !selected.source.isLiveStream())
              {
                // Each PendingIntent gets its own request code from IdGenerator.next(). Otherwise
                // an existing PendingIntent with an equal intent would be reused instead of a new
                // one.
                int requestCode = IdGenerator.next();
                Playlist current = playlist;
                String title = selected.title;
                // This intent plays the downloaded track at itemId once the cache service fires
                // it, and carries the playlist id, the manager's action prefix, the title when
                // present, and a pending load intent so the playlist can be loaded first.
                Intent playIntent = new Intent("com.mivorio.dev471643.app445411.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev471643.app445411.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.mivorio.dev471643.app445411.extra.PLAYER_TYPE", 0);
                if (current != null) {
                  playIntent.putExtra("com.mivorio.dev471643.app445411.extra.PLAYLIST_ID", current.id);
                }
                playIntent.putExtra("com.mivorio.dev471643.app445411.extra.PLAYLIST_MANAGER_PREFIX", Audio50967_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                  playIntent.putExtra("com.mivorio.dev471643.app445411.extra.TITLE", title);
                }
                Intent loadIntent = Audio50967_PlaylistManager.createLoadIntent(this, "Audio50967_playlist.json");
                playIntent.putExtra("com.mivorio.dev471643.app445411.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (service != null)
                {
                  // A connected cache service takes the download directly; otherwise a DOWNLOAD
                  // intent starts the service with the same uri and pending play intent.
                  if (cacheService != null)
                  {
                    cacheService.startDownload(selected.uri, false, true, service);
                    break;
                  }
                  Intent downloadIntent = new Intent("com.mivorio.dev471643.app445411.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev471643.app445411.extra.FROM_URI", selected.uri);
                  downloadIntent.putExtra("com.mivorio.dev471643.app445411.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.mivorio.dev471643.app445411.extra.AUTOPLAY_INTENT", service);
                  startService(downloadIntent);
                  break;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
            }
            break menuGroups;
          // Group 12 downloads without autoplay, by the same two routes as group 11.
          case 12:
            if (playlist != null)
            {
              AudioItem selected = playlist.getItem(itemId);
              if (selected != null && selected.isCacheable() && !selected.source.isLiveStream())
              {
                if (cacheService != null)
                {
                  cacheService.downloadFile(selected.uri);
                  return true;
                }
                Intent downloadIntent = new Intent("com.mivorio.dev471643.app445411.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev471643.app445411.extra.FROM_URI", selected.uri);
                downloadIntent.putExtra("com.mivorio.dev471643.app445411.extra.AUTOPLAY", false);
                startService(downloadIntent);
                return true;
              }
            }
            break menuGroups;
          // Cancelling needs a connected cache service; without one, the group returns true
          // without doing anything.
          case 13:
            if (playlist != null && cacheService != null)
            {
              AudioItem selected = playlist.getItem(itemId);
              if (selected != null)
              {
                cacheService.cancelDownload(selected.uri);
                return true;
              }
            }
            break menuGroups;
          // Groups 14 and 15 both just play the track.
          case 14:
          case 15:
            playTrack(itemId);
            break;
          // Pause applies only to the track that is current in the service's copy of this
          // playlist; other rows are ignored.
          case 16:
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
              return true;
            }
            break menuGroups;
          case 17:
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
              return true;
            }
            break menuGroups;
          // Restarts a track from the beginning. For the current track the service seeks to 0 as
          // well; for any track the cache service's stored progress for its URL is set to 0, and
          // the list redraws only when something changed.
          case 18:
            if (audioService != null && playlist != null)
            {
              if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
              {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                audioService.seekTo(0);
                if (cacheService != null) {
                  cacheService.setProgress2(playlist.getUrl(itemId), 0);
                }
                changed = true;
              }
              else if (cacheService != null)
              {
                cacheService.setProgress2(playlist.getUrl(itemId), 0);
                changed = true;
              }
              if (changed)
              {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                  adapter.notifyDataSetChanged();
                  return true;
                }
              }
            }
            break menuGroups;
          // Removes the cached copy directly when the cache service is connected, otherwise
          // through a DELETE intent.
          case 19:
            if (playlist != null)
            {
              AudioItem selected = playlist.getItem(itemId);
              if (selected != null)
              {
                if (cacheService != null)
                {
                  cacheService.removeCachedFile(selected.uri);
                  return true;
                }
                Intent deleteIntent = new Intent("com.mivorio.dev471643.app445411.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev471643.app445411.extra.FROM_URI", selected.uri);
                startService(deleteIntent);
                return true;
              }
            }
            break menuGroups;
          default:
            return super.onContextItemSelected(item);
          }
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          return true;
        }
      }
      else if (playlist != null)
      {
        AudioItem selected = playlist.getItem(itemId);
        if (selected != null)
        {
          selected.source.isLiveStream();
          gettingTrackInfoItem = selected;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }
  
  /**
   * Builds controls and list, restores saved state, then gets a playlist: from the manager when
   * the track list needs expansion, or built at once from resources otherwise. Colours are applied
   * last, after the controls exist.
   */
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio50967_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated layout keeps its own id, which onToolbarSwatchReady looks up as
      // R.id.music_controls.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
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
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appNameResId == -1) {
      appNameResId = AppLabels.getNameResId(this);
    }
    boolean restoringTrackInfo;
    if (bundle != null)
    {
      restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = bundle.getString("LastBad7Html");
      gettingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      if (gettingTrackInfoItem != null) {
        // A fetch that was running when the activity was destroyed counts as restoring track info.
        restoringTrackInfo = true;
      }
      trackTitle = bundle.getString("TrackInfoTitle");
      trackAlbum = bundle.getString("TrackInfoAlbum");
      trackArtist = bundle.getString("TrackInfoArtist");
      trackYear = bundle.getString("TrackInfoYear");
      trackShoutcast = bundle.getString("TrackInfoShoutcast");
      trackDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // Autoplay of track 0 is never requested at creation; only AutoPlayTrack starts playback.
    playFirstPending = false;
    // When the manager is not already loading, an expandable list is loaded with a one-day limit,
    // or with 0 when a track-info dialog is being restored. A plain list is built synchronously
    // from the four resource arrays.
    if (!Audio50967_PlaylistManager.isBusyLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio50967_track_types, R.array.Audio50967_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio50967/playlist_410369_341420_50967";
        Playlist.PlaylistExpander withResources = expander.withResources(this, R.array.Audio50967_track_files, R.array.Audio50967_track_titles, R.array.Audio50967_track_descriptions, R.array.Audio50967_track_types);
        withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
        withResources.shuffleMode = getPlaylistMode();
        withResources.repeatMode = getRepeatMode();
        withResources.id = getClass().getName();
        playlist = withResources.build();
        refreshPlaylistView();
      }
    }
    else
    {
      // While the manager is busy, a fresh start works out whether the list is expandable; a
      // recreated one already restored it from the bundle. The spinner resumes if an expansion is
      // running.
      if (bundle == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio50967_track_types, R.array.Audio50967_track_files);
      }
      if (Audio50967_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // The hardware volume keys control playback volume while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      lastRotation = defaultDisplay.getRotation();
    }
    // -1 derives the colours from the toolbar theme; the swatch callback can override them later.
    applyToolbarColors(-1);
  }
  
  /**
   * Dialog 2 shows track info from the inflated view kept in trackInfoView; OK or cancel clears
   * showingTrackInfo so it is not restored. Dialog 3 is the indeterminate wait while info loads.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          // Cancelling the wait aborts the task and removes the dialog, so the next request builds
          // a new dialog and starts a new fetch.
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            gettingTrackInfoItem = null;
            removeDialog(3);
          }
        }
      });
      return progressDialog;
    default:
      return super.onCreateDialog(id);
    }
  }
  
  /**
   * Keeps or drops the share and refresh items by their flags, and starts a spinner that was
   * requested before the menu existed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareIconEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        // The share action always shows in the toolbar rather than in the overflow menu.
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // refreshItem is set only here, so the spinner methods find it only after the menu is built.
    if (needRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }
  
  /**
   * cancel(true) allows the running task to be interrupted; the service reference is dropped with
   * the activity.
   */
  @Override
  protected void onDestroy()
  {
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }
  
  /**
   * Items whose handled stays false also go to the base class, as the two shuffle items do after
   * setting the mode.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    case R.id.goto_current_track:
      // The goto-current-track item only shows a toast.
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      saveListState();
      expandPlaylist();
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share:
      String text = "";
      // With a service track, the text is listening_to with the service's title unless that title
      // is empty or no_track, plus a space and the uri when shareable. Otherwise the playlist's
      // current item is used through buildListeningText.
      if (audioService != null && audioService.hasTrack())
      {
        String title = audioService.getTrackTitle();
        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
          text = getString(R.string.listening_to, title);
        }
        AudioItem current = audioService.getCurrentItem();
        if (current != null && current.isShareable())
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + current.uri;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1)
      {
        text = buildListeningText(playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, AppLabels.getLabel(this, appNameResId)) : text;
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(intent);
      handled = true;
      break;
    case R.id.shuffle_mode_off:
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    if (!handled) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }
  
  /**
   * List position and player state are saved every time the activity leaves the foreground.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    saveListState();
    retainingInstance = false;
  }
  
  /**
   * Dialog 2: each of the title, artist, album, year, status and description sections is shown
   * only when its text is non-empty, and an empty title shows track_has_no_title. Dialog 3: starts
   * the right metadata task for gettingTrackInfoItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackArtist != null && trackArtist.length() > 0)
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackAlbum != null && trackAlbum.length() > 0)
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackYear != null && trackYear.length() > 0)
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackShoutcast != null && trackShoutcast.length() > 0)
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackDescription != null && trackDescription.length() > 0)
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The saved scroll is reapplied only when a description is present.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // Posted so scrolling runs after the dialog lays out its new text;
              // ScrollView.scrollTo clamps to the content height at the moment it runs.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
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
        return;
      }
    }
    else if (id == 3)
    {
      final AudioItem pending = gettingTrackInfoItem;
      if (pending != null)
      {
        // A live stream is fetched with TrackInfoLoader unless its URL last gave no data, in which
        // case empty info is shown at once.
        if (pending.source.isLiveStream())
        {
          if (isNewHtml(pending.uri))
          {
            gettingTrackInfoItem = pending;
            MetadataFetchCallbacks callbacks = new MetadataFetchCallbacks(pending);
            TrackInfoLoader task = new TrackInfoLoader(callbacks);
            trackInfoTask = task;
            task.execute(new String[] { pending.uri });
            return;
          }
          showTrackInfo(pending, TrackInfo2.empty());
          return;
        }
        gettingTrackInfoItem = pending;
        LocalMetadataTaskCallbacks callbacks = new LocalMetadataTaskCallbacks(pending);
        // An asset is read through an AssetFileDescriptor. With playlist folder "music" and uri
        // "a.mp3" the path is "music/a.mp3"; a null or empty folder opens "a.mp3".
        if (pending.isAsset())
        {
          LocalMetadataTask task = new LocalMetadataTask(callbacks);
          trackInfoTask = task;
          try
          {
            String url = pending.uri;
            String folder = playlist != null ? playlist.folder : null;
            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // An asset that cannot be opened still closes the wait by showing empty info, posted
            // to the handler.
            e.printStackTrace();
            trackInfoTask = null;
            gettingTrackInfoItem = null;
            if (handler != null)
            {
              handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  showTrackInfo(pending, TrackInfo2.empty());
                }
              });
            }
            return;
          }
        }
        // Anything else, neither a live stream nor an asset, is read from its uri by
        // MetadataFetchTask.
        MetadataFetchTask task = new MetadataFetchTask(callbacks);
        trackInfoTask = task;
        task.execute(new String[] { pending.uri });
        return;
      }
      // With nothing pending, the wait dialog is removed; the removal is posted so it runs after
      // the current showDialog call finishes.
      if (handler != null)
      {
        handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
          }
        });
      }
    }
  }
  
  /**
   * Checks the submenu items that match the saved shuffle and repeat modes each time the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
        case ONE_TRACK:
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          checkedId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Request codes 1 to 3 are the permission types from requestStoragePermission. A grant in the
   * first result sets the pending track as ringtone, notification or alarm sound (types 1, 2, 4);
   * an empty result, which Android returns when the request is interrupted, or a denial does
   * nothing. The pending request is cleared either way.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingPermissionTrack, 1);
      }
      break;
    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingPermissionTrack, 2);
      }
      break;
    case 3:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingPermissionTrack, 4);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }
  
  /**
   * Only an expandable list is refreshed on return: a status of EXPANDED expands it again, and
   * SAVED reloads the file with the one-day limit.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio50967_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Keys here must match those read in onCreate, including LastBad7Html. The dialog's scroll is
   * read live only while it is showing; otherwise the last stored value is saved.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    if (gettingTrackInfoItem != null) {
      bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    }
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackTitle);
    bundle.putString("TrackInfoAlbum", trackAlbum);
    bundle.putString("TrackInfoArtist", trackArtist);
    bundle.putString("TrackInfoYear", trackYear);
    bundle.putString("TrackInfoShoutcast", trackShoutcast);
    bundle.putString("TrackInfoDescription", trackDescription);
    bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }
  
  /**
   * Binds with the START action only when neither bound nor already binding, then registers the
   * receivers and refreshes the playback views.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBindRequested)
    {
      serviceBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev471643.app445411.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev471643.app445411.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev471643.app445411.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev471643.app445411.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev471643.app445411.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev471643.app445411.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev471643.app445411.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev471643.app445411.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev471643.app445411.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev471643.app445411.Audio50967.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev471643.app445411.Audio50967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev471643.app445411.Audio50967.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev471643.app445411.Audio50967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev471643.app445411.Audio50967.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    refreshPlaybackUi();
  }
  
  /**
   * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
   * unbinds, and unregisters the receivers. The cached seek bar and title view are dropped so the
   * next start looks them up again.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if (playlistExpandable && !Audio50967_PlaylistManager.isBusySaving(this)) {
      savePlaylist();
    }
    if (playlistCacheTask != null)
    {
      playlistCacheTask.cancel(true);
      playlistCacheTask = null;
    }
    // A requested or completed binding is unbound. Both flags are reset so the next onStart binds again.
    if (serviceBound || serviceBindRequested)
    {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }
  
  /**
   * A background of -1 leaves the controls' colour as it is; the foreground goes to
   * applyToolbarColors, where -1 again means derive from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    if (backgroundColor != -1)
    {
      toolbarColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(foregroundColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev471643.app445411.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev471643.app445411.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Replaces the activity's playlist with what the manager loaded or expanded, keeping the saved
   * modes, and starts an expansion when nothing could be loaded.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean useForService = true;
      if ("com.mivorio.dev471643.app445411.Audio50967.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided against the playlist held before this load: the service keeps its own playlist
        // when it plays one that is not the same as the old one. Moving this below the assignment
        // would compare against the new list.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          useForService = false;
        }
        // Saved modes are read before the replacement and override whatever modes the loaded
        // playlist carried.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loaded = Audio50967_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIcons();
          // The loaded playlist, with the saved modes applied, is written back through the
          // manager.
          savePlaylist();
          if (useForService)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          refreshPlaybackUi();
          if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
            startBlinking();
          }
        }
        return;
      }
      // A missing or stale saved file falls back to expanding from the resource arrays.
      if ("com.mivorio.dev471643.app445411.Audio50967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      if ("com.mivorio.dev471643.app445411.Audio50967.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same decision as for a load, but no save follows, because the expand intent already
        // asked the manager to save, and the spinner stops.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          useForService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist expanded = Audio50967_PlaylistManager.getCurrentPlaylist();
        if (expanded != null)
        {
          playlist = expanded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIcons();
          if (useForService)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        stopRefreshAnimation();
        return;
      }
      // For ERROR, the status name comes as an extra; Enum.valueOf throws IllegalArgumentException
      // for an unknown name. Only ERROR_EXPANDING stops the spinner.
      if (!"com.mivorio.dev471643.app445411.Audio50967.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        && "com.mivorio.dev471643.app445411.Audio50967.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusName = intent.getStringExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            stopRefreshAnimation();
            return;
          default:
            return;
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Every broadcast is ignored unless the service's playlist is this one, so another screen's
   * playback does not change these controls.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev471643.app445411.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.mivorio.dev471643.app445411.extra.STATE");
        intent.getIntExtra("com.mivorio.dev471643.app445411.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlayerState.valueOf(stateName))
        {
        // Preparing already shows the pause button and zeroes the position before playback begins.
        case Preparing:
          if (audioService != null) {
            setTrackTitle(audioService.getTrackTitle());
          }
          updatePlayPauseButtons(true);
          resetBlinking();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;
        // Stopped blanks the title unless it already reads no_track.
        case Stopped:
          resetSeekBar();
          updatePlayPauseButtons(false);
          resetBlinking();
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            setTrackTitle("");
          }
          break;
        // Playing does a full refresh, which sets duration and restarts the one-second updater.
        case Playing:
          refreshPlaybackUi();
          updatePlayPauseButtons(true);
          resetBlinking();
          break;
        case Paused:
          updatePlayPauseButtons(false);
          startBlinking();
          break;
        default:
          break;
        }
        // Rows are redrawn after every state change so each shows its track's state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev471643.app445411.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.mivorio.dev471643.app445411.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.mivorio.dev471643.app445411.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.mivorio.dev471643.app445411.extra.NOW_PLAYING_TEXT");
        // Empty or missing text shows no_track; with the service stopped and a real title present,
        // incoming text blanks the title.
        if (text != null && text.length() != 0)
        {
          if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        else
        {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      if (!"com.mivorio.dev471643.app445411.broadcast.TRACK_CHANGED".equals(action)
        && "com.mivorio.dev471643.app445411.broadcast.ERROR".equals(action))
      {
        // An error message replaces the title text.
        String message = intent.getStringExtra("com.mivorio.dev471643.app445411.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }
  
  /**
   * Brings the cache service's records for each track into line with the files on disk and with
   * playback. activity must be assigned before execute, and a true result makes onPostExecute
   * redraw the list.
   */
  final class PlaylistCacheSyncTask
    extends AsyncTask
  {
    Audio50967 activity;
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist playlist = activity.playlist;
      boolean changed = false;
      if (playlist != null && activity.cacheService != null)
      {
        boolean storageAvailable = CacheSettings.isCacheEnabled();
        boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null)
        {
          boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another playlist, each item is compared with AudioItem.empty()
          // instead of a playing item.
          AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          // The cancel flag is checked before each item, so a cancel stops the pass between items.
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String url = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (activity.cacheService.isTracked(url))
              {
                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                // A record marked downloaded whose file is gone, or with caching off, loses the
                // flag; a DOWNLOADED state without the flag is confirmed when the file exists or
                // reset to NONE.
                if (cacheItem.downloaded)
                {
                  if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)))
                  {
                    activity.cacheService.setDownloaded(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                    activity.cacheService.setDownloaded(url, true);
                  } else {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto download allowed, a QUEUED cacheable non-stream track is downloaded. A
                // PLAYING or STREAMING record that is not the service's current track becomes
                // STOPPED.
                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                {
                  if (item.isCacheable() && !item.source.isLiveStream()) {
                    activity.cacheService.downloadFile(item.uri);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                {
                  activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track gets STREAMING or PLAYING while the service plays, PAUSED while
              // paused, and keeps its state when the service is stopped.
              if (samePlaylist && isCurrent)
              {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    service = activity.cacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    service = activity.cacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  service = activity.cacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setStatus(url, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without an audio service only the file checks run; playback states are left as they
          // are.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String url = item.uri;
              if (activity.cacheService.isTracked(url))
              {
                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                if (cacheItem.downloaded)
                {
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                    continue;
                  }
                  activity.cacheService.setDownloaded(url, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                    activity.cacheService.setDownloaded(url, true);
                  } else {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.cacheService;
      }
      return new Boolean(changed);
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      // The list redraws only for a pass that finished without cancel and changed something.
      if (!isCancelled() && changed && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  /**
   * Listener for live-stream info from TrackInfoLoader; it passes each result, data or not, to
   * showTrackInfo.
   */
  private class MetadataFetchCallbacks
    implements TrackInfoLoader.Listener
  {
    private final AudioItem audioItem;
    
    MetadataFetchCallbacks(AudioItem audioItem)
    {
      this.audioItem = audioItem;
    }
    
    @Override
    public void onTrackInfoLoaded(TrackInfo2 info)
    {
      // Remember the URL so the next request for it is not fetched again.
      if (info == null || info == TrackInfo2.empty()) {
        lastBadHtml = audioItem.uri;
      }
      showTrackInfo(audioItem, info);
    }
  }
  
  /**
   * Listener for asset and uri metadata tasks; each result goes to an Audio50967$17 built for the
   * same item.
   */
  private class LocalMetadataTaskCallbacks
    implements TrackInfoListener
  {
    private final AudioItem audioItem;
    
    LocalMetadataTaskCallbacks(AudioItem audioItem)
    {
      this.audioItem = audioItem;
    }
    
    @Override
    public void onTrackInfo(TrackInfo info)
    {
      new Audio50967$17(Audio50967.this, audioItem).onTrackInfo(info);
    }
  }
}
