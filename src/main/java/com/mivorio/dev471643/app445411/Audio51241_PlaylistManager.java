/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests act at once in onStartCommand on the main thread. Each status change goes
 * through setStatus, which also commits it to shared preferences so the static getStatus helpers
 * can read it from other components. Results go out as local broadcasts carrying the filename,
 * playlist id or status name. A loaded playlist is kept in a static field. An expand request later
 * reads that field, rebuilds the playlist with tracks from string-array resources and replaces it,
 * and a save request writes it out.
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

/**
 * An {@link IntentService} subclass for handling asynchronous requests to manipulate lists of tracks.
 * <p/>
 */
public class Audio51241_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives this service instance: a load sets it, an expand reads and replaces
     * it, a save writes it out, and other classes reach it through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Loader of the current load or save; volatile because onStartCommand and onDestroy on the
     * main thread mark it cancelled while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Kept in memory for broadcasts and for onDestroy; setStatus mirrors every change into shared
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared, so once it is set, every later load or
     * expand request handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    private static final String ACTION_SAVE = "com.mivorio.dev471643.app445411.Audio51241.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.mivorio.dev471643.app445411.Audio51241.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev471643.app445411.Audio51241.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev471643.app445411.Audio51241.PlaylistManager.action.CANCEL";

    public static final String ACTION_SAVED = "com.mivorio.dev471643.app445411.Audio51241.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_LOADED = "com.mivorio.dev471643.app445411.Audio51241.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_NOT_LOADED = "com.mivorio.dev471643.app445411.Audio51241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_EXPANDED = "com.mivorio.dev471643.app445411.Audio51241.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = "com.mivorio.dev471643.app445411.Audio51241.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLIS = "com.mivorio.dev471643.app445411.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev471643.app445411.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev471643.app445411.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev471643.app445411.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev471643.app445411.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev471643.app445411.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev471643.app445411.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev471643.app445411.PlaylistManager.extra.STATUS";

    private static final String PREFS_NAME = "com.mivorio.dev471643.app445411.Audio51241.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Shared start of every action and broadcast action string above, but not of the extra keys;
     * returned by getActionPrefix.
     */
    private static final String PREFIX = "com.mivorio.dev471643.app445411.Audio51241.PlaylistManager.";

    /**
     * Default maximum age when a load intent carries no max-age extra: 24 × 60 × 60 × 1000 =
     * 86,400,000 ms, one day, which still fits in int arithmetic before widening to long.
     */
    private static final long MAX_AGE_MILLIS = 24 * 60 * 60 * 1000;

    public Audio51241_PlaylistManager() {
        super("Audio51241_PlaylistManager");
    }

    /**
     * Creates an intent for loading a playlist.
     *
     * @param context The context to create the intent from
     * @return An intent for loading <code>path</code>
     */
    static Intent createLoadIntent(Context context, String path) {
        // A max age of 0 is treated by loadPlaylist as no limit, so loads started through this
        // helper never end as STALE.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio51241_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, path);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, (long)0);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Gets a handle to the broadcast manager
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a running or pending load is flagged
        // cancelled, and any running or pending expansion is cancelled.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending())) {
            storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed first so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, MAX_AGE_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING; for null, the error
                // broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after the load returns because a cancel arrives on the main thread while
                // loadPlaylist runs; any of the three flags, including an expander left cancelled
                // by an earlier expand in this instance, discards the result as CANCELLED_LOADING.
                if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static is replaced before the broadcast is sent, so receivers calling
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy shadows the static so the whole expansion works on one snapshot even
                // if setCurrentPlaylist is called meanwhile.
                Playlist currentPlaylist = Audio51241_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = currentPlaylist.id;
                // Missing extras default to 0, which is not a valid resource id, so getStringArray
                // would throw Resources.NotFoundException; callers must supply all four arrays.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs a non-empty filename; a null filename still passes this test, and
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                Playlist expanded = null;
                if (cancelled) {
                    // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The rebuilt playlist keeps the id, name, description, image, author and
                        // link of the current one and gets its tracks from the four resource
                        // arrays.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = currentPlaylist.description;
                            expander.imageUrl = currentPlaylist.imageUrl;
                            expander.author = currentPlaylist.author;
                            expander.link = currentPlaylist.link;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that reached the expander during addTracks or build wins over any
                // result; otherwise a null build result means ERROR_EXPANDING.
                if (expander == null || !expander.isCancelled()) {
                    // Not cancelled
                    if (expanded != null) {
                        // When saving follows, EXPANDED does not last, because savePlaylist moves
                        // the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist; the static is only
                        // replaced with it below.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio51241_PlaylistManager.currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before savePlaylist runs so onDestroy leaves the loader alone
                // during the save; a null static playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio51241_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued for onHandleIntent,
        // so a cancel takes effect while an earlier request is still being handled.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which again cancels any load or expansion still
                // running or pending.
                stopSelf();
            }
        }
        // The cancel intent is still passed to super, which queues it like any other.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only if it loaded, was not cancelled and is young enough; otherwise
     * null, with the reason left in status.
     */
    private Playlist loadPlaylist(final String filename, long maxAge) {
        Playlist result = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The time is taken before loading, so the load's own duration does not count
                // toward the age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (storage.isCancelled() || storage.hasFailed()) {
                    return result;
                }
                // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age
                // 90,000,000 exceeds maxAge, so STALE; a future timestamp gives a negative age and
                // is STALE too.
                if (maxAge > 0) {
                    long age = now - storage.timestamp;
                    if (age < 0 || age > maxAge) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                result = storage.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise writes
     * through a fresh loader and broadcasts ACTION_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing storage means a cancel arriving now flags this save loader rather than an
            // earlier load's.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so the stored status is already updated when a broadcast sent
     * right after it reaches another component.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences statusPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the failure status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the persisted status, so it answers without a running service and reflects the last
     * status any instance committed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * UNKNOWN when nothing was stored yet; valueOf expects a name written by setStatus and would
     * throw IllegalArgumentException for any other string.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }
}
