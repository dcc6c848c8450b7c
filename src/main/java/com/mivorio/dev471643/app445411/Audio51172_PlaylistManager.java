/*
 * Loads, expands and saves a playlist on the worker thread of an IntentService, driven by LOAD,
 * EXPAND, SAVE and CANCEL actions. Each step records its progress as a PlaylistStatus, both in a
 * field and in private SharedPreferences, so the static helpers such as readStatus can tell other
 * components whether work is under way. A loaded or expanded playlist is kept in a static shared
 * field that EXPAND and SAVE then read, so a LOAD normally comes first. Results go out as local
 * broadcasts carrying the file name, playlist id or status name. CANCEL is acted on in
 * onStartCommand on the main thread, which sets a flag and cancels the current loader or expander.
 */
package com.mivorio.dev471643.app445411;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio51172_PlaylistManager extends IntentService {
  /**
   * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
   * broadcast read it, so the status must be set before those broadcasts are sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Volatile because onStartCommand and onDestroy read and change it on the main thread while
   * onHandleIntent assigns it on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Only ever set to true in this class, by a CANCEL in onStartCommand; it is never cleared.
   */
  private volatile boolean cancelled;

  /**
   * Static so the playlist outlives a single service instance and can be handed from a LOAD to a
   * later EXPAND or SAVE, and to receivers of the broadcasts.
   */
  private static Playlist sharedPlaylist;
  private LocalBroadcastManager broadcastManager;

  public Audio51172_PlaylistManager() {
    super("Audio51172_PlaylistManager");
  }

  /**
   * Sets the max age to 0, which turns off the staleness check in loadPlaylist; without this
   * extra, onHandleIntent falls back to one day.
   */
  static Intent createLoadIntent(final Context context, final String fileName) {
    final Intent intent = new Intent("com.mivorio.dev471643.app445411.Audio51172.PlaylistManager.action.LOAD", null,
        context, Audio51172_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns a playlist only on the fresh path; it returns null when the load is cancelled, fails,
   * is stale, is not found or throws. On cancel or failure without an exception, the status is
   * left as LOADING.
   */
  private Playlist loadPlaylist(final String fileName, final long maxAgeInMs) {
    loader = new Playlist.PlaylistLoader();
    Playlist playList = null;

    if (loader != null) {
      try {
        // The time is taken before loading, so the age is measured from when the load started.
        final long currentTimeInMs = System.currentTimeMillis();
        loader.load(this, fileName);

        if (!loader.isCancelled() && !loader.hasFailed()) {
          final long ageInMs = currentTimeInMs - loader.timestamp;

          // Example: with a max age of 86,400,000 ms and a file timestamp 90,000,000 ms in the
          // past, the age exceeds the limit, so the status becomes STALE and null is returned. A
          // timestamp in the future gives a negative age and is also stale.
          if (maxAgeInMs > 0 && (ageInMs < 0 || ageInMs > maxAgeInMs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playList = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent sends its PLAYLIST_LOADED broadcast.
            AudioService.onPlaylistLoaded(playList);
          }
        }
      } catch (final FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to get
        // NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playList;
  }

  /**
   * Reads the same preferences file and key that setStatus writes, and returns UNKNOWN when
   * nothing has been stored yet. Enum.valueOf throws IllegalArgumentException for a label that
   * matches no constant.
   */
  static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
    PlaylistStatus statusEnum = PlaylistStatus.UNKNOWN;

    final SharedPreferences preferences = contextWrapper.getSharedPreferences(
        "com.mivorio.dev471643.app445411.Audio51172.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null) {
      if (preferences.contains("STATUS")) {
        final String statusLabel = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        statusEnum = PlaylistStatus.valueOf(statusLabel);
      }
    }

    return statusEnum;
  }

  /**
   * Shared prefix of the action and broadcast names used in this class.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev471643.app445411.Audio51172.PlaylistManager.";
  }

  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }

  static void setSharedPlaylist(final Playlist playList) {
    sharedPlaylist = playList;
  }

  /**
   * The error flag starts true and is cleared only after save returns. A null playlist, a null or
   * empty name, or an IOException therefore ends in ERROR_SAVING and an ERROR broadcast that
   * carries the file name, which may be null.
   */
  private void savePlaylist(final Playlist playList, final String fileName) {
    boolean error = true;

    if (playList != null && fileName != null && !"".equals(fileName)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playList);

      if (loader == null) {
        return;
      }
      try {
        loader.save(this, fileName);
        error = false;
        setStatus(PlaylistStatus.SAVED);

        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev471643.app445411.Audio51172.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
      } catch (final IOException e) {
        e.printStackTrace();
      }
    }

    if (error) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  private void setStatus(final PlaylistStatus statusValue) {
    status = statusValue;

    final SharedPreferences preferences = getSharedPreferences(
        "com.mivorio.dev471643.app445411.Audio51172.PlaylistManager", MODE_PRIVATE);
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", statusValue.name());
        // commit writes synchronously, so the new status is already stored when readStatus is next
        // called from another component.
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status name, so callers set the failure status just before calling this.
   */
  private void broadcastError(final String fileName, final String playlistId) {
    final Intent intent = new Intent();
    intent.setAction("com.mivorio.dev471643.app445411.Audio51172.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.STATUS", status.name());

    if (fileName != null) {
      intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME", fileName);
    }

    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }

    broadcastManager.sendBroadcast(intent);
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    // Determine if we are already busy...
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While SAVING, the loader holds the playlist being saved and is left alone. Otherwise a
    // pending or running load is marked cancelled by setting its state directly.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if ("com.mivorio.dev471643.app445411.Audio51172.PlaylistManager.action.LOAD".equals(action)) {
        // <...>.PlaylistManager.action.LOAD ACTION
        setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME");
        // The default of 24*60*60*1000 is 86,400,000 ms, one day, and fits in an int before it is
        // widened to long.
        final long maxAgeInMs = intent.getLongExtra(
            "com.mivorio.dev471643.app445411.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

        if (fileName != null && !"".equals(fileName)) {
          final Playlist playList = loadPlaylist(fileName, maxAgeInMs);

          // Check if we were cancelled...
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          } else {
            if (playList != null) {
              // Broadcast PLAYLIST_LOADED event...
              if (playList != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev471643.app445411.Audio51172.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is set before the broadcast goes out, so receivers can fetch
                // it with getSharedPlaylist.
                Audio51172_PlaylistManager.setSharedPlaylist(playList);
                broadcastIntent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME", fileName);
                broadcastIntent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.PLAYLIST_ID", playList.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
            } else {
              // Broadcast PLAYLIST_NOT_LOADED event...
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.mivorio.dev471643.app445411.Audio51172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status here is whatever loadPlaylist left behind: STALE, NOT_FOUND,
              // ERROR_LOADING, or still LOADING if the loader failed or was cancelled without an
              // exception.
              broadcastIntent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.STATUS", status.name());
              broadcastIntent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME", fileName);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      } else if ("com.mivorio.dev471643.app445411.Audio51172.PlaylistManager.action.EXPAND".equals(action)) {
        // <...>.PlaylistManager.action.EXPAND ACTION
        setStatus(PlaylistStatus.EXPANDING);
        final String playlistId;
        Playlist expandedPlaylist = null;
        // EXPAND works on the playlist left by an earlier LOAD or EXPAND. Without one, it ends in
        // ERROR_EXPANDING with no id.
        Playlist playList = Audio51172_PlaylistManager.getSharedPlaylist();

        if (playList != null) {
          playlistId = playList.id;
          // The four resource ids name string arrays that are passed in order to addTracks as
          // files, titles, descriptions and track types.
          final int filesResId = intent.getIntExtra(
              "com.mivorio.dev471643.app445411.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra(
              "com.mivorio.dev471643.app445411.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra(
              "com.mivorio.dev471643.app445411.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra(
              "com.mivorio.dev471643.app445411.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String saveToFileName = intent.getStringExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME");
          // Saving needs the flag to be true and a name other than the empty string. A null name
          // passes this check, and savePlaylist then reports ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(saveToFileName)
              && intent.getBooleanExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          // A CANCEL that arrived before expansion starts ends the request here, without building
          // anything.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playList.id);
            return;
          } else {
            if (playList != null && (playList != null)) {
              final Resources resources = getResources();
              if (resources != null) {
                // A new expander is created for each request and stored in the field, so
                // onStartCommand and onDestroy can cancel it while addTracks runs.
                expander = new Playlist.PlaylistExpander(playList.id, playList.name);
                if (expander != null) {
                  final String[] rFiles = resources.getStringArray(filesResId);
                  final String[] rTitles = resources.getStringArray(titlesResId);
                  final String[] rDescriptions = resources.getStringArray(descriptionsResId);
                  final String[] rTrackTypes = resources.getStringArray(trackTypesResId);
                  expander.description = playList.description;
                  expander.category = playList.category;
                  expander.author = playList.author;
                  expander.imageUrl = playList.imageUrl;
                  // The metadata is copied from the source playlist, so the expanded playlist
                  // keeps the same id, name, description, category, author and image.
                  expandedPlaylist = expander.addTracks(rFiles, rTitles, rDescriptions, rTrackTypes).build();
                }
              }
            }
          }

          // The expander may have been cancelled from the main thread while it built the playlist;
          // that takes priority over a non-null result.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else {
            if (expandedPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              AudioService.onPlaylistExpanded(expandedPlaylist);

              // Broadcast PLAYLIST_EXPANDED event...
              if (expandedPlaylist != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev471643.app445411.Audio51172.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced with the expanded one, so a later SAVE writes
                // the expanded tracks.
                Audio51172_PlaylistManager.setSharedPlaylist(expandedPlaylist);
                broadcastIntent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }

              if (saveAfterExpanding) {
                // The save runs on the same worker thread after the broadcast, so the status goes
                // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                savePlaylist(expandedPlaylist, saveToFileName);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.mivorio.dev471643.app445411.Audio51172.PlaylistManager.action.SAVE".equals(action)) {
        // <...>.PlaylistManager.action.SAVE ACTION
        setStatus(PlaylistStatus.SAVING);
        final Playlist playList = Audio51172_PlaylistManager.getSharedPlaylist();
        final String fileName = intent.getStringExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME");
        // Saves whatever shared playlist is current; if there is none, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(playList, fileName);
      } else if ("com.mivorio.dev471643.app445411.Audio51172.PlaylistManager.action.CANCEL".equals(action)) {
        // <...>.PlaylistManager.action.CANCEL ACTION is handled in onStartCommand()
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread, so a CANCEL takes effect while the worker thread is
    // still handling an earlier intent. stopSelf leads to onDestroy. super.onStartCommand still
    // queues the CANCEL intent, and onHandleIntent then does nothing with it.
    if (intent != null
        && "com.mivorio.dev471643.app445411.Audio51172.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
