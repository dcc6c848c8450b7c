/*
 * A background IntentService that loads, expands and saves one shared playlist, handling one
 * request at a time on its worker thread and reporting each outcome as a local broadcast. Every
 * step records a PlaylistStatus in a volatile field and in private shared preferences, so other
 * components can query progress through the static readStatus-based helpers. The last loaded or
 * expanded playlist lives in a static field; expand builds on it and save writes it, so a load or
 * setCurrentPlaylist must have set it first. A cancel request is caught in onStartCommand, which
 * sets a flag and cancels the active loader or expander.
 */
package com.mivorio.dev471643.app445411;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

@SuppressWarnings("unused")
public class Audio51081_PlaylistManager extends IntentService {

    /**
     * Request actions dispatched by onHandleIntent; ACTION_CANCEL is acted on earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev471643.app445411.Audio51081.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev471643.app445411.Audio51081.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev471643.app445411.Audio51081.PlaylistManager.action.SAVE";

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; it
     * is never reset, so after a cancel every later load or expand handled by this instance
     * reports cancellation.
     */
    private volatile boolean cancelled;

    private static final String ACTION_CANCEL = "com.mivorio.dev471643.app445411.Audio51081.PlaylistManager.action.CANCEL";

    /**
     * Outcome broadcasts, all sent through LocalBroadcastManager with CATEGORY_DEFAULT; ERROR
     * carries EXTRA_STATUS plus whichever of filename and playlist id are known.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev471643.app445411.Audio51081.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev471643.app445411.Audio51081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev471643.app445411.Audio51081.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev471643.app445411.Audio51081.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev471643.app445411.Audio51081.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME";
    /**
     * A max age of zero or less turns off the staleness check in loadPlaylist; the four RES_ID
     * extras are string-array resource ids read during expansion.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev471643.app445411.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev471643.app445411.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev471643.app445411.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev471643.app445411.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev471643.app445411.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev471643.app445411.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev471643.app445411.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev471643.app445411.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Volatile because onStartCommand and onDestroy cancel these objects on the main thread while
     * the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast copy
     * its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Playlist most recently loaded or expanded.
    private static Playlist currentPlaylist;

    /**
     * The name given to IntentService names its worker thread.
     */
    public Audio51081_PlaylistManager() {
        super("Audio51081_PlaylistManager");
    }

    /**
     * A max age of 0L disables the staleness check, so the file is used whatever its timestamp;
     * without this extra onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio51081_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the parsed playlist only when the load finishes without cancellation or failure and
     * the file is young enough. Otherwise it returns null and sets the status to STALE, NOT_FOUND
     * or ERROR_LOADING, or leaves it unchanged when the loader reports cancelled or failed without
     * throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before loading, so time spent reading the file does not count
                // toward its age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAge = now - loader.timestamp;
                    // Example: with maxAge 86400000 (one day) and a timestamp 90000000 ms before
                    // now, fileAge exceeds the limit and the result is STALE with no playlist; a
                    // timestamp in the future gives a negative age and is also stale.
                    if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // On success the playlist goes to AudioService here, before onHandleIntent
                        // stores and broadcasts it.
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Once the playlist is loaded, set it to be used by the AudioService.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // Must be caught before IOException, its superclass, so a missing file gets its
                // own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so any context can check progress without a reference to the
     * service; returns UNKNOWN when nothing has been stored, and valueOf throws
     * IllegalArgumentException if the stored text is not an enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev471643.app445411.Audio51081.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(status);
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        // Matches the start of every ACTION_ constant in this class but not the EXTRA_ keys.
        return "com.mivorio.dev471643.app445411.Audio51081.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that a later expand or save request will use, without a
     * load.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Wraps the playlist in a new loader in order to write it; success sets SAVED and broadcasts
     * PLAYLIST_SAVED, while a null playlist, a null or empty filename, or an IOException ends in
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit blocks until the write completes, so a readStatus call from another component sees
     * the new value by the time the following broadcast is sent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev471643.app445411.Audio51081.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so every caller sets the status before calling this.
     */
    private void broadcastError(String filename, String playlistid) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistid != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistid);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted value, not the field, so they reflect the last write from
     * any instance of the service.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING
        );

    }
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING
        );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every send depends on this manager, so broadcasts are only possible after onCreate,
        // which the framework runs before onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // Don't cancel the loader when saving.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                // Cancellation is done by writing the loader's state directly; a load in progress
                // notices it and onHandleIntent then reports CANCELLED_LOADING.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // Cancel any existing load.
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel(); // Cancel existing expansion
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always supplies 0.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked after the load returns and takes precedence over a
                    // loaded playlist; the expander check also covers an expander left from an
                    // earlier expand request.
                    if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())
                        ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is updated before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status lets receivers tell, for example, STALE from NOT_FOUND.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from a snapshot of the current playlist; with none set it ends
                // in ERROR_EXPANDING with no playlist id.
                Playlist base = currentPlaylist;
                Playlist expanded = null;
                String playlistId = null;
                if (base != null) {
                    playlistId = base.id;
                    // Missing id extras default to 0, which is never a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException; all four must be
                    // supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this empty-string test, so with the save flag set
                    // savePlaylist receives null and reports ERROR_SAVING.
                    boolean doSave = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before this point stops the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    }
                    else if (base != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(base.id, base.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = base.description;
                                expander.imageUrl = base.imageUrl;
                                expander.author = base.author;
                                expander.link = base.link;
                                // The four arrays are passed in parallel, and the new playlist
                                // keeps the base playlist's id, name, description, image, author
                                // and link.
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during the build counts as cancellation even if a playlist was
                    // produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {
                        // Order: mark EXPANDED, notify AudioService, replace the current playlist
                        // and broadcast, then optionally save, which moves the status on to SAVING
                        // and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Let the AudioService know the playlist has been expanded.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (doSave) {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself when its arguments are valid; this earlier
                // write also covers the invalid case until it turns into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread before an intent is queued, so a cancel takes effect at once instead
     * of waiting behind the running request. The cancel intent is still passed to
     * super.onStartCommand after stopSelf, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // Cancel any existing load.
            }
            if (expander != null) {
                expander.cancel(); // Cancel existing expansion
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
