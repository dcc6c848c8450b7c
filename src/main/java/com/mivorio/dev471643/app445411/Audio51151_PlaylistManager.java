/*
 * Runs playlist work (load, expand, save) one intent at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in the field
 * and in SharedPreferences, and the static helpers read it back for any component. The playlist
 * that expand and save work on is the static currentPlaylist. Only a load or setCurrentPlaylist
 * sets it, so one of those has to happen before an expand or save can succeed. A cancel intent is
 * acted on at once in onStartCommand on the main thread. It flags the loader or expander that the
 * worker thread is using.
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

public class Audio51151_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX =
            "com.mivorio.dev471643.app445411.Audio51151.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev471643.app445411.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_NAME =
            "com.mivorio.dev471643.app445411.Audio51151.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    public Audio51151_PlaylistManager() {
        super("Audio51151_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist. An intent built without this
     * extra gets the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context owner, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, owner, Audio51151_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 means no timeout.
        return intent;
    }
    
    /**
     * Returns the loaded playlist, or null on cancel, failure, staleness or an I/O error. The
     * status records which one, except on cancel or a failure without an exception, where it is
     * left as it was. The loader is kept in the field so that onStartCommand can cancel it
     * mid-load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                // Age is measured from when this load started. For example, with a max age of
                // 86,400,000 ms and a file stamped 90,000,000 ms before the start, the age exceeds
                // the max, so the status becomes STALE and the method returns null. A negative
                // age, from a timestamp in the future, is also treated as stale.
                long playlistAge = startMillis - loader.timestamp;
                if (maxAgeMillis > 0 &&
                        (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist before onHandleIntent stores it and sends the
                // loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Reads the persisted status, so it works from any context even while the service is not
     * running. It gives UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if
     * the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper owner) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = owner.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                readStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return readStatus;
    }
    
    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE intents operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, is rejected with ERROR_SAVING, and the error
     * broadcast carries the filename as given. SAVING is set before writing so that onDestroy
     * leaves the loader alone during the save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent b = new Intent();
            b.setAction(BROADCAST_PLAYLIST_SAVED);
            b.addCategory(Intent.CATEGORY_DEFAULT);
            b.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(b);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * commit writes synchronously, so a readStatus call made after this returns already sees the
     * new value.
     */
    private void setStatus(PlaylistStatus v) {
        status = v;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS_KEY, status.name());
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * The broadcast carries the current status name as the failure reason, so callers must call
     * setStatus before this method.
     */
    private void broadcastError(String filename, String playlistId) {
        
        Intent b = new Intent();
        b.setAction(BROADCAST_ERROR);
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            b.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            b.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcaster.sendBroadcast(b);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * All three checks use the last persisted status, not this instance's field.
     */
    static boolean isExpanding(ContextWrapper owner) {
        return readStatus(owner) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper owner) {
        PlaylistStatus status = readStatus(owner);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper owner) {
        PlaylistStatus status = readStatus(owner);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    
    /**
     * builder and loader are volatile because onStartCommand and onDestroy on the main thread
     * reach them while onHandleIntent uses them on the worker thread.
     */
    private LocalBroadcastManager broadcaster;
    private volatile Playlist.PlaylistExpander builder;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and is shared with the static accessors.
     */
    private static Playlist currentPlaylist;
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The queued intent would only reach onHandleIntent after the current work finished, so
     * cancellation flags are set here instead. super still enqueues the intent, and onHandleIntent
     * then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }

                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left in its current state, so a save in progress is not
        // marked cancelled. A running or pending expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if (builder != null) {
            if (builder.isRunning() || builder.isPending()) {
                builder.cancel();
            }
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1000*60*60*24 = 86,400,000 ms. It applies only when the extra is
                // missing, which never happens with createLoadIntent because that always puts 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // < 1 day old
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked even when a playlist came back. A cancelled load
                    // therefore reports CANCELLED_LOADING and does not replace currentPlaylist.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    
                    if (newPlaylist != null) {
                        currentPlaylist = newPlaylist;
                        if (newPlaylist != null) {
                            Intent b = new Intent();
                            b.setAction(BROADCAST_PLAYLIST_LOADED);
                            b.addCategory(Intent.CATEGORY_DEFAULT);
                            b.putExtra(EXTRA_FILENAME, filename);
                            b.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(b);
                        }
                    }
                    else {
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING. It stays LOADING if the loader failed without throwing.
                        Intent b = new Intent();
                        b.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        b.addCategory(Intent.CATEGORY_DEFAULT);
                        b.putExtra(EXTRA_STATUS, status.name());
                        b.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(b);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // This local shadows the static field, which is why the assignment further down
                // uses the qualified name.
                Playlist currentPlaylist = Audio51151_PlaylistManager.this.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist newPlaylist = null;
                String nextPlaylistId = currentPlaylist.id;

                // The caller must supply all four array IDs. A missing extra reads as 0, which is
                // passed straight to getStringArray.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExtracting = false;
                // A null filename passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING.
                if (!"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExtracting = true;
                }
                
                // Checking the flag here skips building when a cancel arrived before expansion
                // began.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the current playlist's id, name and metadata,
                        // so the expanded playlist keeps the same id. Tracks are added from the
                        // four parallel resource arrays.
                        builder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (builder != null) {
                            String[] tracks = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            builder.description = currentPlaylist.description;
                            builder.imageUrl = currentPlaylist.imageUrl;
                            builder.author = currentPlaylist.author;
                            builder.category = currentPlaylist.category;
                            newPlaylist = builder.addTracks(tracks, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                    
                // The id captured before building is reported, because a cancelled build yields no
                // new playlist.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, nextPlaylistId);
                    return;
                }
                
                // Order matters: the EXPANDED status is set first, then AudioService is notified,
                // then currentPlaylist is replaced and the broadcast sent. Any save comes last and
                // writes newPlaylist directly.
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist. The static
                    // field takes the expanded one just below.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    
                    if (newPlaylist != null) {
                        Intent b = new Intent();
                        b.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        b.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio51151_PlaylistManager.this.currentPlaylist = newPlaylist;
                        b.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(b);
                    }
                    if (saveAfterExtracting) {
                        savePlaylist(newPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, nextPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static currentPlaylist holds at this moment.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }
}
