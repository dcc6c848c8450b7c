/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action
 * and calls loadPlaylist or savePlaylist. Results go into the static currentPlaylist, which later
 * expand and save requests read. Each step records a PlaylistStatus in a volatile field and in
 * private SharedPreferences, so other components can poll it through getStatus, isLoading,
 * isExpanding and isSaving. A cancel intent is handled in onStartCommand on the main thread, which
 * flags the running loader or expander while the worker is still busy.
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

public class Audio51085_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile for the same reason as status: onStartCommand (main thread) writes it and
	 * onHandleIntent (worker thread) reads it.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent operation's loader or expander, replaced per operation and not reset
	 * afterwards; volatile so cancel and destroy on the main thread see the worker's latest one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a single service instance; set after a successful load or expand, and
	 * read by expand and save.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	private static final String PREFIX = "com.mivorio.dev471643.app445411.Audio51085.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev471643.app445411.PlaylistManager.extra.";
	private static final String PREFS_NAME = "com.mivorio.dev471643.app445411.Audio51085.PlaylistManager";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_STATUS = "STATUS";
	/**
	 * 1000*60*60*24 = 86,400,000 ms, which fits in int arithmetic before widening to long; used as
	 * the max age when a load intent has no max-age extra.
	 */
	private static final long ONE_DAY_MILLISECS = (1000 * 60 * 60 * 24);

	public Audio51085_PlaylistManager() {
		super("Audio51085_PlaylistManager");
	}

	public static String getPrefix() {
		return PREFIX;
	}
	
	/**
	 * Reads the persisted value rather than the instance field, so it works without a service
	 * instance; returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String prefs_name = PREFS_NAME;
		SharedPreferences prefs = context.getSharedPreferences(prefs_name, Context.MODE_PRIVATE);

		if ((prefs != null) && prefs.contains(PLAYLIST_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Commits synchronously, so a getStatus call made right after this already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		String prefs_name = PREFS_NAME;
		SharedPreferences prefs = getSharedPreferences(prefs_name, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString(PLAYLIST_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Receivers tell the failure kind (e.g. ERROR_SAVING vs CANCELLED_LOADING) from the status
	 * extra; filename and id are attached only when non-null.
	 */
	private void broadcastError(String filename, String playlist_id)
	{
		Intent loadNotLoadedIntent = new Intent();
		loadNotLoadedIntent.setAction(BROADCAST_ERROR);
		loadNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			loadNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null)
			loadNotLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		broadcastManager.sendBroadcast(loadNotLoadedIntent);
	}

	/**
	 * Max age 0 turns off the freshness check in loadPlaylist, so a playlist loaded through this
	 * intent is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String uri_string) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio51085_PlaylistManager.class);

		loadIntent.putExtra(Audio51085_PlaylistManager.EXTRA_FILENAME, uri_string);
		loadIntent.putExtra(Audio51085_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
		return loadIntent;
	}
	
	/**
	 * Returns null on cancel, failure, staleness or an I/O exception. Age is measured from a time
	 * taken before loading began: with a one-day limit and a timestamp two days old, age is about
	 * 172,800,000 > 86,400,000, so the status becomes STALE. A negative age, meaning a timestamp
	 * later than now, also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try {
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				// Returns without setting a status; onHandleIntent checks the cancel flags to
				// decide what to report.
				if ((loader.isCancelled()) || (loader.hasFailed())) // cancelled or failed
					return null;
				else
				{
					long age = now - loader.timestamp;
					if ((max_age_millisecs > 0) && ((age < 0) || (age > max_age_millisecs))) // too old
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					else
					{
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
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

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio51085_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Audio51085_PlaylistManager.getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, because an expand request
		// can end with a save.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = Audio51085_PlaylistManager.getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A missing playlist or a null or empty filename fails at once with ERROR_SAVING, and the
		// loader is not touched.
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader, so later cancel or destroy handling sees this one;
			// onDestroy leaves it unflagged while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistSavedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents and handles them one by one, so a queued cancel would run
		// only after the current job. Checking here on the main thread flags the running loader
		// and expander at once.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is not marked cancelled, so only loads are interrupted here.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
			loader.state =Playlist.PlaylistLoader.LoadState.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long max_age_millisecs = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, max_age_millisecs);
					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// even if loadPlaylist returned a playlist.
					if ((cancelled)
							|| ((loader != null) && (loader.isCancelled()))
							|| ((expander != null) && (expander.isCancelled())))
					{	// either this or the load or expand operation has been cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, so receivers can fetch it with
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					}
					else
					{
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND,
						// or LOADING if it set none.
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on the playlist from the last load or expand; without one, the request
				// ends with ERROR_EXPANDING and no id.
				Playlist playlist = Audio51085_PlaylistManager.getCurrentPlaylist();
				Playlist expanded_playlist = null;
				String playlist_id = null;
				if (playlist != null)
				{
					playlist_id = playlist.id;
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test; savePlaylist then rejects it
					// with ERROR_SAVING.
					boolean should_save = ((!"".equals(filename)) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel that arrived before this point only set the flag, so it is checked
					// here before any work starts.
					if (cancelled) // cancelled
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.name);
							if (expander != null) {
								String[] files = resources
										.getStringArray(files_res_id);
								String[] titles = resources
										.getStringArray(titles_res_id);
								String[] descriptions = resources
										.getStringArray(descriptions_res_id);
								String[] track_types = resources
										.getStringArray(track_types_res_id);
								// Copies the source playlist's metadata so the built playlist
								// keeps it alongside the added tracks.
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.category = playlist.category;
								expander.description = playlist.description;
								expanded_playlist = expander.addTracks(
										files, titles, descriptions, track_types).build();
							}
						}
					}

					// The expander may have been cancelled from onStartCommand while addTracks
					// ran; in that case its result is dropped.
					if ((expander != null) && (expander.isCancelled())) // cancelled
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
						return;
					} else if (expanded_playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then currentPlaylist is replaced before the
						// broadcast, the same order as the load path.
						AudioService.onPlaylistExpanded(expanded_playlist);
						if (expanded_playlist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded_playlist;
							playlistExpandedIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									expanded_playlist.id);
							broadcastManager
									.sendBroadcast(playlistExpandedIntent);
						}
						// The save runs after EXPANDED is broadcast, so the status then moves on
						// to SAVING, and then to SAVED or ERROR_SAVING.
						if (should_save)
							savePlaylist(expanded_playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; a null playlist makes savePlaylist report
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio51085_PlaylistManager.getCurrentPlaylist();
				savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
}
