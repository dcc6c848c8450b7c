/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action to
 * loadPlaylist, the expansion code or savePlaylist. Each step records its progress through
 * setStatus, which keeps the value in a field and in shared preferences so the static helpers can
 * read it from any ContextWrapper. A playlist that loads or expands successfully becomes the
 * static currentPlaylist, which a later expand or save works on. Cancel intents are caught in
 * onStartCommand on the main thread, where they set the volatile state that the worker checks once
 * loading or expansion returns.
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

public class Audio51028_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts are built on ACTION_PREFIX and extras on EXTRA_PREFIX; the two
	 * strings differ, so no extra key starts with getActionPrefix().
	 */
	public static final String ACTION_PREFIX = "com.mivorio.dev471643.app445411.Audio51028.PlaylistManager";
	public static final String EXTRA_PREFIX = "com.mivorio.dev471643.app445411.PlaylistManager";
	
	// Used when sending a Loading intent
	public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	/**
	 * Used for load only: a positive value makes loadPlaylist reject a file older than this many
	 * milliseconds, and 0 disables the check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	
	// Used when sending an Expand intent
	public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	/**
	 * Used for expand only: the save runs only if this is true and the filename extra is not the
	 * empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	/**
	 * Each of these four extras names a string-array resource; the four arrays are passed together
	 * to PlaylistExpander.addTracks, and a missing extra gives id 0.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID"; 
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID"; 
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID"; 
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	
	// Used when sending a Saving intent
	public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	
	// Used when sending a Cancel intent
	public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

	// Extras sent with the broadcasts
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    /**
     * Carries the id of the playlist concerned on loaded, expanded and error broadcasts.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    
	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	/**
	 * Sent with EXTRA_STATUS holding the status name, so receivers can tell which step failed or
	 * was cancelled.
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
	
	/**
	 * Preference key under which setStatus stores the status name, in the preferences file named
	 * ACTION_PREFIX.
	 */
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * This is static, so it outlives each service instance and is shared with setCurrentPlaylist
	 * callers. Loads and expansions replace it; expansions and saves read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, so a cancellation written on one thread must be
	 * visible on the other.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander; 
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and never cleared by this instance, so a later load or expand on the
	 * same instance reports itself cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, which runs before any onHandleIntent, so every broadcast below can use
	 * it.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	
	public Audio51028_PlaylistManager() {
		// The name passed to super names the worker thread.
		super("Audio51028_PlaylistManager");
	}
	
	/**
	 * Builds a load intent for this service with no age limit, since 0 turns off the staleness
	 * check in loadPlaylist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio51028_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No age limit
        return i;
	}
	
	// Loads the playlist from the given file; returns null if it is missing,
	// too old or loading was stopped.
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	
    	// The loader is kept in the field so that onStartCommand and onDestroy can cancel it
    	// mid-load.
    	playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
    		try {
    			// The time is taken before load, so the age is measured from the start of the
    			// request.
    			long loadTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
	        	// These early returns set no status, so the caller still sees LOADING unless it
	        	// detects the cancellation itself.
	        	if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
	        		// Loading was stopped
                    return playlist;
                }

                // We only want to load a recent playlist - so check it's not too old
                long ageMillis = loadTime - playlistLoader.timestamp;
                    // Worked example: with maxAgeMillis 86400000 and a timestamp 90000000 ms
                    // before loadTime, the file is STALE. A timestamp later than loadTime gives a
                    // negative age, which is also STALE, and maxAgeMillis 0 accepts any age. A
                    // stale file leaves playlist null.
                    if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                    	setStatus(PlaylistStatus.STALE);
        			}
        		else {
            		playlist = playlistLoader.toPlaylist(this);
            		setStatus(PlaylistStatus.FRESH);
            		
            		// We loaded a playlist successfully - so pass it on to the audio service
            		AudioService.onPlaylistLoaded(playlist);
            	}				        		
			} catch (FileNotFoundException e) {
				// A missing file is NOT_FOUND rather than an error. Either way null is returned,
				// and onHandleIntent broadcasts PLAYLIST_NOT_LOADED with this status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
    }
	
	
	/**
	 * Reads the status from shared preferences rather than from the service, so it works from any
	 * component and returns UNKNOWN when nothing has been stored yet. setStatus stores
	 * status.name(), which valueOf turns back into the constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Every ACTION_ and BROADCAST_ string starts with this prefix plus the dot, so a startsWith
	 * test on the returned value matches them all.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

	
	/**
	 * Replaces the shared playlist that ACTION_EXPAND and ACTION_SAVE work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
    // Saves the playlist and broadcasts the result
    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist, a null or empty filename, or an IOException all fall through to
    	// ERROR_SAVING and an error broadcast. Only success returns early, after broadcasting
    	// PLAYLIST_SAVED with the filename.
    	if ((playlist != null) 
    			&& (filename != null) 
    			&& !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

    		// The save reuses the playlistLoader field, and onDestroy leaves that loader alone
    		// while the status is SAVING.
    		playlistLoader = new Playlist.PlaylistLoader(playlist);
    		if (playlistLoader != null) {
        		try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// Tell interested parties about it
			        Intent intent = new Intent();
			        intent.setAction(BROADCAST_PLAYLIST_SAVED);
			        intent.addCategory(Intent.CATEGORY_DEFAULT);
			        intent.putExtra(EXTRA_FILENAME, filename);
			        localBroadcastManager.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
		}

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
	/**
	 * Updates the field that broadcastError and onDestroy read, then persists the name with
	 * commit, which writes synchronously, so a getStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	// Send a broadcast message with the current status indicating that an error has occurred
	private void broadcastError(String filename, String playlistId) {
        // Callers set the status first, since EXTRA_STATUS is taken from the current status field;
        // filename and playlist id are added only when not null.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status, so they need only a ContextWrapper and not the
	 * running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
			
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
			
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
			
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	// Use the localBroadcastManager to send updates
    @Override 
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    // Cancel any playlist load or expand
    @Override 
    public void onDestroy() {
    	// Don't stop the loader if we are saving the playlist
    	if ((status != PlaylistStatus.SAVING)
    			&& (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
    		// Cancelling means writing CANCELLED into the loader's state, the same way
    		// onStartCommand does.
    		playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
    		
    	// The expander is stopped through cancel(), which onHandleIntent then sees through
    	// isCancelled.
    	if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
    		playlistExpander.cancel();
    	}
    	
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its single worker thread for one queued intent at a time, so
		// load, expand and save never overlap; a null intent does nothing.
		if (intent != null) {
        	final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before validation, so isLoadingOrExpanding reports true while
				// the file is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // Without the extra, the limit is 86400000 ms (24 hours); createLoadIntent always
	            // sends 0.
	            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				Playlist playlist = null;
				// A null or empty filename fails at once with ERROR_LOADING, and no load is
				// attempted.
				if ((filename != null) && !"".equals(filename)) {
		        	playlist = loadPlaylist(filename, maxAgeMillis);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
		        // Cancellation takes precedence over a loaded playlist. Even when loadPlaylist
		        // returned one and has already passed it to AudioService, a set flag or a
		        // cancelled loader or expander reports CANCELLED_LOADING and the playlist is not
		        // made current.
		        if (cancelled
		        		|| ((playlistLoader != null) && playlistLoader.isCancelled())
						|| ((playlistExpander != null) && playlistExpander.isCancelled()) ) {
		        	setStatus(PlaylistStatus.CANCELLED_LOADING);
		        	broadcastError(filename, null);
		        }
		        else if (playlist != null) {
	                // Tell interested parties about it
		        	if (playlist != null) {
		        		Intent broadcastIntent = new Intent();
		        		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        		
                        // Store the loaded playlist as the "current" playlist
                        Audio51028_PlaylistManager.currentPlaylist = playlist;

		        		// The broadcast carries the filename and the playlist id. No new status is
		        		// set here, so the stored one stays FRESH from loadPlaylist.
		        		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        		localBroadcastManager.sendBroadcast(broadcastIntent);
		        	}
		        }
		        else {
		        	// Tell interested parties that the playlist failed
			        Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			        localBroadcastManager.sendBroadcast(broadcastIntent);
		        }
	        } else if (ACTION_EXPAND.equals(action)) {
	        	// Expand the current playlist with the tracks from the given resources
	        	setStatus(PlaylistStatus.EXPANDING);
	        	Playlist playlist = null;
	        	
	        	// Expansion works on the shared currentPlaylist; without one there is nothing to
	        	// expand, and ERROR_EXPANDING is broadcast with neither filename nor id.
	        	Playlist currentPlaylist = Audio51028_PlaylistManager.getCurrentPlaylist();
	        	if (currentPlaylist == null) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        		return;
	        	}
	        	// The id is taken now so that every later error broadcast names the playlist being
	        	// expanded.
	        	String playlistId = currentPlaylist.id;
	        	
	        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
	            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 
	            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); 
	            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // A null filename passes the empty-string test. If the flag is set, savePlaylist
	            // then rejects the filename and broadcasts ERROR_SAVING after the EXPANDED
	            // broadcast.
	            boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	        	
	        	// A cancel that arrives before this point stops the expansion before any resources
	        	// are read.
	        	if (cancelled) {
		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	broadcastError(null, currentPlaylist.id);			        	
		        	return;
	            }
	        	else if (currentPlaylist != null) {
	                Resources resources = getResources();
	        		if (resources != null) {
	        			// The expander is stored in the field before any work starts, so a cancel
	        			// intent can reach it through onStartCommand.
	        			playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
	        			
	    				if (playlistExpander != null) {
	                        String[] fileNames = resources.getStringArray(filesResId);
	                        String[] titles = resources.getStringArray(titlesResId);
	                        String[] descriptions = resources.getStringArray(descriptionsResId);
	                        String[] trackTypeInts = resources.getStringArray(trackTypesResId);
	                        
	                        // Copy across the settings from the current playlist
							playlistExpander.category = currentPlaylist.category;
	                        playlistExpander.author  = currentPlaylist.author;
		                    playlistExpander.imageUrl = currentPlaylist.imageUrl;
		                    playlistExpander.description = currentPlaylist.description;
							
	                        // If getResources returned null, playlist stays null and the
	                        // ERROR_EXPANDING branch below runs.
	                        playlist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypeInts).build();
	                    }
	        		}
	        	}
	            
	            // A cancel during addTracks or build shows up here and takes precedence over a
	            // built playlist.
	            if ((playlistExpander != null) && playlistExpander.isCancelled()) {
		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	broadcastError(null, playlistId);			        	
	            }
	            else if (playlist != null) {
		        	// The steps run in this order: status, then AudioService, then the current
		        	// playlist and broadcast, then the optional save, which moves the status on to
		        	// SAVING and then SAVED or ERROR_SAVING.
		        	setStatus(PlaylistStatus.EXPANDED);
	
	                // Let the audio service know about the expansion
	                AudioService.onPlaylistExpanded(playlist);
	                	
                	// Tell interested parties about it
		        	if (playlist != null) {
		        		Intent broadcastIntent = new Intent();
		        		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        		
		        		// Store the expanded playlist as the current playlist
		        		Audio51028_PlaylistManager.currentPlaylist = playlist;
		        		
	                    // Unlike the loaded broadcast, this one carries only the playlist id and
	                    // no filename.
	                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        		localBroadcastManager.sendBroadcast(broadcastIntent);
		        	}
		        	
	        		// Do we need to save the playlist as well?
	        		if (saveAfterExpanding) {
	        			savePlaylist(playlist, filename);
	        		}
	            }
	            else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, playlistId);
	            }
	        }
	        else if (ACTION_SAVE.equals(action)) {
	        	// Saves whatever playlist is current; if it is null, savePlaylist reports
	        	// ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	savePlaylist(Audio51028_PlaylistManager.getCurrentPlaylist(), filename);
	        }
	        else if (ACTION_CANCEL.equals(action)) {
	        	// Cancellation is handled in onStartCommand
	        }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread for each start request before the intent is queued, so a
		// cancel takes effect while the worker is still busy with an earlier intent.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancel any loading or expanding
			cancelled = true;
			
            // Stop the playlist loader
            if (playlistLoader != null) {
            	// Unlike in onDestroy, the loader is cancelled here even while it is saving.
            	playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            
            if (playlistExpander != null) {
            	playlistExpander.cancel();
            }
            
            // stopSelf() stops the service, which leads to onDestroy.
            stopSelf();
        }

    	// The cancel intent is still passed to super and queued, and onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
	}


	
}
