/*
 * Loads, expands and saves playlists as queued background work of an IntentService, each job
 * started by an intent that carries an action constant and prefixed extras. onHandleIntent
 * dispatches by action to loadPlaylist, the expansion block or savePlaylist. Each job reports its
 * outcome through local broadcasts under BROADCAST_PREFIX and records a PlaylistStatus both in a
 * volatile field and in shared preferences, which the static helpers such as readStatus read back.
 * The loaded or expanded playlist is kept in a static field, so expand and save requests work on
 * whatever a previous load, expansion or setCurrentPlaylist stored there. Cancellation arrives
 * through onStartCommand on the main thread and marks the current loader and expander, which the
 * worker thread checks after each step.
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

public class Audio51143_PlaylistManager extends IntentService
{
	/**
	 * Base for BROADCAST_PREFIX and returned by getPrefix, so receivers can build actions such as
	 * this prefix plus "broadcast.PLAYLIST_LOADED".
	 */
	protected static final String ARG_PREFIX = "com.mivorio.dev471643.app445411.Audio51143.PlaylistManager.";
	/**
	 * Namespace for every extra key sent or read here; it lacks the Audio51143 segment of
	 * ARG_PREFIX, so receivers must use this exact prefix.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev471643.app445411.PlaylistManager.extra.";

    /**
     * In-memory copy of the last status passed to setStatus, used to fill the STATUS extra of
     * error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus sStatus = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader mLoader; 
	private volatile Playlist.PlaylistExpander mExpander; 
    private android.support.v4.content.LocalBroadcastManager mBroadcastManager;
    
    /**
     * Set on the main thread by onStartCommand and read by the worker thread in onHandleIntent,
     * hence volatile.
     */
    private volatile boolean mCancelled = false;

    protected static final String BROADCAST_PREFIX = ARG_PREFIX + "broadcast.";
    
	public Audio51143_PlaylistManager()
	{
		super("Audio51143_PlaylistManager");
	}

    static final String ACTION_LOAD = "com.mivorio.dev471643.app445411.Audio51143.PlaylistManager.action.LOAD";
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio51143_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        // A max age of 0 disables the age check in loadPlaylist, so intents built here accept a
        // file of any age; the one-day default in onHandleIntent applies only when this extra is
        // absent.
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist loaded = null;
		mLoader = new Playlist.PlaylistLoader();
		if (mLoader != null)
		{
			try
			{
				// The time is taken before load runs, so the age reflects when the request started
				// rather than how long reading took.
				long now = System.currentTimeMillis();
				mLoader.load(this, filename);
				// Cancelled or failed loads leave loaded null and the status unchanged, and
				// onHandleIntent then decides which broadcast to send.
				if (mLoader.isCancelled() || mLoader.hasFailed())
				{
					// cancelled
					;
				}
				else
				{
					long age = now - mLoader.timestamp;
					// Example: with maxAgeMillis 86400000 and a timestamp 1000 ms before now, age
					// is 1000 and the playlist is accepted; a timestamp later than now gives a
					// negative age and STALE.
					if (maxAgeMillis <= 0 || 0 <= age && age <= maxAgeMillis) 
					{
						loaded = mLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loaded);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}
	
	private static final String SHARED_PREFS_NAME = "com.mivorio.dev471643.app445411.Audio51143.PlaylistManager";

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Status lives in shared preferences so other components can query it through a
		// ContextWrapper without binding to this service.
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				// The stored value is an enum name written by setStatus; a name that matches no
				// constant makes valueOf throw.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Static, so the playlist outlives a single service instance and is shared with
	 * getCurrentPlaylist callers.
	 */
	private static Playlist localPlaylist = null;

	public static String getPrefix()
	{
		return Audio51143_PlaylistManager.ARG_PREFIX;
	}

    static void setCurrentPlaylist(Playlist playlist)
	{
		localPlaylist = playlist; 
	}
        
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null or empty filename, or no current playlist, ends in ERROR_SAVING plus an error
        // broadcast instead of an attempt to write.
        if (playlist == null || filename == null || "".equals(filename))
        {
            // We lack arguments needed to save the playlist
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            mLoader = new Playlist.PlaylistLoader(playlist);
            if (mLoader != null)
            {
                try
                {
                    mLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                    mBroadcastManager.sendBroadcast(intent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
        
    private static final String STATUS_KEY = "STATUS";

	private void setStatus(PlaylistStatus status)
	{
		sStatus = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(STATUS_KEY, status.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				prefsEditor.commit();
			}
		}
	}

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the failure kind from the status name recorded just before this call.
        intent.putExtra(EXTRA_PREFIX + "STATUS", sStatus.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        mBroadcastManager.sendBroadcast(intent);
    }

	/**
	 * Gets the local Playlist had by the service.
	 */
	static Playlist getCurrentPlaylist()
	{
		return localPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus st = readStatus(context);
		return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus st = readStatus(context);
		return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
	}
 
    @Override
	public void onCreate()
	{
		super.onCreate();
        mBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left running so the file is not cut off; only a pending or running
		// load is marked cancelled.
		if (sStatus != PlaylistStatus.SAVING && mLoader != null 
				&& (mLoader.isPending() || mLoader.isRunning() ))
		{
			// Loader still busy => cancel it
			mLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; 
		}
		if (mExpander != null
				&& (mExpander.isRunning() || mExpander.isPending() ))
		{
			// Expansion still running => cancel it
			mExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Status becomes LOADING before the filename is checked, so isLoadingOrExpanding
				// reports true even for a request that fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				final long maxAgeMillis = intent
						.getLongExtra(
								EXTRA_PREFIX + "MAX_AGE_MILLISECS",
								24 * 60 * 60 * 1000 // a day
								);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation of the service, loader or expander turns the outcome into
					// CANCELLED_LOADING regardless of what loadPlaylist returned.
					if (!mCancelled && (mLoader == null || !mLoader.isCancelled())
							&& (mExpander == null || !mExpander.isCancelled()))
					{
						if (playlist == null)
						{
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries FRESH, STALE, NOT_FOUND or ERROR_LOADING as set by
							// loadPlaylist, or LOADING if the load was cancelled or failed without
							// a status change.
							localIntent.putExtra(EXTRA_PREFIX + "STATUS", sStatus.name());
							localIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
			                mBroadcastManager.sendBroadcast(localIntent);
						}
						else
						{
							if (playlist != null)
							{
								Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting so a receiver calling
								// getCurrentPlaylist already sees the new playlist.
								localPlaylist = playlist;
								localIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
								localIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
				                mBroadcastManager.sendBroadcast(localIntent);
							}
						}	
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
	                }
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null)
				{
					final String playlistId = playlist.id;
				
					// Each array id defaults to 0, so callers must supply all four for
					// getStringArray to resolve them.
					final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					// Example: with no FILENAME extra the filename is null, so this is true
					// whenever SAVE_AFTER_EXPANDING is set, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					if (mCancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						if (playlist != null)
						{
							Resources res = getResources();
							if (res != null)
							{
								// Assigned to the field so onStartCommand and onDestroy can cancel
								// it while addTracks runs.
								mExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (mExpander != null)
								{
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									mExpander.author = playlist.author; 							
									mExpander.link = playlist.link;
									mExpander.description = playlist.description;
									mExpander.imageUrl = playlist.imageUrl;
									expandedPlaylist = mExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Checked after building because a cancel from the main thread can arrive
					// while tracks are added.
					if (mExpander != null && mExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
                    }
					else
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null)
							{
								Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the shared one, so a later save
								// or expand works on it.
								localPlaylist = expandedPlaylist;
								localIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
				                mBroadcastManager.sendBroadcast(localIntent);
							}
							if (saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist also sets SAVING, so this earlier call only covers the short gap
                // while arguments are read.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                savePlaylist(playlist, filename);
            }
			else if (ACTION_CANCEL.equals(action))
			{
				// no action
			}
		}
	}

	static final String ACTION_EXPAND = "com.mivorio.dev471643.app445411.Audio51143.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev471643.app445411.Audio51143.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev471643.app445411.Audio51143.PlaylistManager.action.CANCEL";
	
	/* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Handled here on the main thread because onHandleIntent runs queued intents one at a time
        // and would reach this cancel only after the running job finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            mCancelled = true;
            if (mLoader != null)
            {
                mLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (mExpander != null)
            {
                mExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent still goes to super and is queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
