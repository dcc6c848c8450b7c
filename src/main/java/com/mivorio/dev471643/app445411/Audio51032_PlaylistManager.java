/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and keeps the latest
 * result in the static cachedPlaylist. Expand reads that cache and replaces it, and save writes
 * it, so expand and save need an earlier load or setCachedPlaylist. onHandleIntent picks a handler
 * by action. Each handler records progress through setStatus, which updates the volatile field and
 * private SharedPreferences, and the static readStatus helpers read it back without a service
 * instance. Results go out as local broadcasts carrying the filename, playlist id or status name.
 * Cancel intents are caught in onStartCommand on the main thread, so they can flag loader and
 * expander work that is already running.
 */
package com.mivorio.dev471643.app445411;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A helper IntentService subclass for handling asynchronous task requests in a service on a
 * separate handler thread.
 */
public class Audio51032_PlaylistManager extends IntentService {
    /**
     * onHandleIntent compares the incoming action against these strings; only the load intent has
     * a factory method here, createLoadIntent.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev471643.app445411.Audio51032.PlaylistManager.action.LOAD";

    private static final String EXTRA_FILENAME = "com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME";
    /**
     * Age limit in milliseconds for the stored file; when the extra is absent, onHandleIntent uses
     * one day, 24*60*60*1000 = 86,400,000 ms.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev471643.app445411.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Static, so the cached playlist outlives a single service instance; load and expand write it,
	 * while expand and save read it.
	 */
	private static Playlist cachedPlaylist;
	/**
	 * Preferences file where setStatus stores the status name under STATUS_KEY, so readStatus can
	 * see it while the service is stopped.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev471643.app445411.Audio51032.PlaylistManager";
    private static final String PREFIX = "com.mivorio.dev471643.app445411.Audio51032.PlaylistManager.";
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * these broadcasts.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev471643.app445411.Audio51032.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev471643.app445411.Audio51032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev471643.app445411.Audio51032.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev471643.app445411.Audio51032.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Every error broadcast carries EXTRA_STATUS with the current status name, for example
     * ERROR_SAVING or CANCELLED_EXPANDING.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev471643.app445411.Audio51032.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_STATUS = "com.mivorio.dev471643.app445411.PlaylistManager.extra.STATUS";

	private static final String ACTION_SAVE = "com.mivorio.dev471643.app445411.Audio51032.PlaylistManager.action.SAVE";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev471643.app445411.PlaylistManager.extra.PLAYLIST_ID";
	private static final String ACTION_EXPAND = "com.mivorio.dev471643.app445411.Audio51032.PlaylistManager.action.EXPAND";
	
	/**
	 * Honoured only when EXTRA_FILENAME is not empty, in handleActionExpand.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev471643.app445411.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Resource ids of four string arrays that are read in parallel when expanding; each id
	 * defaults to 0 when missing, so callers must supply all four.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev471643.app445411.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev471643.app445411.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev471643.app445411.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev471643.app445411.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String ACTION_CANCEL = "com.mivorio.dev471643.app445411.Audio51032.PlaylistManager.action.CANCEL";

	/**
	 * Set in onCreate; every broadcast in this class goes through it.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcast;
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while the
     * handlers run on the worker thread, and each side reads what the other writes.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * The string names the worker thread.
     */
    public Audio51032_PlaylistManager() {
        super("Audio51032_PlaylistManager");
    }

