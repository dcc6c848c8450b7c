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
 * Runs load, save and expand requests one at a time on the IntentService worker thread. Each
 * step's status is written to shared preferences so other components can poll it through
 * readStatus and the is* helpers. Results go out as local broadcasts.
 */
public class Audio51057_PlaylistManager extends IntentService {

	static final PlaylistStatus DEFAULT_INITIAL_STATUS = PlaylistStatus.UNKNOWN;

	private static final String ACTION_PREFIX = "com.mivorio.dev471643.app445411.Audio51057.";

	public static String getActionPrefix() {
		return ACTION_PREFIX + "PlaylistManager.";
	}

	// The list of possible actions that we may be asked to do
	public static final String ACTION_LOAD = ACTION_PREFIX
			+ "PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX
			+ "PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX
			+ "PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX
			+ "PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PREFIX = ACTION_PREFIX
			+ "PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// The list of extra parameters that the actions may have
	public static final String EXTRA_FILENAME = "com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev471643.app445411.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev471643.app445411.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev471643.app445411.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev471643.app445411.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev471643.app445411.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev471643.app445411.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev471643.app445411.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev471643.app445411.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String STATUS_KEY = "STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = DEFAULT_INITIAL_STATUS;

	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private static final String PREF_FILE = "com.mivorio.dev471643.app445411.Audio51057.PlaylistManager";
	private LocalBroadcastManager localBroadcastManager;
	private static Playlist lastLoadedPlaylist;

	public Audio51057_PlaylistManager() {
		super("Audio51057_PlaylistManager");
	}

