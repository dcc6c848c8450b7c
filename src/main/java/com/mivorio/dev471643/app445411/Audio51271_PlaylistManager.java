/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and writes the latest status to shared preferences so
 * the static getters can read it from any context. onHandleIntent picks the work by intent action:
 * LOAD reads a file through PlaylistLoader and applies an age limit; EXPAND builds a new playlist
 * from the static current playlist plus four string-array resources, and can then save it; SAVE
 * writes the current playlist. The static currentPlaylist carries state between requests, so
 * EXPAND and SAVE act on whatever an earlier LOAD, EXPAND or setCurrentPlaylist stored. CANCEL is
 * handled in onStartCommand on the main thread, while a request may still be running on the
 * worker.
 */
package com.mivorio.dev471643.app445411;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev471643.app445411.Playlist.PlaylistExpander;
import com.mivorio.dev471643.app445411.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio51271_PlaylistManager extends IntentService
{
	//--------
	// intent actions and extras
	//--------
	private static final String ACTION_PREFIX = "com.mivorio.dev471643.app445411.Audio51271.PlaylistManager.";
	/**
	 * Extra keys use a different prefix from the actions, so callers must use these constants
	 * rather than build the keys themselves.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev471643.app445411.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string; see the EXPAND branch.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	//--------
	// preference tags
	//--------
	private static final String PREFERENCE_FILE_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	/**
	 * The status is stored under this key as the enum constant's name, and getStatus turns it back
	 * into the enum with valueOf.
	 */
	private static final String PREF_TAG_STATUS = "STATUS";

	//--------
	// default values
	//--------
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	//--------
	// instance members
	//--------
	private volatile PlaylistLoader loader;
	/**
	 * Volatile because the builder is created on the worker thread and cancelled from
	 * onStartCommand or onDestroy on the main thread.
	 */
	private volatile PlaylistExpander builder;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the value of the last setStatus call; broadcastError and the NOT_LOADED broadcast copy
	 * its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and stays true for the rest of this service instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it is shared by every service instance and every caller of the static accessors,
	 * with no synchronisation.
	 */
	private static Playlist currentPlaylist;


	//--------
	// constructor
	//--------
	public Audio51271_PlaylistManager()
	{
		super("Audio51271_PlaylistManager");
	}

	/**
	 * Creates an intent that starts this service to load a playlist from the given file.
	 * 
	 * @param context Any Activity, Service, or Application object.
	 * @param filename The file to read from.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio51271_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a max age of zero disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;

	}

	/**
	 * Returns the loaded playlist, or null when the data is stale, the file is missing, reading
	 * fails, or the loader reports cancellation or failure; each exception case and the stale case
	 * also set a matching status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist loadedList = null;
		loader = new PlaylistLoader();


		if (loader != null)
		{
			try
			{
				// Taken before load() so the age is measured from when the request started.
				long loaderTimestamp = System.currentTimeMillis();
				loader.load(this, filename);

				// On cancel or failure the status stays LOADING and null is returned;
				// onHandleIntent then checks for cancellation itself.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: loaderTimestamp 100000 and loader.timestamp 40000 give an age of
					// 60000; with a limit of 30000 the list is reported STALE.
					long age = loaderTimestamp - loader.timestamp;

					// A limit of zero or less skips the check, which is how createLoadIntent turns
					// it off; a negative age (saved time later than now) also counts as stale.
					if (maxAgeMillisecs > 0)
					{
						if ((age < 0) || (age > maxAgeMillisecs))
						{
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}

					loadedList = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loadedList);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
	
		return loadedList;
	}


	//--------
	// static getters
	//--------
	
	/**
	 * @return Returns true if this service is currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		// Status comes from preferences, so these checks give the last value written, even after
		// the service has stopped.
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return Returns true if this service is currently loading or expanding a playlist.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as both loading here and saving in isSaving.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * @return Returns true if this service is currently saving or expanding a playlist.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * @return Returns the status of the last requested playlist. Unlike isLoading, this status 
	 *	value is still available for queries after the playlist has been expanded.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_FILE_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREF_TAG_STATUS) == true)
			{
				String statusName = prefs.getString(PREF_TAG_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name does not match any
				// PlaylistStatus constant.
				retVal = PlaylistStatus.valueOf(statusName);
			}
		}
		return retVal;
	}

	public static String getActionPrefix()
	{
		return(Audio51271_PlaylistManager.ACTION_PREFIX);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return(currentPlaylist);
	}

	static void setCurrentPlaylist(Playlist newVal)
	{
		currentPlaylist = newVal;
	}

	/**
	 * A null playlist, or a null or empty filename, produces ERROR_SAVING and an error broadcast;
	 * a successful write produces SAVED and a SAVED broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		if ((playlistToSave == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistLoader(playlistToSave);

		if (loader == null)
		{
			return;
		}

		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction(Audio51271_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(Audio51271_PlaylistManager.EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	 * commit() writes synchronously, so a getStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_TAG_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus before calling this; null
	 * arguments are left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(Audio51271_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio51271_PlaylistManager.EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			intent.putExtra(Audio51271_PlaylistManager.EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			intent.putExtra(Audio51271_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);

	}
	
	
	//--------
	// override methods
	//--------
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before any broadcast; onCreate runs before onHandleIntent receives any
		// intent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Marks an unfinished load as cancelled, but not during SAVING, so an in-progress save is not
	 * flagged as cancelled.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel any currently running loading.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			loader.state = PlaylistLoader.LoadState.CANCELLED;
		}

		if ((builder != null) && (builder.isPending() || builder.isRunning()))
		{
			builder.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread and handles one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day (1000*60*60*24 = 86400000 ms);
				// createLoadIntent passes 0 to turn the check off.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist newList = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation takes priority over the result, so a list that loaded before
					// CANCEL arrived is still reported as CANCELLED_LOADING.
					if ((cancelled) || ((loader != null) && (loader.isCancelled() == true)) || ((builder != null) && (builder.isCancelled() == true)))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (newList != null)
					{
						if (newList != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio51271_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newList);
							broadcastIntent.putExtra(Audio51271_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(Audio51271_PlaylistManager.EXTRA_PLAYLIST_ID, newList.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still
						// LOADING when the loader failed without throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio51271_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(Audio51271_PlaylistManager.EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(Audio51271_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				Playlist playlistToExpand;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newList = null;
				String filename = "";
				// Expansion works on the stored current playlist; if none is stored, the request
				// ends with ERROR_EXPANDING.
				playlistToExpand = getCurrentPlaylist();
				String playlistId = null;
				boolean savePlaylist = false;

				if (playlistToExpand != null)
				{
					playlistId = playlistToExpand.id;

					// A missing extra gives 0, which Resources.getStringArray rejects with
					// Resources.NotFoundException.
					final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING.
					savePlaylist = (("".equals(filename) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// Cancellation is checked once before the build starts; later cancellation is
					// seen through builder.isCancelled.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand == null)
					{
						newList = null;
					}
					else
					{
						final Resources loadedResources = getResources();
						if (loadedResources != null)
						{
							builder = new PlaylistExpander(playlistToExpand.id, playlistToExpand.name);

							if (builder != null)
							{
								final String files[] = loadedResources.getStringArray(filesArrayResId);
								final String titles[] = loadedResources.getStringArray(titlesArrayResId);
								final String descriptions[] = loadedResources.getStringArray(descriptionsArrayResId);
								final String trackTypes[] = loadedResources.getStringArray(trackTypesArrayResId);

								// Copies the source playlist's metadata so the expanded list keeps
								// it.
								builder.author = playlistToExpand.author;
								builder.category = playlistToExpand.category;
								builder.imageUrl = playlistToExpand.imageUrl;
								builder.description = playlistToExpand.description;
								newList = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after build() returns, so a cancel during the build is reported as
					// cancelled rather than as expanded.
					if ((builder != null) && (builder.isCancelled() == true))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newList != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the new list before listeners receive the
						// broadcast.
						AudioService.onPlaylistExpanded(newList);

						if (newList != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio51271_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the current playlist, so a later SAVE writes the expanded
							// version.
							setCurrentPlaylist(newList);
							broadcastIntent.putExtra(Audio51271_PlaylistManager.EXTRA_PLAYLIST_ID, newList.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (savePlaylist == true)
						{
							// The save runs after the EXPANDED broadcast and sends its own SAVED
							// or error broadcast.
							savePlaylist(newList, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlistToSave = getCurrentPlaylist();
				savePlaylist(playlistToSave, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is still busy with an earlier request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			cancelled = true;

			if (loader != null)
			{
				loader.state = PlaylistLoader.LoadState.CANCELLED;
			}

			if (builder != null)
			{
				builder.cancel();
			}

			// stopSelf() without a start id stops the service even if other requests are still
			// queued.
			stopSelf();
		}

		// The CANCEL intent is still queued by super and then ignored in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
