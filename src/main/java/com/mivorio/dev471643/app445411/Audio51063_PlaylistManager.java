/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a LocalBroadcastManager broadcast whose action starts with
 * getActionPrefix(). Progress is kept in the volatile status field and also committed to a private
 * SharedPreferences file under "STATUS", so the static getStatus, isLoading, isSaving and
 * isExpanding helpers can read it through any ContextWrapper. A successful LOAD or EXPAND stores
 * its result in the static currentPlaylist, and EXPAND and SAVE both read that field, so a LOAD or
 * a setCurrentPlaylist call must come before them. CANCEL is handled in onStartCommand on the main
 * thread, which sets the cancelled flag and cancels the active loader or expander while
 * onHandleIntent may still be running.
 */
package com.mivorio.dev471643.app445411;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio51063_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance; written after a successful LOAD or EXPAND
     * and by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change these
     * objects while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, in onStartCommand; a new service instance starts with it false.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate, so it is null until the service has been created.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * broadcastError copies this value into the STATUS extra, so callers set the status before
     * broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio51063_PlaylistManager() {
        super("Audio51063_PlaylistManager");
    }

    /**
     * A MAX_AGE of 0 makes loadPlaylist accept a saved file of any age; an intent without this
     * extra gets DAY_IN_MILLIS in onHandleIntent instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio51063_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null if the load was cancelled, failed, was stale, the file
     * was missing, or reading threw. Only FRESH, STALE, NOT_FOUND and ERROR_LOADING are set here;
     * after a cancel or a hasFailed() result the status stays at LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus playlistStatus;
            try {
                // The time is taken before the load starts, so the age is measured from the start
                // of the request.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        final long age = now - loader.timestamp;
                        // Example: a file saved 3,600,000 ms ago with a limit of 86,400,000 ms is
                        // fresh, and one saved 90,000,000 ms ago is stale. A negative age
                        // (timestamp in the future) is rejected unless the limit is 0 or less.
                        if (maxAgeMillis <= 0L || (age >= 0 && age <= maxAgeMillis)) {
                            playlist = loader.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is notified here, before onHandleIntent replaces
                            // currentPlaylist and broadcasts PLAYLIST_LOADED.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
                // Returning inside the try means that only the two exception paths reach the
                // setStatus call after the catches.
                return playlist;
            } catch (final FileNotFoundException e) {
                // This catch has to come before the IOException catch, because
                // FileNotFoundException is a subclass of IOException.
                playlistStatus = PlaylistStatus.NOT_FOUND;
            } catch (final IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(playlistStatus);
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus committed and returns UNKNOWN when the key is absent. Enum
     * valueOf throws IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Dropping the last character removes the prefix's trailing dot, so this opens the same
        // preferences file that setStatus writes.
        final SharedPreferences playlistManagerSP = cw.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (playlistManagerSP != null) {
            if (playlistManagerSP.contains("STATUS")) {
                status = PlaylistStatus.valueOf(playlistManagerSP.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Action names, broadcast names and the preferences file name are built from this prefix; the
     * extra keys use a different literal prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev471643.app445411.Audio51063.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio51063_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an ERROR
     * broadcast. Otherwise it moves through SAVING to SAVED with a PLAYLIST_SAVED broadcast, or to
     * ERROR_SAVING if the write throws.
     */
    private void savePlaylist(final Playlist plist, final String filename) {
        Playlist playlist;
        String fname;
        if (plist != null && filename != null && !"".equals(filename)) {
            playlist = plist;
            fname = filename;
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The write goes through the shared loader field; onDestroy leaves the loader alone while
        // the status is SAVING, so an in-progress save is not marked cancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, fname);
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME", fname);
            broadcaster.sendBroadcast(broadcastIntent);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first, then persisted with commit(), which writes synchronously, so a
     * getStatus call made right after this returns the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences playlistManagerSP = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (playlistManagerSP != null) {
            final SharedPreferences.Editor ed = playlistManagerSP.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    /**
     * A null filename or playlistId is left out of the intent rather than sent as null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(final ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, whether or not the expand request asked for a save
     * afterwards.
     */
    static boolean isSaving(final ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster has to be set here because every broadcast in onHandleIntent and
        // savePlaylist uses it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked CANCELLED unless a save is in
        // progress; a running expander is cancelled in every case.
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
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is persisted before the filename is checked, so an empty-filename
                // request briefly shows as loading before it becomes ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Any of the three cancel signals turns the outcome into CANCELLED_LOADING with an
                // ERROR broadcast, even if the playlist loaded. This includes an expander
                // cancelled by an earlier EXPAND in the same instance.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on this success path, together with the
                            // PLAYLIST_LOADED broadcast.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The STATUS extra tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING, or LOADING when the loader failed without throwing.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The expansion works from a snapshot of currentPlaylist taken at the start of the
                // request; a null snapshot ends with ERROR_EXPANDING and no playlist id.
                final Playlist playlistToExpand = currentPlaylist;
                String playlistid = null;
                if (playlistToExpand != null) {
                    playlistid = playlistToExpand.id;
                    // Each resource id defaults to 0 when its extra is missing, and getStringArray
                    // throws Resources.NotFoundException for an id it cannot resolve.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME");
                    // Only an empty filename turns saving off here; a null filename with the flag
                    // set reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // The cancelled flag is checked once, before the expander is built; a later
                    // CANCEL is caught by the expander check further down.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before the tracks are added, so
                            // onStartCommand and onDestroy can cancel it while it works.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                final String[] files;
                                final String[] titles;
                                final String[] descriptions;
                                final String[] trackTypes;
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);

                                expander.description = playlistToExpand.description;
                                expander.author = playlistToExpand.author;
                                expander.category = playlistToExpand.category;
                                expander.imageUrl = playlistToExpand.imageUrl;
                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types; the expander gets the original
                                // playlist's id, name and metadata.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // If the expander was cancelled, the result is reported as CANCELLED_EXPANDING
                    // even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistid);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. The
                        // static field is replaced with the expanded one only after this call.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the PLAYLIST_EXPANDED broadcast, so the status moves
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistid);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as CANCEL is delivered, so it reaches a loader or
        // expander that is working on an earlier intent. stopSelf() leads to onDestroy, and the
        // super call still queues the CANCEL intent, which onHandleIntent ignores.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state= Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