    /**
     * A zero age limit makes loadPlaylist skip the freshness check entirely.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio51032_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, playlistFilename);

        /*
        0 means always load playlist
         */
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcast = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // A loader is not cancelled during SAVING, so a save in progress can finish while the
        // service is destroyed; the expander is cancelled in any state.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                } else if (loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning()) {
                expander.cancel();
            } else if (expander.isPending()) {
                expander.cancel();
            }
        }
		super.onDestroy();
	}

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent, which is ignored here.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
    			// The status is set before the work starts, so isLoading reports true for the
    			// whole load.
    			setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                handleActionLoad(filename, maxAgeMillis);
            } else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
                handleActionExpand(intent);
            } else if (ACTION_SAVE.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                handleActionSave(filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // This runs before super queues the intent, so a cancel takes effect while an earlier
        // intent is still being handled on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // Cancel intents are also queued here and reach onHandleIntent, where they do nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handle action Load in the provided background thread with the provided
     * parameters.
     */
    private void handleActionLoad(final String filename, long maxAgeMillis) {
        // A null or empty name ends with ERROR_LOADING; a null filename is left out of the error
        // broadcast.
        if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }
        
        final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

        // Cancellation is checked before the result, so a playlist loaded just before a cancel is
        // dropped and not cached.
        if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
        } else if (playlist != null) {
        	if (playlist != null) {
	        	Intent broadcastIntent = new Intent();
	            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            // The cache is replaced before the broadcast goes out, so receivers can read it
	            // through getCachedPlaylist.
	            cachedPlaylist = playlist;
	            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            localBroadcast.sendBroadcast(broadcastIntent);
        	}
        } else {
        	// Reached when no playlist came back; the status name tells receivers why, such as
        	// STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the loader reported failure.
        	Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcast.sendBroadcast(broadcastIntent);
        }
    }

    private void handleActionExpand(Intent intent) {
    	// The expand builds on whatever the last load or expand cached; with no cache, the error
    	// broadcast has neither filename nor id.
    	Playlist playlist = cachedPlaylist;
    	Playlist expandedPlaylist = null;
        String playlistId = null;        
    	if (playlist != null) {
            playlistId = playlist.id;
            String filename;
    		int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    	int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    	int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    	int resIdTrackType = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    	
	    	filename = intent.getStringExtra(EXTRA_FILENAME);
	    	// Needs both a non-empty filename and the flag; savePlaylist still turns a null
	    	// filename into ERROR_SAVING.
	    	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    	
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
		    	Resources res = getResources();
		    	if (res != null) {
			    	// Stored in the field before addTracks runs, so a cancel from onStartCommand
			    	// or onDestroy can reach it during the build.
			    	expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
		    	    	// The four arrays go to addTracks in parallel, and the author, link,
		    	    	// description and category are copied from the source playlist.
		    	    	String[] filenames = res.getStringArray(resIdFiles);
		    	    	String[] titles = res.getStringArray(resIdTitles);
		    	    	String[] descriptions = res.getStringArray(resIdDescriptions);
                        String[] trackTypes = res.getStringArray(resIdTrackType);
                        expander.author = playlist.author;
                        expander.link = playlist.link;
                        expander.description = playlist.description;
                        expander.category = playlist.category;
		    	    	expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
		    		}
		    	}
            }

            // A cancelled expander wins over any result it built.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
    			setStatus(PlaylistStatus.EXPANDED);
	    	
                // AudioService receives the expanded playlist.
                AudioService.onPlaylistExpanded(expandedPlaylist);
	        	if (expandedPlaylist != null) {
	            	Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                // Replacing the cache means a later save or expand works on the expanded
	                // playlist.
	                cachedPlaylist = expandedPlaylist;
	                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                localBroadcast.sendBroadcast(broadcastIntent);
	        	}
	        	// Saving runs on the same worker thread, so the status moves from EXPANDED to
	        	// SAVING and then to SAVED or ERROR_SAVING.
	        	if (saveAfterExpanding) {
	        		savePlaylist(expandedPlaylist, filename);
	        	}
            } else { // no errors, but playlist not successfully expanded
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
    	} else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        }
    }

    private void handleActionSave(final String filename) {
        // This saves whatever is cached; a null cache ends with ERROR_SAVING.
        final Playlist playlist = cachedPlaylist;
        savePlaylist(playlist, filename);
    }

    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        // Replacing the field lets onStartCommand and onDestroy cancel this particular load.
        loader = new Playlist.PlaylistLoader();
    	Playlist playlist = null;
        if (loader != null) {
	    	try {
	    		// The clock is read before loading, so the age is measured from when the request
	    		// started.
	    		long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load leaves the status at LOADING and returns null.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // stopped, nothing more to do
                } else {
                    // For example, a file stamped 3,600,000 ms before now with the one-day default
                    // gives an age of 3,600,000, which is within 86,400,000, so it counts as
                    // FRESH. A timestamp later than now gives a negative age and counts as STALE
                    // unless the limit is 0 or less.
                    long oldAge = now - loader.timestamp;

                    // maxAgeMillis <= 0 signals we don't care about age of file
                    if (maxAgeMillis <= 0 || oldAge >= 0 && oldAge <= maxAgeMillis) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh loads, not stale ones.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
	    	} catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException e) {
	    		e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
		}
    	return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
            // The SAVING status also stops onDestroy from cancelling the new loader.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
	        if (loader != null) {
	        	try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
	                Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                localBroadcast.sendBroadcast(broadcastIntent);
                    return;
				} catch (IOException e) {
					e.printStackTrace();
				}
	        } else {
	            return;
	        }
	    }
        // Reached on a null playlist, a null or empty filename, or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static Playlist getCachedPlaylist() {
    	return cachedPlaylist;
	}
	
	static void setCachedPlaylist(Playlist playlist) {
		cachedPlaylist = playlist;
	}
	
	/**
	 * commit writes synchronously on the worker thread, so readStatus in another component sees
	 * the new value once this returns.
	 */
	private void setStatus(PlaylistStatus stat) {
		status = stat;
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null)
        {
        	SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, stat.name());
                editor.commit();
            }
        }
	}

    /**
     * Null arguments are left out of the intent rather than stored as null extras.
     */
    private void broadcastError(String argFilename, String argPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (argFilename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, argFilename);
        if (argPlaylistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, argPlaylistId);

        localBroadcast.sendBroadcast(broadcastIntent);
    }

	/**
	 * Returns UNKNOWN when nothing has been stored; stored values come only from stat.name() in
	 * setStatus, so valueOf maps them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null)
        {
            if (settings.contains(STATUS_KEY))
            	status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
    	return status;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Expanding counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    public static String getPrefix() {
        return PREFIX;
    }
}
