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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread, reporting operation results
 * through local broadcasts.
 */
public class Audio51274_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value written by setStatus; broadcastError reads this field, so callers
	 * must set the status before broadcasting an error.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set on the main thread in onStartCommand and read on the handler thread in onHandleIntent,
	 * hence volatile. Nothing in this class clears it, so it stays set for the life of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives any one service instance and is shared with setLoadedPlaylist and
	 * getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Creates an Intent for the Play list load action.
	 * @param context - The {@link Context} to be used.
	 * @param filename - The name of the file containing the Play list, if any,
	 * 		or {@code null} if none.
	 */
	static Intent createLoadIntent(final Context context,
			final String filename) {
		final Intent intent = new Intent(
				"com.mivorio.dev471643.app445411.Audio51274.PlaylistManager.action.LOAD",
						null, context, Audio51274_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME",
				filename);
		// A max age of 0 means the saved playlist is never treated as stale. Without this extra,
		// onHandleIntent falls back to 24 hours.
		intent.putExtra(
				"com.mivorio.dev471643.app445411.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Get the Play list from the file specified in the file name, if the
	 * Play list was loaded within the maximum age allowed.
	 * @param filename - The name of the file containing the Play list
	 * 		to be loaded.
	 * @param maxAgeInMilliSeconds - The maximum age in milliseconds
	 * 		since the Play list was loaded before it is considered
	 * 		stale, or 0 if it is never considered stale.
	 * @return The {@link Playlist}, or {@code null} if it was not loaded.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeInMilliSeconds) {
		loader = new Playlist.PlaylistLoader();
		Playlist result	= null;
		if (loader == null) {
			return result;
		}
		try {
			// Time is taken before loading. A loader timestamp later than this gives a negative
			// age, which counts as stale.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				return result;
			}
			final long age = now - loader.timestamp;
			// Example: with a max age of 86400000 and a timestamp 90000000 ms before now, the age
			// exceeds the limit, so the status is STALE and null is returned. The caller then
			// broadcasts PLAYLIST_NOT_LOADED.
			if (maxAgeInMilliSeconds > 0L &&
					(age < 0L || age > maxAgeInMilliSeconds)) {
				setStatus(PlaylistStatus.STALE);
			}
			else {
				result = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Called only for a fresh, non-stale load.
				AudioService.onPlaylistLoaded(result);
			}
		}
		catch (final FileNotFoundException fe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * Read the status from the status stored in the Shared Preferences.
	 * @param contextWrapper - The {@link ContextWrapper} to be used that
	 * 		is either an application or service.
	 * @return The {@link PlaylistStatus} if it exists, or
	 * 		{@link PlaylistStatus#UNKNOWN} if not.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus resultStatus =
				PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences =
			contextWrapper.getSharedPreferences(
					"com.mivorio.dev471643.app445411.Audio51274.PlaylistManager",
					Context.MODE_PRIVATE);
		if (preferences != null) {
			// The stored string must be an enum constant name for valueOf to succeed; setStatus
			// only ever writes name().
			if (preferences.contains("STATUS")) {
				resultStatus = PlaylistStatus.valueOf(
						preferences.getString(
								"STATUS",
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return resultStatus;
	}

	/**
	 * Get the Play list action prefix to be used to prefix all actions.
	 * @return The Play list action prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev471643.app445411.Audio51274.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio51274_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Save the given Play list to a file with the given filename.
	 * @param playlist - The {@link Playlist} to be saved.
	 * @param filename - The name of the file to save the Play list in.
	 */
	private void savePlaylist(final Playlist playlist,
			final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Persisted first so isSavingOrExpanding reports true while the file is written.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent intent = new Intent();
			intent.setAction(
					"com.mivorio.dev471643.app445411.Audio51274.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(
					"com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME",
					filename);
			broadcaster.sendBroadcast(intent);
		}
		catch (final IOException e) {
			e.printStackTrace();
	        setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Save the given {@link PlaylistStatus} to the application's
	 * status stored in the Shared Preferences.
	 * @param status - The {@link PlaylistStatus}.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences =
			this.getSharedPreferences(
					"com.mivorio.dev471643.app445411.Audio51274.PlaylistManager",
					Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS",
						status.name());
				// commit() writes synchronously, so a readStatus call from another component sees
				// the new value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error.
	 * @param filename - The name of the file, if any.
	 * @param playlistId - The Play list ID, if any.
	 */
	private void broadcastError(final String filename,
			final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(
				"com.mivorio.dev471643.app445411.Audio51274.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.mivorio.dev471643.app445411.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			intent.putExtra(
					"com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			intent.putExtra(
					"com.mivorio.dev471643.app445411.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Retrieve the loaded Play list, if any.
	 * @return The {@link Playlist}, or {@code null} if none has been loaded.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Determine whether the Play list is being expanded.
	 * @param contextWrapper - The {@link ContextWrapper} to be used that
	 * 		is either an application or service.
	 * @return {@code true} if the Play list is being expanded,
	 * 		{@code false} if not.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine whether the Play list is being loaded or expanded.
	 * @param contextWrapper - The {@link ContextWrapper} to be used that
	 * 		is either an application or service.
	 * @return {@code true} if the Play list is being loaded or expanded,
	 * 		{@code false} if not.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determine whether the Play list is being saved or expanded.
	 * @param contextWrapper - The {@link ContextWrapper} to be used that
	 * 		is either an application or service.
	 * @return {@code true} if the Play list is being saved or expanded,
	 * 		{@code false} if not.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	public Audio51274_PlaylistManager() {
		super("Audio51274_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.
				getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone when the service status is SAVING, so teardown
		// does not mark an in-progress save as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.mivorio.dev471643.app445411.Audio51274.PlaylistManager.action.LOAD".equals(action)) {
			// Persisted before validation so isLoadingOrExpanding reports true during the whole
			// load.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(
					"com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME");
			final long maxAgeInMilliSeconds =
					intent.getLongExtra(
							"com.mivorio.dev471643.app445411.PlaylistManager.extra.MAX_AGE_MILLISECS",
							86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename,
					maxAgeInMilliSeconds);
			// Cancellation may arrive from onStartCommand on the main thread while the load runs
			// here, so it is checked only after loading returns.
			if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist == null) {
				final Intent outputIntent = new Intent();
				outputIntent.setAction(
						"com.mivorio.dev471643.app445411.Audio51274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
				outputIntent.putExtra(
						"com.mivorio.dev471643.app445411.PlaylistManager.extra.STATUS",
						status.name());
				outputIntent.putExtra(
						"com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME",
						filename);
				broadcaster.sendBroadcast(outputIntent);
			}
			else {
				final Intent outputIntent = new Intent();
				outputIntent.setAction(
						"com.mivorio.dev471643.app445411.Audio51274.PlaylistManager.broadcast.PLAYLIST_LOADED");
				outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before sending so receivers calling getLoadedPlaylist get this playlist.
				loadedPlaylist = playlist;
				outputIntent.putExtra(
						"com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME",
						filename);
				outputIntent.putExtra(
						"com.mivorio.dev471643.app445411.PlaylistManager.extra.PLAYLIST_ID",
						playlist.id);
				broadcaster.sendBroadcast(outputIntent);
			}
		}
		else if ("com.mivorio.dev471643.app445411.Audio51274.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = loadedPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final Playlist originalPlaylist = playlist;
			// Captured now because playlist may be set to null below, and error broadcasts still
			// need the id.
			final String playlistId = playlist.id;
			// All four resource ids default to 0. getStringArray throws
			// Resources.NotFoundException for an id it cannot resolve, so callers must supply each
			// one.
			final int filesResourceId = intent.getIntExtra(
					"com.mivorio.dev471643.app445411.PlaylistManager.extra.FILES_RES_ID",
						0);
			final int titlesResourceId = intent.getIntExtra(
					"com.mivorio.dev471643.app445411.PlaylistManager.extra.TITLES_RES_ID",
						0);
			final int descriptionsResourceId = intent.getIntExtra(
					"com.mivorio.dev471643.app445411.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
			final int trackTypesResourceId = intent.getIntExtra(
					"com.mivorio.dev471643.app445411.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
			final String newFilename = intent.getStringExtra(
					"com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME");
			// Only the empty string disables saving here. A null filename still reaches
			// savePlaylist, which then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(newFilename) &&
			intent.getBooleanExtra(
					"com.mivorio.dev471643.app445411.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				playlist = null;
				return;
			}
			else if (playlist != null) {
				final Resources resources = getResources();
				if (resources == null) {
					playlist = null;
				}
				else {
					expander = new Playlist.PlaylistExpander(
							playlist.id,
							playlist.name);
					if (expander != null) {
						final String[] files = resources.
								getStringArray(filesResourceId);
						final String[] titles = resources.
								getStringArray(titlesResourceId);
						final String[] descriptions = resources.
								getStringArray(descriptionsResourceId);
						final String[] trackTypes = resources.
								getStringArray(trackTypesResourceId);
						final Playlist.PlaylistExpander currentExpander = expander;
						currentExpander.description = playlist.description;
						currentExpander.category = playlist.category;
						currentExpander.author = playlist.author;
						currentExpander.imageUrl = playlist.imageUrl;
						playlist = currentExpander.addTracks(files, titles, descriptions,
								trackTypes).build();
					}
					else {
						playlist = null;
					}
				}
			}
			// The expander can be cancelled from onStartCommand while addTracks runs, so this
			// check comes after expansion.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Receives the expanded playlist, which also replaces loadedPlaylist just below.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					final Intent outputIntent = new Intent();
					outputIntent.setAction(
							"com.mivorio.dev471643.app445411.Audio51274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = playlist;
					outputIntent.putExtra(
							"com.mivorio.dev471643.app445411.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);
					broadcaster.sendBroadcast(outputIntent);
				}
				if (saveAfterExpanding) {
					savePlaylist(playlist, newFilename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if ("com.mivorio.dev471643.app445411.Audio51274.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(loadedPlaylist,
					intent.getStringExtra(
							"com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME"));
		}
		else if ("com.mivorio.dev471643.app445411.Audio51274.PlaylistManager.action.CANCEL".equals(action)) {
		 	// The onStartCommand call should already have taken care of this.
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
	                          final int startId) {
		if (intent != null &&
				"com.mivorio.dev471643.app445411.Audio51274.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// onStartCommand runs on the main thread before the intent is queued, so cancellation
			// takes effect at once instead of waiting behind queued work.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The CANCEL intent is still passed to super below and reaches onHandleIntent, where
			// it is a no-op.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