	// Called when the service is first created. Here, we initialize the
	// LocalBroadcastManager that we use to signal back to the activity.
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// If the service is destroyed, stop any loading or expanding that's going
	// on. Saving is not stopped.
	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saver, so it is left alone and a save runs to
		// completion.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	// Intent for a loading action
	static Intent buildLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context,
				Audio51057_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);

		// A max age of 0 disables the staleness check
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return i;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Start by getting the system time
				long now = System.currentTimeMillis();
				// Then read in the time stamp value
				loader.load(this, filename);

				// Returns null without setting a new status; onHandleIntent then reports it as
				// cancelled or not loaded.
				if (loader.isCancelled() || loader.hasFailed()) {
					// No playlist loaded
					return playlist;
				}

				// Zero or negative disables the check. A timestamp later than now also counts as
				// stale. Example: with a max of 86400000 (one day), a header stamped 90000000 ms
				// ago is stale.
				if (maxAgeMillis > 0) {
					// now is taken before the header read, so time spent reading does not add to
					// the age.
					long age = now - loader.timestamp;
					if ((age < 0) || (age > maxAgeMillis)) {
						// Playlist is stale
						setStatus(com.mivorio.dev471643.app445411.PlaylistStatus.STALE);
						return null;
					}
				}
				// Now we know that the age of the playlist is OK, so get the
				// playlist itself
				playlist = loader.toPlaylist(this);
				// Status is set to FRESH only after the full playlist is read; failures leave
				// NOT_FOUND or ERROR_LOADING instead.
				setStatus(com.mivorio.dev471643.app445411.PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(com.mivorio.dev471643.app445411.PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(com.mivorio.dev471643.app445411.PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	// onStartCommand handles the service request to cancel any operation if in
	// fact that is what is being asked for
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the request is queued, so a cancel reaches the
		// loader or expander while the worker is still busy with them. The cancel intent is still
		// queued, and onHandleIntent ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. valueOf throws if the stored name matches no
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = DEFAULT_INITIAL_STATUS;

		SharedPreferences pref = contextWrapper.getSharedPreferences(PREF_FILE,
				Context.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(pref.getString(STATUS_KEY,
						DEFAULT_INITIAL_STATUS.name()));
			}
		}

		return status;
	}

	/**
	 * commit writes synchronously, so a readStatus call right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences pref = getSharedPreferences(PREF_FILE,
				Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}

	// This method sends a broadcast message to whoever may be listening,
	// indicating what's happening and what object it happened on.
	private void broadcastError(String filename, String playlistId) {
		// The current status is included, so callers must call setStatus before this.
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

	// Tell the service who the last active playlist is
	static void setLastLoadedPlaylist(Playlist playlist) {
		lastLoadedPlaylist = playlist;
	}

	// Allow any consumer of this behavior to get a reference to who the last
	// active playlist is
	static Playlist getLastLoadedPlaylist() {
		return lastLoadedPlaylist;
	}

	// This is a convenience function that allows a consumer to ask if the
	// service is loading or expanding a playlist.
	static boolean isLoading(ContextWrapper contextWrapper) {
		// EXPANDING counts as loading here and also as saving in isSaving.
		boolean loadingMaybeDone = false;

		PlaylistStatus currentStatus = readStatus(contextWrapper);

		if ((currentStatus == PlaylistStatus.LOADING)
				|| (currentStatus == PlaylistStatus.EXPANDING)) {
			loadingMaybeDone = true;
		}

		return loadingMaybeDone;
	}

	// This is a convenience function that allows a consumer to ask if the
	// service is saving or expanding a playlist.
	static boolean isSaving(ContextWrapper contextWrapper) {
		boolean savingMaybeDone = false;

		PlaylistStatus currentStatus = readStatus(contextWrapper);

		if ((currentStatus == PlaylistStatus.SAVING)
				|| (currentStatus == PlaylistStatus.EXPANDING)) {
			savingMaybeDone = true;
		}

		return savingMaybeDone;
	}

	// This is a convenience function that allows a consumer to ask if the
	// service is expanding a playlist.
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean expandingMaybeDone = false;

		PlaylistStatus currentStatus = readStatus(contextWrapper);

		if (currentStatus == PlaylistStatus.EXPANDING) {
			expandingMaybeDone = true;
		}

		return expandingMaybeDone;
	}

	/**
	 * A null playlist or a null or empty filename reports ERROR_SAVING without touching the
	 * loader. The saver goes into the loader field while status is SAVING, which keeps onDestroy
	 * from cancelling it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	// We accept ACTION_LOAD, ACTION_SAVE, and ACTION_EXPAND in onHandleIntent
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// Defaults to one day (86400000 ms) when the extra is absent; buildLoadIntent always
			// sends 0.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(com.mivorio.dev471643.app445411.PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// A cancel is checked after loading, so even a playlist that was fully read is
					// reported as CANCELLED_LOADING.
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(com.mivorio.dev471643.app445411.PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent msgIntent = new Intent();
								msgIntent
										.setAction(BROADCAST_PLAYLIST_LOADED);
								msgIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Kept so that later EXPAND and SAVE requests work on this
								// playlist.
								lastLoadedPlaylist = playlist;
								msgIntent.putExtra(EXTRA_FILENAME, filename);
								msgIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								localBroadcastManager.sendBroadcast(msgIntent);
							}
						} else {
							Intent msgIntent = new Intent();
							msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
							msgIntent.putExtra(EXTRA_STATUS, status.name());
							msgIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(msgIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works only on the last loaded playlist; with none, the request ends in
				// ERROR_EXPANDING.
				Playlist playlistToExpand = lastLoadedPlaylist;
				boolean saveAfterExpand = false;
				if (playlistToExpand != null) {
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpand = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;

					} else {
						// Let's get our resources
						if (playlistToExpand != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(
										playlistToExpand.id,
										playlistToExpand.name);
								if (expander != null) {
									String[] files = res
											.getStringArray(filesResId);
									String[] titles = res
											.getStringArray(titlesResId);
									String[] descriptions = res
											.getStringArray(descriptionsResId);
									String[] trackTypes = res
											.getStringArray(trackTypesResId);

									// Playback state is carried over so the expanded playlist
									// keeps the same shuffle and repeat.
									expander.shuffleMode = playlistToExpand.shuffleMode;
									expander.repeatMode = playlistToExpand.repeatMode;

									expandedPlaylist = expander.addTracks(files, titles, descriptions,
											trackTypes).build();
								}
							}
						}
					}

					// Checked after build, because a cancel can arrive while the tracks are being
					// set.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else {
						if (expandedPlaylist != null) {
							setStatus(com.mivorio.dev471643.app445411.PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent msgIntent = new Intent();
								msgIntent
										.setAction(BROADCAST_PLAYLIST_EXPANDED);
								msgIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the loaded one before the
								// optional save, so a later SAVE writes the expanded version.
								lastLoadedPlaylist = expandedPlaylist;
								msgIntent.putExtra(EXTRA_PLAYLIST_ID,
										expandedPlaylist.id);
								localBroadcastManager.sendBroadcast(msgIntent);
							}

							if (saveAfterExpand) {
								savePlaylist(expandedPlaylist, filename);
							}

						} else {
							setStatus(com.mivorio.dev471643.app445411.PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistToExpand.id);
						}

					}

				} else {
					setStatus(com.mivorio.dev471643.app445411.PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist was last loaded or expanded.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(lastLoadedPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// We don't do anything with the CANCEL action here,
				// because we handle cancels in onStartCommand
			}
		}
	}

}
