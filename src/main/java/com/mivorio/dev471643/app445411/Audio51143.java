/*
 * Shows a fixed set of audio tracks as a playlist and mirrors a bound AudioService in a seek bar
 * and playback controls. The playlist is either built here from resource arrays or loaded and
 * expanded by Audio51143_PlaylistManager. Commands reach the service as intents, and the service
 * and the manager answer with local broadcasts that the inner receivers turn into UI updates. The
 * activity and the service often hold the same Playlist object, so index and mode changes made
 * here reach the service. Track context menus set ringtones, share, manage cached downloads and
 * open a two-stage track info dialog.
 */
package com.mivorio.dev471643.app445411;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as both the track click listener and the
 * context menu listener passed to PlaylistAdapter, so all three kinds of callback arrive in this
 * one object.
 */
public class Audio51143 extends MivorioActivity implements 
		 View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares it; in the shown code only
	 * isParentReachable uses it.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Stays -1 until onCreate fills it from AppLabels.getNameResId. The share actions pass it to
	 * AppLabels.getLabel to build their fallback text when a track yields no text of its own.
	 */
	int colorIndex = -1;
	/**
	 * True when Playlist.isExpandable reports that the track resources need expansion. The
	 * playlist then comes from the manager's saved file instead of straight from resources, and
	 * the refresh menu item, the save in onStop and the reload in onRestart all depend on it.
	 * Saved across recreation under PlaylistIsExpandable.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * A ringtone request carried across the asynchronous permission steps. The type (1 ringtone, 2
	 * notification, 3 alarm) and the track index are stored before any dialog or system prompt
	 * appears, and each exit path puts both back to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Second step of the ringtone chain, after write-settings access. Without
	 * WRITE_EXTERNAL_STORAGE it either explains first, when the platform advises a rationale, or
	 * asks right away. The ringtone type doubles as the request code so that
	 * onRequestPermissionsResult can tell the three kinds apart. With the permission already held
	 * it sets the sound at once, e.g. type 2 with track 5 ends in setTrackAsRingtone(5,
	 * TYPE_NOTIFICATION).
	 */
	private void requestStoragePermissionAndSet(int type, int trackIndex) {
		// Check storage permissions.
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(Audio51143.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio51143.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// showConfirmDialog gives OK and Cancel this same listener, so which
						// decides between them; any button other than OK drops the pending
						// request.
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Request permission.
							ActivityCompat.requestPermissions(Audio51143.this,
									new String[]    {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
							break;
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, clickListener, cancelListener);
			}
			else {
				// Request permission.
				ActivityCompat.requestPermissions(Audio51143.this,
						new String[]    {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {
			// Permissions are granted. Set the ringtone.
			switch (type) {
			// A type outside 1 to 3 matches no case here, but the pending request is still cleared
			// below.
			case 1:
				setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			// Reset pending stuff.
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Builds the share text for one track. With a title, any non-empty artist, album and year
	 * follow in that order inside parentheses, e.g. title Song, artist Band and year 1999 give
	 * Song (Band, 1999), and album Live with year 1999 but no artist gives Song (Live, 1999). A
	 * shareable item then gets a space and its URI. Without a title the URI alone is used. The
	 * result is wrapped in the listening_to string, or is empty when nothing was found, which
	 * callers treat as a cue for their fallback text.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String info = title + " (";
					if (hasArtist) {
						info += artist;
						if (hasAlbum) {
							info += ", " + album;
						}
						if (hasYear) {
							info += ", " + year;
						}
					}
					else if (hasAlbum) {
						info += album;
						if (hasYear) {
							info += ", " + year;
						}
					}
					else if (hasYear) {
						info += year;
					}

					info += ")";
					title = info;
				}

				if (audioItem.isShareable()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}

				text = title;
			}
			else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					text = audioItem.uri;
				}
			}
		}

		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Background pass that reconciles the cache service's per-track records with the files on disk
	 * and with what the audio service is playing; its Boolean result says whether any record
	 * changed. The activity field must be set before execute, because doInBackground reads it
	 * without a check. Both loops stop early once the task is cancelled, which onStop does.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio51143 activity;

		@Override
		protected void onPostExecute(Object result) {
			// Only a changed result triggers a full adapter refresh, so an untouched cache causes
			// no rebinding of rows.
			Boolean changed = (Boolean) result;
			if (! isCancelled()) {
				// Refresh the UI once, if needed.
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Do nothing here.
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			// Nothing is checked unless both the playlist and the cache service are present; the
			// cache settings are then read once for the whole pass.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

				// If the player is playing our playlist, get its current item.
				boolean samePlaylist = false;
				boolean sameTrack = false;
				AudioItem currentItem = AudioItem.empty();
				if (activity.audioService != null) {
					// When the service is on another playlist, currentItem stays AudioItem.empty(),
					// and the play-state fix-ups below are skipped.
					samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					if (samePlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					}

					// Loop through items in our playlist and fix up as needed.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							// If item is the one playing, then process its needs separately.
							sameTrack = item.isSameAs(currentItem);

							// Verify downloaded file; this will manage status being
							// Downloaded or queued for download/in process.
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A record flagged as downloaded keeps the flag only if caching is
								// enabled and its file still exists on disk. With caching
								// disabled, exists stays false, so the flag is cleared even when
								// the file is present.
								if (cacheItem.downloaded) {
									boolean exists = false;
									if (cacheEnabled && activity.audioCacheService != null
											&& cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
										String path = activity.audioCacheService.getFilePath(cacheItem.filePath);
										exists = (new File(path)).exists();
									}
									if (!exists) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A record in DOWNLOADED state without the flag is repaired
									// either way: the flag is set when the file exists, otherwise
									// the state drops to NONE. Both outcomes count as a change.
									boolean exists = false;
									if (cacheEnabled && activity.audioCacheService != null
											&& cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
										String path = activity.audioCacheService.getFilePath(cacheItem.filePath);
										exists = (new File(path)).exists();
									}
									if (exists) {
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// Manage status being or ready to be downloaded.
								CacheItem.CacheState state = cacheItem.state;
								if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.source.isLiveStream()) {
										// Automatic download is enabled. Download
										// any file that is queued for download and can be downloaded.
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A track still marked as playing or streaming is set to
									// STOPPED unless it is the very track the service is on now,
									// so only one row can show a live state.
									if ((!samePlaylist) || (!sameTrack)) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// If the item is playing, fix up its state as needed.
							if (samePlaylist && sameTrack) {
								// The current track's record follows the service's live state; a
								// stopped service leaves the record as it was and reports no
								// change for it.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Loop through items in our playlist and fix up as needed.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							// Verify downloaded file; this will manage status being
							// Downloaded or queued for download/in process.
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									boolean exists = false;
									if (cacheEnabled && activity.audioCacheService != null
											&& cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
										String path = activity.audioCacheService.getFilePath(cacheItem.filePath);
										exists = (new File(path)).exists();
									}
									if (! exists) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = false;
									if (cacheEnabled && activity.audioCacheService != null
											&& cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
										String path = activity.audioCacheService.getFilePath(cacheItem.filePath);
										exists = (new File(path)).exists();
									}
									if (exists) {
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				// Cache service has not been initialized.
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return new Boolean(changed);
		}
	}

	/**
	 * Defaults used when no mode has been stored in preferences yet.
	 */
	private static final Playlist.RepeatMode DEFAULT_REPEAT_MODE = Playlist.RepeatMode.OFF;
	private static final Playlist.ShuffleMode DEFAULT_SHUFFLE_MODE = Playlist.ShuffleMode.SEQUENTIAL;

	/**
	 * Shuffle and repeat modes live in this named preferences file, separate from the per-activity
	 * file that getPreferences returns, which holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev471643.app445411.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name, defaulting to SEQUENTIAL, is parsed with valueOf, which throws for a name
	 * that is not a ShuffleMode constant and never returns null. So the fallbacks to the playlist,
	 * the service and the default are reached only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleModeSetting() {
		// Always use the value stored in prefs, if it's there.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", DEFAULT_SHUFFLE_MODE.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else {
				// We don't have a playlist.  Use the service's mode, if there is a service.
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				}
				else {
					mode = DEFAULT_SHUFFLE_MODE;
				}
			}
		}

		return mode;
	}

	/**
	 * Same lookup as getShuffleModeSetting, with OFF as the default; a stored name that is not a
	 * RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatModeSetting() {
		// Always use the value stored in prefs, if it's there.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", DEFAULT_REPEAT_MODE.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else {
				// We don't have a playlist.  Use the service's mode, if there is a service.
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				}
				else {
					mode = DEFAULT_REPEAT_MODE;
				}
			}
		}

		return mode;
	}

	private boolean retainedForConfigChange;

	/**
	 * Asks the playlist manager service to rebuild the playlist from the four track resource
	 * arrays and save it to PLAYLIST_FILE afterwards. A playlist built here with the shared name,
	 * id and current modes is handed over first through the static setCurrentPlaylist, because the
	 * intent carries only resource ids. The result arrives later as a PLAYLIST_EXPANDED or ERROR
	 * broadcast, and handling either one stops the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev471643.app445411.Audio51143.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio51143_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		// The name and id match those used when onCreate builds a non-expandable playlist,
		// so both paths yield the same playlist identity.
		playlistExpander.name = "Audio51143/playlist_410369_341420_51143";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleModeSetting();
		playlistExpander.repeatMode = getRepeatModeSetting();
		playlistExpander.id = getClass().getName();

		Playlist playlist = playlistExpander.build();
		Audio51143_PlaylistManager.setCurrentPlaylist(playlist);

		expandIntent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio51143_track_files);
		expandIntent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio51143_track_titles);
		expandIntent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio51143_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio51143_track_types);
		expandIntent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		expandIntent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshAnimation();
	}

	/**
	 * File the manager loads from and saves to; every load, save and expand request here names it,
	 * as does the load intent embedded in download-and-play.
	 */
	private static final String PLAYLIST_FILE = "Audio51143_playlist.json";

	// Maximum age of a saved playlist before it is reloaded, in milliseconds.
	private static final long LOAD_TIMEOUT_AUTOMATIC = 24 * 60 * 60 * 1000L;
	/**
	 * LOAD_TIMEOUT_AUTOMATIC works out to 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. This zero
	 * age is sent instead when onCreate finds the track info dialog showing or its lookup in
	 * progress.
	 */
	private static final long LOAD_TIMEOUT_FROM_INFO = 0L;

	/**
	 * Asks the manager to read PLAYLIST_FILE, passing millisecs as the maximum-age extra. The
	 * reply is PLAYLIST_LOADED, which installs the playlist, or PLAYLIST_NOT_LOADED, which makes
	 * the receiver start an expansion.
	 */
	private void loadPlaylistWithMaxAge(long millisecs) {
		Intent loadIntent = new Intent("com.mivorio.dev471643.app445411.Audio51143.PlaylistManager.action.LOAD", null, this,
				Audio51143_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		loadIntent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);
		startService(loadIntent);
	}

	/**
	 * Both are created in onCreate; several handlers call recyclerView.getAdapter() without a null
	 * check, so they rely on onCreate having run first.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The displayed playlist. It can be replaced by a loaded, an expanded or a service-owned
	 * instance, and is often the same object the audio service holds.
	 */
	private Playlist playlist;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queueing behind it.
	 */
	private Toast toast = null;
	// Placeholder colors until the toolbar theme has been applied.
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Last title color from onToolbarSwatchReady, applied as the background of the control bar.
	 */
	private int swatchColor;

	/**
	 * Sets activeColor and inactiveColor, then tints the controls: the playback buttons, the title
	 * and both time labels get the active color, the shuffle and repeat indicators the inactive
	 * one. A defaultColor of -1 means take the accent color of the toolbar theme; if no theme
	 * attribute resolves, activeColor keeps its previous value. The indicator tints are
	 * provisional, since updateShuffleIndicator and updateRepeatIndicator recolor them by mode
	 * using these two fields.
	 */
	private void applyToolbarColors(int defaultColor) {
		if (defaultColor == -1) {
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				int primaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme));
				defaultColor = primaryColor;
				activeColor = primaryColor;
			}
		}
		else {
			activeColor = defaultColor;
		}
		// Without a toolbar theme both colors end up equal, so the indicators show no difference
		// between on and off.
		inactiveColor = activeColor;

		int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), activeColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}

		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio51143_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Last checks before handing off to SetRingtoneService: media must be mounted, the playlist
	 * present, the index valid and the track not a live stream, and a plain ringtone also needs a
	 * phone. Each failed check shows a toast and stops. Success is reported only through
	 * SetRingtoneReceiver, which ignores it.
	 */
	private void setTrackAsRingtone(int trackIndex, int ringtoneType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// External storage not available.
			String toastMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
		}
		else {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else {
				// Get the item that was clicked.
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
				else {
					if (item.source.isLiveStream()) {
						// Can't set live stream as ringtone.
						String toastMessage = getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
					}
					else {
						if (!hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
							// No ringtone on device.
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							// Let the service set the ringtone.
							Intent ringtoneIntent = new Intent(Audio51143.this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.mivorio.dev471643.app445411.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("com.mivorio.dev471643.app445411.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							ringtoneIntent.putExtra("com.mivorio.dev471643.app445411.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(ringtoneIntent);
						}
					}
				}
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to labels for the toasts; any other value throws
	 * IllegalArgumentException, so callers may pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * A missing TelephonyManager counts as having a phone, so only a device that reports
	 * PHONE_TYPE_NONE loses the ringtone option.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Handles the playlist manager's replies while registered between onStart and onStop. Load and
	 * expand results are fetched through the static Audio51143_PlaylistManager.getCurrentPlaylist,
	 * since the broadcasts carry no playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev471643.app445411.Audio51143.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// See whether the service is on our playlist.
				boolean samePlaylist = true;
				// Decided against the old playlist, before it is replaced. It stays true when the
				// service has no playlist at all and becomes false when audioService is null.
				if (audioService == null || (audioService.getPlaylist() != null
						&& audioService.getPlaylist().isSameAs(playlist) == false)) {
					samePlaylist = false;
				}

				// Remember the shuffle and repeat modes.
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				// Read before the swap so the new playlist takes the modes that were in force,
				// whatever modes the loaded file held.
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

				// Copy in the playlist loaded by Playlist Manager.
				Playlist loaded = Audio51143_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					// Use the loaded playlist in the UI.
					playlist = loaded;

					// Set our remembered shuffle and repeat modes on the loaded playlist.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Runs before refreshPlaylistAdapter, whose auto-play check compares our
					// playlist with the one the service holds.
					switchServicePlaylist(playlist);
					refreshPlaylistAdapter();

					// Update shuffle and repeat indicators.
					updateShuffleIndicator(getShuffleModeSetting());
					updateRepeatIndicator(getRepeatModeSetting());

					// Only the load path saves here; the expansion path asked for its own save
					// through SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (samePlaylist) {
						// Tell the service to switch playlists.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlayerUi();

					// If the player is paused, start blinking.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						// A paused player blinks the elapsed time, as onServiceConnected also
						// arranges, so the blink resumes after the playlist swap.
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev471643.app445411.Audio51143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// We have no playlist.  Expand it.
				expandPlaylist();
			}
			else if ("com.mivorio.dev471643.app445411.Audio51143.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// See whether the service is on our playlist.
				boolean samePlaylist = true;
				if (audioService == null || (audioService.getPlaylist() != null
						&& audioService.getPlaylist().isSameAs(playlist) == false)) {
					samePlaylist = false;
				}

				// Remember the shuffle and repeat modes.
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

				// Copy in the latest playlist from the Playlist Manager.
				Playlist expanded = Audio51143_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					// Use the expanded playlist in the UI.
					playlist = expanded;

					// Set our remembered shuffle and repeat modes on the expanded playlist.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					switchServicePlaylist(playlist);
					refreshPlaylistAdapter();

					// Update shuffle and repeat indicators.
					updateShuffleIndicator(getShuffleModeSetting());
					updateRepeatIndicator(getRepeatModeSetting());

					if (samePlaylist) {
						// Tell the service to switch playlists.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Stop refresh animation.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev471643.app445411.Audio51143.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Ignore; no need to do anything.
			}
			else if ("com.mivorio.dev471643.app445411.Audio51143.PlaylistManager.broadcast.ERROR".equals(action)) {
				// STATUS carries a PlaylistStatus name; a name that is not a constant makes
				// valueOf throw.
				String status = intent.getStringExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							// Ignore; errors aren't reported in the UI.
							break;
						case ERROR_EXPANDING:
							// Stop refresh animation.
							stopRefreshAnimation();
							break;
					}
				}
			}

		}
	}

	// Hands the loaded playlist to the audio service, keeping the service's current track.
	private void switchServicePlaylist(Playlist loaded) {
		if (audioService != null && loaded != null) {
			// Callers assign playlist = loaded before calling, so the matches check compares
			// against the new list. When the service's playlist does not match, it is replaced
			// only if isSameAs calls it the same playlist; otherwise the method returns and the
			// service keeps its own.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.refresh();
				if (! servicePlaylist.matches(playlist)) {
					if (! servicePlaylist.isSameAs(loaded)) {
						return;
					}

					// See if the current item is the track playing.
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's own current index is reused when its item is the one playing.
					// Otherwise the playing item is searched in loaded, first as an item and then
					// by URI: an item found at index 6 makes 6 current, and one not found leaves
					// -1, so loaded's index is left unchanged.
					if (currentIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(currentIndex),
							audioService.getCurrentItem())) {
						// Find the currently playing item in the new playlist or,
						// if we can't find it, then the first item with the same URI.
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = loaded.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = loaded.indexOfUri(currentItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					if (loaded.isValidIndex(currentIndex)) {
						loaded.setCurrentIndex(currentIndex);
					}
				}
				// Copies the service's player state so the new list reports the same state as the
				// playback it replaces.
				loaded.playerState = audioService.getPlayerState();
			}

			// Set the new playlist in the service.
			audioService.setPlaylist(loaded);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Registered between onStart and onStop so the ringtone service's result broadcasts have a
	 * receiver; neither outcome changes the UI.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev471643.app445411.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Ignore; nothing to do here in the UI.
			}
			else if ("com.mivorio.dev471643.app445411.SetRingtoneService.ERROR".equals(action)) {
				// Ignore.
			}
		}
	}

	/**
	 * The playlist reaches the manager through the static setCurrentPlaylist before the SAVE
	 * intent starts, because the intent names only the file; the PLAYLIST_SAVED reply is ignored.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev471643.app445411.Audio51143.PlaylistManager.action.SAVE", null, this,
				Audio51143_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev471643.app445411.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Audio51143_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * False whenever audioService is null or either playlist is missing. The button updates, the
	 * seek handler and AudioServiceReceiver all gate on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist())) {
			return true;
		}

		return false;
	}

	/**
	 * Creates the adapter on the first call, passing this as context and as track click and
	 * context menu listener, and afterwards only swaps its playlist. It then scrolls to the row
	 * stored by savePlaylistState and, once a service is present, consumes a pending auto-play:
	 * autoPlayTrack from the launch intent plays if the service is stopped, or paused on another
	 * playlist, and is cleared in either case.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio51143));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the list position.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		// Uses the per-activity preferences, not getPrefs; a missing listIndex scrolls to row 0.
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Start a pending auto-play track, unless the service is busy with our playlist.
		if (playlist != null && audioService != null) {
			// With no service yet the pending track stays set, and onServiceConnected plays it
			// instead.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Runs on each showDialog. For DIALOG_TRACK_INFO it fills the inflated view from the trackInfo
	 * fields; for DIALOG_GET_TRACK_INFO it starts a lookup for pendingTrackItem, whose callback
	 * later removes the progress dialog and shows DIALOG_TRACK_INFO.
	 */
	@Override
	protected void onPrepareDialog(int dialog, Dialog d) {
		super.onPrepareDialog(dialog, d);
		if (dialog == DIALOG_TRACK_INFO) {
			// The fields are used only while showingTrackInfo is set, which the dialog's OK and
			// cancel handlers clear.
			if (showingTrackInfo && trackInfoView != null) {
				TextView title_text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title_text != null) {
					String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle
							: getString(R.string.track_has_no_title);
					title_text.setText(title);
				}

				// Each section shows its heading, divider and text only when the text is
				// non-empty; otherwise all three are GONE so no empty heading remains. The same
				// pattern repeats for album, year, stream statistics and description.
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artist_text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artist_text != null) {
						artist_text.setText(trackInfoArtist);
						artist_text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artist_text != null) {
						artist_text.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView album_text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (album_text != null) {
						album_text.setText(trackInfoAlbum);
						album_text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (album_text != null) {
						album_text.setVisibility(View.GONE);

					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView year_text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (year_text != null) {
						year_text.setText(trackInfoYear);
						year_text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (year_text != null) {
						year_text.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast_text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcast_text != null) {
						shoutcast_text.setText(trackInfoShoutcast);
						shoutcast_text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcast_text != null) {
						shoutcast_text.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView description_text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (description_text != null) {
						description_text.setText(trackInfoDescription);
						description_text.setVisibility(View.VISIBLE);

						// Restore the saved scroll position once the view has been laid out.
						View view = trackInfoView.findViewById(R.id.scrollview);
						if (view != null) {
							final ScrollView scrollView = (ScrollView) view;
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (description_text != null) {
						description_text.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (dialog == DIALOG_GET_TRACK_INFO) {
			// Start the task to get metadata.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.source.isLiveStream()) {
					// Skip streams whose info failed to load last time.
					if (! isDifferentFromLastBad(item.uri)) {
						// Showing empty info at once avoids retrying the stream URI that failed
						// last; any other URI is still tried after a failure.
						showTrackInfo(item, TrackInfo2.empty());
						return;
					}

					// Keep track of the current item so we can reload its info when
					// switching orientations.
					pendingTrackItem = item;

					// Create an event handler for stream info load events.
					TrackInfoLoader.Listener infoHandler = new TrackInfoLoader.Listener() {
						@Override
						public void onTrackInfoLoaded(TrackInfo2 info) {
							// Failure means null or the shared TrackInfo2.empty() instance,
							// compared by identity rather than by content.
							if (info == null || info == TrackInfo2.empty()) {
								// Remember the failure so it isn't retried.
								lastBadHtml = item.uri;
							}
							showTrackInfo(item, info);
						}
					};
					TrackInfoLoader task = new TrackInfoLoader(infoHandler);
					trackLoadTask = task;
					task.execute(new String[] {item.uri});
				}
				else {
					// Keep track of the current item so we can reload its info when
					// switching orientations.
					pendingTrackItem = item;

					// Create an event handler for metadata load events.
					TrackInfoListener metaDataHandler = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackInfo metaData) {
							// The task and pending item are cleared before posting, so a state
							// save from now on no longer records this lookup as in progress.
							trackLoadTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								// The dialog changes are posted to handler, which was created with
								// the activity on its thread, so they run there whichever thread
								// delivers the callback.
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GET_TRACK_INFO);
										trackInfoTitle = item.title;
										// Missing metadata leaves artist, album and year empty,
										// which hides those sections; the stream statistics
										// section is always hidden on this path.
										trackInfoArtist = metaData != null ? metaData.artist : "";
										trackInfoAlbum = metaData != null ? metaData.album : "";
										trackInfoYear = metaData != null ? metaData.year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					// Bundled assets are opened as file descriptors for LocalMetadataTask; any
					// other track is fetched by URI through MetadataFetchTask.
					if (item.isAsset()) {
						// Create the task.
						LocalMetadataTask metadataFetchTask = new LocalMetadataTask(metaDataHandler);
						trackLoadTask = metadataFetchTask;
						try {
							// Find the file.
							String assetUri = item.uri;
							// Assets sit under the playlist's folder when one is set, e.g. folder
							// music and uri a.mp3 give music/a.mp3; a null or empty folder leaves
							// the uri as is.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && "".equals(folder) == false) {
								assetUri = folder + "/" + assetUri;
							}
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetUri);
							metadataFetchTask.execute(new AssetFileDescriptor[] {assetFileDescriptor});
						} catch (IOException e) {
							// If the asset cannot be opened, the info dialog still appears,
							// showing only the title and description.
							e.printStackTrace();
							trackLoadTask = null;
							pendingTrackItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, TrackInfo2.empty());
									}
								});
							}
						}
					}
					else {
						// Fetch the metadata from the track's URI.
						MetadataFetchTask metaDataFetchTask = new MetadataFetchTask(metaDataHandler);
						trackLoadTask = metaDataFetchTask;
						metaDataFetchTask.execute(new String[] {item.uri});
					}
				}
			}
			else {
				// Nothing to get info for.
				if (handler != null) {
					// With no item there is nothing to look up, so the progress dialog is just
					// removed; posting runs the removal after the current prepare call has
					// returned.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * Managed dialog ids for showDialog: the progress dialog shown while a lookup runs, and the
	 * dialog with the result.
	 */
	private static final int DIALOG_GET_TRACK_INFO = 3;
	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * The view inflated by onCreateDialog for the info dialog; onPrepareDialog and
	 * onSaveInstanceState read from it.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the description, saved across recreation and applied after layout; a new
	 * lookup resets it to 0.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; non-null means a lookup is in progress, and it is saved
	 * so the lookup can run again after recreation.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackLoadTask;
	/**
	 * URI of the last live stream whose info failed to load. volatile, so a write made on any
	 * thread is seen by the check in onPrepareDialog.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;

	/**
	 * Used for live streams and for asset failures: clears the lookup state at once, then on the
	 * handler's thread replaces the progress dialog with the info dialog, starting its description
	 * at the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackLoadTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);

					// Show the dialog.
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * For a loaded stream the title gets the current stream title after a blank line, and the
	 * statistics block lists status, current and unique listeners, peak, maximum and bitrate on
	 * separate lines. Without info only the title and description remain. Artist, album and year
	 * are always blanked here, since only the metadata path fills them.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcast;
		if (info != null && info != TrackInfo2.empty()) {
			String eol = System.getProperty("line.separator");
			trackInfoTitle = info.getStreamTitle().length() > 0
					? item.title + eol + eol + info.getStreamTitle() : item.title;
			shoutcast = getString(info.status != 0
					? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + eol
					+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Returns true only for a non-null id that differs from lastBadHtml, so a null URI counts as
	 * one that already failed.
	 */
	private boolean isDifferentFromLastBad(String currentId) {
		if (currentId != null && currentId.equals(lastBadHtml) == false) {
			return true;
		}
		return false;
	}

	/**
	 * Saves what the info dialog needs, plus the refresh-icon and title state, for onCreate to
	 * read back. The scroll offset is taken from the live view only while the dialog shows;
	 * otherwise TrackInfoScrollY is absent and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		// Key names here must match the reads in onCreate exactly, or the value is silently lost.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save the icons state.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		// Refresh icon state: whether the spinner should start once the menu exists, and whether
		// the refresh item is offered at all.
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Called once per managed dialog id until removeDialog discards that dialog, after which the
	 * next showDialog builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the views; each
			// new creation replaces it.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// The dialog has been closed.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// The dialog has been closed.
							showingTrackInfo = false;
						}
					}).create();
		case DIALOG_GET_TRACK_INFO:
			ProgressDialog dialog = new ProgressDialog(Audio51143.this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running lookup and removes the dialog so
			// the next request builds a fresh one; with no task running, nothing is done here.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel the loading task.
					if (trackLoadTask != null) {
						trackLoadTask.cancel(true);
						trackLoadTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			});
			return dialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Decodes the items built by onCreateTrackContextMenu: the group id picks the action and the
	 * item id is the track index. Returns true for each group handled here, even when a guard
	 * skips the action, and defers to the superclass for unknown groups or an item id of -1.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Get the info on the item clicked.
		int groupId = item.getGroupId();
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			// Something was selected, but it wasn't a track.
			return super.onContextItemSelected(item);
		}

		Intent intent = null;

		switch (groupId) {
		case 1: // Ringtone

			// Ringtone, notification and alarm run the same chain: write-settings access first,
			// through requestWriteSettingsPermission and onActivityResult, then storage
			// permission, with the group number carried as the pending type.
			if (ringtoneEnabled) {
				// Check permissions.
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(1, trackIndex);
				} else {
					requestWriteSettingsPermission(1, trackIndex);
				}
			}

			break;
		case 2: // Notification sound

			if (notificationEnabled) {
				// Check permissions.
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(2, trackIndex);
				}
				else {
					requestWriteSettingsPermission(2, trackIndex);
				}
			}

			break;
		case 3: // Alarm sound

			if (alarmEnabled) {
				// Check permissions.
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(3, trackIndex);
				}
				else {
					requestWriteSettingsPermission(3, trackIndex);
				}
			}

			break;
		case 4: // Share

			if (shareEnabled) {
				if (playlist == null) {
					Toast.makeText(Audio51143.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				else {
					// Get the item that was clicked.
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem == null) {
						Toast.makeText(Audio51143.this,
								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else {
						String text = buildNowPlayingText(audioItem);
						// An item with neither title nor URI gives empty text, so the share names
						// the app instead.
						if (text.length() == 0) {
							text = getString(R.string.listening_to,
									AppLabels.getLabel(this, colorIndex));
						}

						// Create the share intent.
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
					}
				}

				if (intent != null) {
					Audio51143.this.startActivity(intent);
				}
			}

			break;
		case 6: // Track info

			if (playlist != null) {
				// Get the item that was clicked.
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					audioItem.source.isLiveStream();

					// The lookup itself starts in onPrepareDialog, which reads pendingTrackItem
					// when the progress dialog is shown.
					pendingTrackItem = audioItem;
					showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			break;
		case 11: // Download and play

			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
					// PendingIntent matching ignores extras, so without a distinct request code a
					// later intent for another track could reuse an earlier one's extras.
					int requestCode = IdGenerator.next();
					String title = audioItem.title;

					// Intent that plays the track once it has been downloaded.
					Intent playIntent = new Intent("com.mivorio.dev471643.app445411.audio.action.PLAY",
							null, this, AudioService.class);
					// The play intent names the track by index along with the playlist id and the
					// manager prefix, and carries a PendingIntent that loads PLAYLIST_FILE, so the
					// service has what it needs to find the playlist when the download ends.
					playIntent.putExtra("com.mivorio.dev471643.app445411.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev471643.app445411.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						playIntent.putExtra("com.mivorio.dev471643.app445411.extra.PLAYLIST_ID", playlist.id);
					}
					playIntent.putExtra("com.mivorio.dev471643.app445411.extra.PLAYLIST_MANAGER_PREFIX",
							Audio51143_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev471643.app445411.extra.TITLE", title);
					}
					Intent loadIntent = Audio51143_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
					playIntent.putExtra("com.mivorio.dev471643.app445411.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoplayIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}

					// With the cache service bound, the download starts directly with the
					// auto-play intent; otherwise an explicit DOWNLOAD intent carries the same URI
					// and auto-play intent to start it.
					if (audioCacheService != null) {
						audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
					}
					else {
						// Start the service with the download.
						Intent cacheIntent = new Intent("com.mivorio.dev471643.app445411.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev471643.app445411.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.mivorio.dev471643.app445411.extra.AUTOPLAY", true);
						cacheIntent.putExtra("com.mivorio.dev471643.app445411.extra.AUTOPLAY_INTENT", autoplayIntent);
						startService(cacheIntent);
					}

					// Analytics.
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;
		case 12: // Download

			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
					// A plain download carries no auto-play intent; the DOWNLOAD intent sets
					// AUTOPLAY to false.
					if (audioCacheService != null) {
						// Start the download immediately.
						audioCacheService.downloadFile(audioItem.uri);
					}
					else {
						// Start the service with the download.
						Intent cacheIntent = new Intent("com.mivorio.dev471643.app445411.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev471643.app445411.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.mivorio.dev471643.app445411.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
				}
			}
			break;
		case 13: // Cancel download

			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14: // Start
		case 15: // Resume

			// Start/resume track.
			playTrackAt(trackIndex);

			// Analytics.
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case 16: // Pause

			// Pause and stop apply only when the service is on this playlist and the chosen row is
			// its current track; other rows are ignored.
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(trackIndex)) {
				// Send an intent to the service to pause.
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			break;
		case 17: // Stop

			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(trackIndex)) {
				// Send an intent to the service to stop.
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			break;
		case 18: // Skip to beginning

			if (audioService != null && playlist != null) {
				boolean setProgress = false;
				// For the current track the player seeks to 0 and the stored progress is reset;
				// for any other track only the stored progress is reset, which needs the cache
				// service.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					// Seek to the beginning in the audio service.
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);

					if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUrl(trackIndex), 0);
					}
					setProgress = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setProgress2(playlist.getUrl(trackIndex), 0);
					setProgress = true;
				}

				if (setProgress) {
					// Update the roster.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19: // Delete cached file

			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.removeCachedFile(audioItem.uri);
					}
					else {
						// Start the service to delete the file.
						Intent cacheIntent = new Intent("com.mivorio.dev471643.app445411.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev471643.app445411.extra.FROM_URI", audioItem.uri);
						startService(cacheIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds the long-press menu for one row, encoding the action as the group id and the track
	 * index as the item id for onContextItemSelected. Track info is offered only when the item
	 * exists, and the ringtone entry also needs a phone.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		// Get context menu info.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// Create the menu.
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhone()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onTrackClick(int index) {
		// Negative indexes from the adapter are ignored.
		if (index < 0) {
			// Ignore.
			return;
		}

		playTrackAt(index);

		// Analytics.
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Makes index current in the displayed playlist, gives that playlist to the service and sends
	 * its play action with the index. The item is read from the adapter, so nothing is sent when
	 * the adapter has no item at index.
	 */
	private void playTrackAt(int index) {
		// Set the player's index to the selected track.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null) {
			// Send a message to the audio service to switch tracks.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.mivorio.dev471643.app445411.extra.TRACK_INDEX", index);
				startService(intent);

				// Dropping the cached view makes refreshPlayerUi rewrite the title from the
				// service instead of keeping the old one.
				trackTitleView = null;

				// Bind to the service if we aren't bound yet.
				if (! audioServiceBound) {
					// audioService can outlive the binding, since onStop unbinds without clearing
					// it; binding again with the play intent defers the UI refresh to
					// onServiceConnected.
					audioServiceBindPending = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
					return;
				}

				refreshPlayerUi();
			}
		}
	}

	/**
	 * Back from the system write-settings screen: with access granted the pending ringtone moves
	 * on to the storage-permission step, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == NEED_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				// Permission has been granted. Prompt another permission.
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionAndSet(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else {
				// Clean up pending stuff.
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A titleColor of -1 leaves the control bar background unchanged; bodyColor goes to
	 * applyToolbarColors, where -1 again means use the theme accent.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
		if (titleColor != -1) {
			swatchColor = titleColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(swatchColor);
			}
		}

		applyToolbarColors(bodyColor);
	}

	/**
	 * Wires the controls, restores dialog and status state, then gets the playlist. When the
	 * manager is idle, an expandable playlist is requested from the saved file and arrives later
	 * by broadcast, while a plain one is built right here; when the manager is busy, its pending
	 * broadcast delivers the result. Binding to the service and registering receivers wait for
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Broadcaster
		localBroadcastManager = LocalBroadcastManager.getInstance(this);


		setToolbarTitle(R.string.Audio51143_activity_title);

		// Create the music control stub.
		final ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlStub != null) {
			musicControlStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			musicControlStub.setInflatedId(ViewStub.NO_ID);
			View musicControlsView = musicControlStub.inflate();
			if (musicControlsView == null) {
				musicControlStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (colorIndex == -1) {
			colorIndex = AppLabels.getNameResId(this);
		}

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			// Get whether the dialog was showing.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A dialog that was showing counts as a lookup in progress too, which makes the load
			// below use the zero max age.
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				// Need to reload metadata.
				gettingTrackInfo = true;
			}

			// Get track info dialog content.
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			// Restore icons state.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track; any value of 0 or more is played by refreshPlaylistAdapter or
			// onServiceConnected once a service is present.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Load or expand the playlist.
		if (! Audio51143_PlaylistManager.isLoadingOrExpanding(this)) {
			// The manager's busy check keeps a second request from being sent while one started
			// before recreation is still running.
			long loadAge = LOAD_TIMEOUT_AUTOMATIC;
			if (showingTrackInfo || gettingTrackInfo) {
				loadAge = LOAD_TIMEOUT_FROM_INFO;
			}

			playlistExpandable = Playlist.isExpandable(this, R.array.Audio51143_track_types,
					R.array.Audio51143_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylistWithMaxAge(loadAge);
			}
			else {
				// Tracks that need no expansion are built synchronously, with the same name and id
				// as expandPlaylist uses, and shown at once.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = "Audio51143/playlist_410369_341420_51143";
				Playlist.PlaylistExpander tracksExpander = playlistExpander.withResources(this,
						R.array.Audio51143_track_files,
						R.array.Audio51143_track_titles,
						R.array.Audio51143_track_descriptions,
						R.array.Audio51143_track_types);
				tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleModeSetting();
				tracksExpander.repeatMode = getRepeatModeSetting();
				tracksExpander.id = getClass().getName();
				playlist = tracksExpander.build();

				refreshPlaylistAdapter();
			}
		}
		else {
			// Only a fresh start recomputes the flags; after recreation they were already restored
			// from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio51143_track_types,
						R.array.Audio51143_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio51143_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads.
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.load(this, adLayout);

		// Record the original rotation.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Initialize toolbar colors.
		applyToolbarColors(-1);
	}

	/**
	 * Request code for the write-settings screen, apart from the codes 1 to 3 used for the runtime
	 * storage permission.
	 */
	private static final int NEED_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * First step of the ringtone chain when canWriteSettings is false: after confirmation it opens
	 * the system screen for this package, and onActivityResult resumes with the pending values.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		// Check write settings permissions.
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Request permission.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev471643.app445411"));
						startActivityForResult(intent, NEED_WRITE_SETTINGS_PERMISSION);
						break;
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message, clickListener, cancelListener);
	}

	/**
	 * OK and Cancel share clickListener, which tells them apart by which; back or a touch outside
	 * goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Settings.System.canWrite exists only from API 23; older releases are treated as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * Whether the refresh item stays in the options menu; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when the spinner was asked for before the menu item existed; onCreateOptionsMenu acts on
	 * it.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionVisible) {
			MenuItem actionShare = menu.findItem(R.id.share);
			if (actionShare != null) {
				actionShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (actionShare != null) {
					actionShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					actionShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists; a spinner requested before the
		// menu existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries matching the stored modes each time the menu opens. Any shuffle
	 * mode other than SEQUENTIAL checks the on entry, and OFF or any repeat mode not listed checks
	 * the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the current shuffle mode.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		// Check the current repeat mode.
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A call made before onCreateOptionsMenu only sets the flag that onCreateOptionsMenu later
	 * acts on.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		startProgressWhenReady = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.share:

				String title = "";
				// Share prefers the service's track title, skipping the no_track placeholder, and
				// appends the URI of a shareable current item. Without a loaded track it builds
				// text for the playlist's current item, and when both give nothing it names the
				// app.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getTrackTitle();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, trackTitle);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isShareable()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += item1.uri;
					}
				}
				else if (playlist != null
						&& playlist.getCurrentIndex() != -1) {
					title = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (title.length() == 0) {
					title = getString(R.string.listening_to,
							AppLabels.getLabel(this, colorIndex));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
				startActivity(intent);

				handled = true;
				break;
			// Refresh stores the scroll position first, so refreshPlaylistAdapter can scroll back
			// to it once the expanded playlist arrives.
			case R.id.refresh:

				// Save current playlist position.
				savePlaylistState();

				// Expand the playlist.
				expandPlaylist();

				// Analytics.
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_on:

				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:

				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop:

				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;
			default:
				break;
		}

		// Handled items return true; any other item returns whatever the superclass returns.
		boolean result = true;
		if (! handled) {
			if (! super.onOptionsItemSelected(item)) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Applies a shuffle mode to the displayed playlist, the service's playlist, the indicator and
	 * the stored setting. The service's list is reshuffled only when its order differs from ours,
	 * so a shared or already matching list is not shuffled twice. commit writes synchronously, so
	 * a reload right after reads the new mode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
		// Set it on both the service and the local playlist.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode ==  Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			boolean shuffle = false;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (! servicePlaylist.hasSameOrder(playlist)) {
						shuffle = true;
					}
				}
				else {
					shuffle = true;
				}
			}
			if (shuffle) {
				servicePlaylist.shuffle();
			}
		}

		// Update the UI indicator.
		updateShuffleIndicator(mode);

		// Save the state.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Show a toast if requested.
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * The repeat mode goes to the service through its setRepeatMode rather than into its playlist,
	 * then to the local playlist, the indicator and the stored setting.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String text) {
		// Set the repeat mode on the service.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Update the UI indicator.
		updateRepeatIndicator(mode);

		// Save the state.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Show a toast if requested.
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Cancels a running track info lookup and drops the references that tie this activity to the
	 * task and the service.
	 */
	@Override
	protected void onDestroy() {
		// Cancel any track info task.
		if (trackLoadTask != null) {
			trackLoadTask.cancel(true);
			trackLoadTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stores list position and player state on every pause, so a later adapter refresh scrolls
	 * back to the same row.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Save the current playlist state.
		savePlaylistState();
		retainedForConfigChange = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private void savePlaylistState() {
		// Save state of the playlist in our preferences so we reset it to the same state if
		// the playlist is later reloaded.
		if (layoutManager != null) {
			// Find the first completely visible item in the current list.
			int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// E.g. a list scrolled so that row 7 is the first whole row stores 7; a list with no
			// fully visible row stores 0.
			if (firstItemIndex == -1) {
				// Nothing is completely visible.  Use the first item.
				firstItemIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItemIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * When the stopped activity restarts, an expandable playlist is refreshed by the manager's
	 * last status: EXPANDED starts a new expansion, SAVED a load with the one-day maximum age, and
	 * other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			// Reenable ads.
			AdManager.refresh();
		}

		// Check Playlist Manager state to see if we might need to expand.
		if (playlistExpandable) {
			PlaylistStatus status = Audio51143_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Expand again.
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// Reload if the saved playlist is older than 24 hours.
				loadPlaylistWithMaxAge(LOAD_TIMEOUT_AUTOMATIC);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private String statusText;
	/**
	 * Updates the seek bar and elapsed time, then reposts itself one second later while the
	 * service is playing; it stops once playback stops or onStop clears seekBar.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * Binds to AudioService with a START intent unless a bind is done or pending, and registers
	 * the three local receivers once each. Each has a matching teardown in onStop, so starts and
	 * stops must stay paired.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Reacquire the audio service.
		playerType = PodcastPreferences.getPlayerType(this);
		if (! audioServiceBound && ! audioServiceBindPending) {
			audioServiceBindPending = true;
			Intent startIntent = new Intent("com.mivorio.dev471643.app445411.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev471643.app445411.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The null check keeps a receiver from being registered twice across repeated starts.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev471643.app445411.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev471643.app445411.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev471643.app445411.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev471643.app445411.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev471643.app445411.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev471643.app445411.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev471643.app445411.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev471643.app445411.Audio51143.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev471643.app445411.Audio51143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev471643.app445411.Audio51143.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev471643.app445411.Audio51143.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev471643.app445411.Audio51143.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Update the UI in case we skipped it when we bound to the service.
		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding, so its running work
		// is not overlapped.
		if (playlistExpandable && ! Audio51143_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Kill the cache sync if it's running.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the audio service.
		if (audioServiceBound || audioServiceBindPending) {
			// Clearing both flags lets the next onStart bind again; audioService itself is kept.
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindPending = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views are dropped so refreshPlayerUi and setTrackTitleText look them up again, and
		// progressRunnable stops once seekBar is null.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Each tick flips the elapsed-time label between visible and invisible while paused;
	 * stopBlinking makes it visible again.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = ! blinkOn;
			}
		}
	});

	@Override
	protected void onUserLeaveHint() {
		// Do nothing here.
	}

	/**
	 * Rebuilds the player panel from the service. When there is no service or it plays another
	 * playlist, the panel resets to zero times and the no_track title; otherwise the seek range,
	 * position, times, title and buttons follow the service, and polling starts if it is playing.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || ! isPlayingCurrentPlaylist()) {
				// Put the UI in pre-service state.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));

				// Stop blinking.
				stopBlinking();

				// Remove the playing animation.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is overwritten only when nothing usable is showing, so a status or
					// error text set by a broadcast survives a refresh.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getTrackTitle());
					}

					// Set the current and total time text from the player.
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					// A duration of -1 shows as 0:00.
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while the service is on this playlist; the
				// setProgress calls from progress updates pass fromUser as false.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								// Seek our own state.
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Do nothing.
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Do nothing.
					}
				});

				// Set the play/pause buttons.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * statusText is kept even when the view is missing, so it can be saved and restored.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Registered in onStart with the local broadcast manager and removed in onStop, so no updates
	 * arrive while stopped; the refreshPlayerUi call in onStart covers what was missed.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore everything if the playing playlist is not the displayed one.
			if (! isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev471643.app445411.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev471643.app445411.extra.STATE");
				intent.getIntExtra("com.mivorio.dev471643.app445411.extra.PLAYER_TYPE", 0);
				// STATE holds a PlayerState name; a missing extra or an unknown name makes valueOf
				// throw.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
					case Preparing:

						// Show the title.
						if (audioService != null) {
							setTrackTitleText(audioService.getTrackTitle());
						}

						updatePlayPauseButtons(true);

						// Stop blinking.
						stopBlinking();

						// Clear the progress.
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;
					case Playing:

						// Reset the progress UI.
						refreshPlayerUi();

						updatePlayPauseButtons(true);

						// Stop blinking.
						stopBlinking();

						break;
					case Paused:

						updatePlayPauseButtons(false);

						// Start blinking.
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Stopped:

						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						// Stop blinking.
						stopBlinking();

						// A stopped player clears a real title to empty but leaves the no_track
						// placeholder in place.
						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					default:
						break;
				}

				// Refresh the progress indicator on the playlist.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev471643.app445411.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the progress bar.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev471643.app445411.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev471643.app445411.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty or missing text becomes no_track. While the player is stopped a new text
				// is blanked if a real title is showing: text Song with statusText Old gives an
				// empty title, while with statusText no_track, Song is shown.
				String text = intent.getStringExtra("com.mivorio.dev471643.app445411.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					// Clear the text if the player is stopped.
					if (audioService != null
							&& audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				else {
					text = getString(R.string.no_track);
				}
				setTrackTitleText(text);
			}
			else if ("com.mivorio.dev471643.app445411.broadcast.TRACK_CHANGED".equals(action)) {
				// Not used.
			}
			else if ("com.mivorio.dev471643.app445411.broadcast.ERROR".equals(action)) {
				// Errors replace the title and so are also saved with it as statusText.
				String error = intent.getStringExtra("com.mivorio.dev471643.app445411.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitleText(error);
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			// Nothing to do.
		}

	}

	/**
	 * Exactly one of play and pause is visible: pause when asked for and the service is on this
	 * playlist, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playPauseIndicator) {
		// If we're currently playing, then show the pause button; otherwise,
		// show the play button.
		boolean usePlayPauseIndicator = (playPauseIndicator && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (usePlayPauseIndicator) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (usePlayPauseIndicator) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Does nothing before currentTimeView has been looked up, since the blink cannot have hidden
	 * it yet.
	 */
	void stopBlinking() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();

				// Turn on the current time just in case it got turned off.
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Request codes 1 to 3 come from requestStoragePermissionAndSet and stand for ringtone,
	 * notification and alarm. The pending values are cleared afterwards for every code, including
	 * those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Check requestCode to see which permission request caused this one.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted, so set the ringtone.
					setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted, so set the notification sound.
					setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted, so set the alarm sound.
					setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Reset pending stuff.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Adopts the service on connect. A service with no playlist or an empty one receives ours; one
	 * already on the same playlist lends us its instance, so both share index and state; a
	 * different playlist is left alone. Any pending auto-play then starts, and the indicators are
	 * redrawn from the stored modes.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioServiceBound = true;

			// Refresh the player UI.
			refreshPlayerUi();

			// If we're paused, start blinking.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// Check to see whether the audio service is playing the current playlist.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					// Replace the current playlist with the one from the audio service.
					playlist = servicePlaylist;

					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					// Let the adapter know the playlist has changed.
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// If we have a pending auto-play track, play it.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					// Just start from the beginning.
					playTrackAt(0);
					autoPlayPending = false;
				}

			}

			 // Update the shuffle mode indicator.
			updateShuffleIndicator(getShuffleModeSetting());

			 // Update the repeat mode indicator.
			updateRepeatIndicator(getRepeatModeSetting());
		}

		// Only the bound flag is cleared; audioService still refers to the old service.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioServiceBound = false;
		}
	};

	private AudioService audioService;
	private boolean audioServiceBound = false;
	private boolean audioServiceBindPending = false;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Switches the service to the shared cache file before merging this activity's own cache data
	 * into it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// Switch to the audio cache file we're using.
			audioCacheService.switchFile("audio_cache.dat");

			// Load the cache data for this activity.
			audioCacheService.mergeFile("Audio51143_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheClient = null;
		}
	};
	private LoadCallbacks cacheClient;
	private boolean blinkOn = false;

	/**
	 * Created with the activity, so runnables posted to it run on the thread that created the
	 * activity.
	 */
	private final Handler handler = new Handler();

	/**
	 * Uses the repeat-one icon for ONE_TRACK and the plain icon otherwise, tinted with the active
	 * color when repeating and the inactive color when off.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			int color;
			switch (repeatMode) {
			case OFF:

				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:

				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:

				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SHUFFLE keeps the current icon and only tints it active; SEQUENTIAL resets the icon and
	 * tints it inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
		int color;
		if (shuffleImage != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:

					shuffleImage.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:

					color = activeColor;
					break;
				default:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * -1 means no auto-play track; onCreate reads it from the launch intent.
	 */
	private int autoPlayTrack = -1;
	private int lastRotation = -1;

	/**
	 * Switches for the track menu entries and the share action; all start true and nothing in this
	 * class changes them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionVisible = true;

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play hands the displayed playlist to the service first, so it starts at this list's
			// current row, or at 0 without a playlist.
			if (viewId == R.id.play) {
				// Start playback of the current list.

				if (audioService != null) {
					// Make sure the service is working with the current playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					if (playlist != null) {
						intent.putExtra("com.mivorio.dev471643.app445411.extra.TRACK_INDEX", playlist.getCurrentIndex());
					}
					else {
						intent.putExtra("com.mivorio.dev471643.app445411.extra.TRACK_INDEX", 0);
					}
					intent.putExtra("com.mivorio.dev471643.app445411.extra.PLAYER_TYPE", 0);
					startService(intent);

					// Analytics.
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				// Pause the current list.

				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				// Stop playback.

				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (viewId == R.id.prev) {
				// If we're playing the current playlist, let the service go to the
				// previous track.  If not, go to the previous track in the displayed list.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();

						// Update the roster.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next) {
				// If we're playing the current playlist, let the audio service
				// go to the next track.  If not, go to the next track in the displayed list.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						// Update the roster.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// See if we're in sequential or shuffle mode.
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					// Transition to shuffle mode.

					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					// Transition to sequential mode.

					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Cycle through modes.
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				// Each tap steps OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// the new mode.
				switch (repeatMode) {
					case OFF:

						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:

						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:

						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}


}
