package com.mivorio.dev471643.app445411;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev471643.app445411.Playlist.PlaylistExpander;
import com.mivorio.dev471643.app445411.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Used to load, expand, and save playlists.
 */
public class Audio51243_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX =
			"com.mivorio.dev471643.app445411.Audio51243.PlaylistManager.";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_PREFIX =
			"com.mivorio.dev471643.app445411.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * ACTION_PREFIX is a compile-time constant, so getActionPrefix() already returns it during
	 * static initialisation. Broadcast actions therefore share the action prefix.
	 */
	private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String PREFS_NAME =
			"com.mivorio.dev471643.app445411.Audio51243.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	/**
	 * The volatile fields are read on the main thread by onStartCommand and onDestroy while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistLoader loader = null;
	private volatile PlaylistExpander expander = null;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist stays shared across service instances and with callers for as long
	 * as the process lives.
	 */
	private static Playlist currentPlaylist = null;
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Generates an Intent to load a playlist.
	 *
	 * @param context the context from which to create the Intent.
	 * @param fileName the name of the file to load the playlist from.
	 * @return the Intent, ready to start an IntentService.
	 */

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio51243_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 means no age limit. Without this extra, onHandleIntent falls back to one
		// day (24 * 60 * 60 * 1000 = 86,400,000 ms).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from a file. If the playlist is too old, it returns null.
	 *
	 * @param fileName the name of the file to load the playlist from.
	 * @param ageLimit the maximum age (in milliseconds) of the file in which the
	 *                 playlist is to be loaded, or 0 or less for no limit. Any stale
	 *                 files will not be used.
	 * @return the playlist loaded, or null.
	 */

	private Playlist loadPlaylist(String fileName, long ageLimit) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// A negative age (timestamp later than now) counts as stale whenever a limit
				// applies. For example, with a limit of 86,400,000 and a file 90,000,000 ms old,
				// the status becomes STALE.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// Returns null without changing status, so the caller's LOADING status stays in
				// place.
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;
				long age = now - loader.timestamp;
				if (ageLimit <= 0L || (age >= 0L && age <= ageLimit)) {
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the prefix used for actions sent to this service.
	 *
	 * @return the prefix used to construct Intents for this service.
	 */

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to a file on disk.
	 *
	 * @param playlist the playlist to be saved.
	 * @param fileName the file name to use to save the playlist on disk.
	 */

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null file name sends an error with no filename extra, because broadcastError skips
		// nulls.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in the loader field so onDestroy can see it. onDestroy leaves the loader alone
		// while status is SAVING.
		loader = new PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, fileName);
			broadcaster.sendBroadcast(intent);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Saves the status of this playlist manager for later retrieval.
	 *
	 * @param status the new status.
	 */

	private void setStatus(PlaylistStatus status) {
		// The field is set first so broadcastError reports the new status. commit() writes
		// synchronously, so readStatus sees it right away.
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings == null)
			return;
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null)
			return;
		editor.putString(STATUS_PREF, status.name());
		editor.commit();
	}

	/**
	 * Gets the current status of the playlist manager.
	 *
	 * @param playlistManager the context used to read the saved status.
	 * @return the status code.
	 */

	static PlaylistStatus readStatus(ContextWrapper playlistManager) {
		// The stored name must match a PlaylistStatus constant, because valueOf throws
		// IllegalArgumentException otherwise.
		PlaylistStatus rtn = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = playlistManager.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (settings != null)
			if (settings.contains(STATUS_PREF))
				rtn = PlaylistStatus.valueOf(settings.getString(STATUS_PREF, PlaylistStatus
						.UNKNOWN.name()));
		return rtn;
	}

	/**
	 * Broadcasts an error.
	 *
	 * @param fileName the file name.
	 * @param playlistId the playlist ID.
	 */

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Queries the status of a playlist manager to see if it is currently expanding a
	 * playlist.
	 *
	 * @param playlistManager the playlist manager to query.
	 * @return true if the service is currently expanding a playlist, or false otherwise.
	 */

	static boolean isExpanding(ContextWrapper playlistManager) {
		return readStatus(playlistManager) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Queries the status of a playlist manager to see if it is currently loading or
	 * expanding a playlist.
	 *
	 * @param playlistManager the playlist manager to query.
	 * @return true if the service is currently loading or expanding a playlist, or false
	 * otherwise.
	 */

	static boolean isLoading(ContextWrapper playlistManager) {
		// EXPANDING counts as loading here and also as saving in isSaving.
		PlaylistStatus status = readStatus(playlistManager);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Queries the status of a playlist manager to see if it is currently saving or
	 * expanding a playlist.
	 *
	 * @param playlistManager the playlist manager to query.
	 * @return true if the service is currently saving or expanding a playlist, or false
	 * otherwise.
	 */

	static boolean isSaving(ContextWrapper playlistManager) {
		PlaylistStatus status = readStatus(playlistManager);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The name passed to super is used for the worker thread.
	 */
	public Audio51243_PlaylistManager() {
		super("Audio51243_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, and every broadcast goes through it.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning())
					loader.state = PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					24L * 60L * 60L * 1000L);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist playlist = loadPlaylist(fileName, maxAge);
			// This check comes after loading, so a cancel sent during the load turns the result
			// into CANCELLED_LOADING even if a playlist was read.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null
					&& expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before broadcasting so receivers can call getCurrentPlaylist() for the
					// loaded playlist.
					setCurrentPlaylist(playlist);
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
			} else {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING,
				// or LOADING if the loader failed on open.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				broadcaster.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlistToExpand = getCurrentPlaylist();
			String playlistId = null;
			Playlist expandedPlaylist = null;
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistId = playlistToExpand.id;
			// EXPAND intents must carry all four array resource ids. 0 is not a valid resource,
			// and getStringArray throws Resources.NotFoundException for it.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent
					.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still passes this test when the flag is set. savePlaylist then
			// rejects it with ERROR_SAVING.
			boolean isSave = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			} else if (playlistToExpand != null) {
				Resources res = getResources();
				if (res != null) {
					expander = new PlaylistExpander(playlistToExpand.id,
							playlistToExpand.name);
					if (expander != null) {
						String[] fileNames = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions =
								res.getStringArray(descriptionsResId);
						String[] trackTypes2 =
								res.getStringArray(trackTypesResId);
						// Album metadata is carried over from the source playlist to the expanded
						// one.
						expander.description = playlistToExpand.description;
						expander.category = playlistToExpand.category;
						expander.author = playlistToExpand.author;
						expander.category = playlistToExpand.category;
						expandedPlaylist = expander.addTracks(fileNames, titles, descriptions,
								trackTypes2).build();
					}
				}
			}
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast so receivers read the expanded playlist.
					currentPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(broadcast);
				}
				if (isSave) {
					// Saving happens after the EXPANDED broadcast, so status moves on to SAVING
					// and then to SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current. A null playlist ends in ERROR_SAVING.
			Playlist playlist = getCurrentPlaylist();
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, fileName);
			return;
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation already took effect in onStartCommand, so the queued CANCEL intent has
			// nothing left to do.
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so cancellation
			// reaches the job that is running now. stopSelf() then leads to onDestroy.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
