package com.mivorio.dev471643.app445411;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * The player service. Screens bind to it (START) to share its playlist and read its state, and start it with
 * the actions its getters return; the tracks of the current Playlist play with a MediaPlayer: a bundled asset
 * from the playlist's asset folder, a remote file (the copy AudioCacheService holds where it has one) or a live
 * stream. State, position, title, track and errors go out as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlayerState {
		Stopped, Preparing, Playing, Paused
	}

	private static final String PREFIX = "com.mivorio.dev471643.app445411.";
	public static final String ACTION_START = PREFIX + "audio.action.START";
	public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	public static final String EXTRA_STATE = PREFIX + "extra.STATE";
	public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	private static final String CHANNEL_ID = "audio_player";

	/** The live service, for the managers' static hooks; set and cleared on the main thread. */
	private static AudioService instance;

	/**
	 * The position (ms) the next prepared track starts at; used once, then 0. Screens reset it whenever they
	 * hand over a playlist.
	 */
	public int startIndex;
	/** Whether a track starts playing once it is prepared; a PAUSE or STOP before that clears it. */
	private boolean autoStart;

	private Playlist playlist;
	private PlayerState state = PlayerState.Stopped;
	private MediaPlayer player;
	/** The track the player holds. */
	private AudioItem currentItem;
	/** The player reads the track from the network (not an asset or a cached copy). */
	private boolean streaming;
	/** The id of a playlist a PLAY intent waits for (download then play with no screen alive). */
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;

	private LocalBroadcastManager broadcastManager;
	private AudioCacheService cacheService;
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			if (binder instanceof ServiceBinder) {
				cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	/** A manager loaded a saved playlist (on its worker thread): the service takes it on the main thread. */
	public static void onPlaylistLoaded(Playlist playlist) {
		post(playlist);
	}

	/** A manager expanded a playlist; this is the playlist as it was before the expansion. */
	public static void onPlaylistExpanded(Playlist playlist) {
		post(playlist);
	}

	private static void post(final Playlist loaded) {
		if (loaded == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null) {
					service.takeReloadedPlaylist(loaded);
				}
			}
		});
	}

	/**
	 * A playlist a PLAY intent waits for is adopted and its track played; a reloaded copy of the list being
	 * played takes its place, with the current track, modes and state carried over, so the service and the
	 * screens share it.
	 */
	void takeReloadedPlaylist(Playlist loaded) {
		if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
			pendingPlaylistId = null;
			playlist = loaded;
			play(pendingTrackIndex);
			return;
		}
		Playlist current = playlist;
		if (current == null || current.matches(loaded) || !current.isSameAs(loaded)) {
			return;
		}
		loaded.setCurrentIndex(loaded.indexOf(currentItem != null ? currentItem : current.getCurrentItem()));
		loaded.shuffleMode = current.shuffleMode;
		loaded.repeatMode = current.repeatMode;
		loaded.playerState = state;
		playlist = loaded;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		releasePlayer();
		unbindService(cacheConnection);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (playlistId != null && load != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// The playlist is not here (its screen is gone): its manager loads it and hands it over.
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				try {
					load.send();
				} catch (PendingIntent.CanceledException e) {
					pendingPlaylistId = null;
				}
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				startCurrent();
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				playlist.previous();
				startCurrent();
			}
		}
		return START_NOT_STICKY;
	}

	/** Plays the track at index (the current one when index is not valid); resumes it when it is paused. */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		if (playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
		} else if (playlist.getCurrentIndex() == -1) {
			playlist.advance(Playlist.AdvanceReason.MANUAL);
		}
		autoStart = true;
		if (player != null && AudioItem.areSame(playlist.getCurrentItem(), currentItem)) {
			if (state == PlayerState.Paused) {
				player.start();
				setState(PlayerState.Playing);
			}
			return;
		}
		prepareCurrent();
	}

	/** Prepares the playlist's current track and starts it once prepared; no current track stops. */
	private void startCurrent() {
		autoStart = true;
		prepareCurrent();
	}

	private void prepareCurrent() {
		releasePlayer();
		AudioItem item = playlist.getCurrentItem();
		if (item == null) {
			setState(PlayerState.Stopped);
			return;
		}
		currentItem = item;
		MediaPlayer mp = new MediaPlayer();
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		mp.setOnPreparedListener(this);
		mp.setOnCompletionListener(this);
		mp.setOnErrorListener(this);
		player = mp;
		try {
			if (item.isAsset()) {
				streaming = false;
				AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
				try {
					mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
			} else {
				String cached = getCachedPath(item);
				streaming = cached == null;
				mp.setDataSource(cached != null ? cached : item.uri);
			}
			mp.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
			return;
		}
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle()));
		setState(PlayerState.Preparing);
	}

	/** The file AudioCacheService holds for a remote file, or null. */
	private String getCachedPath(AudioItem item) {
		if (item.isCacheable() && cacheService != null && cacheService.isCached(item.uri)) {
			String path = cacheService.getFilePath(item.uri);
			if (new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		if (startIndex > 0) {
			mp.seekTo(startIndex);
		}
		startIndex = 0;
		if (autoStart) {
			mp.start();
			setState(PlayerState.Playing);
		} else {
			setState(PlayerState.Paused);
		}
	}

	/** A track ended: the cursor moves on under the playlist's repeat and shuffle modes. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
		startCurrent();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) {
			fail();
		}
		return true;
	}

	/** The track cannot play: the player stops, then the error follows (screens show it over the stopped title). */
	private void fail() {
		String title = getTrackTitle();
		releasePlayer();
		setState(PlayerState.Stopped);
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, title)));
	}

	private void pause() {
		autoStart = false;
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	private void stop() {
		autoStart = false;
		releasePlayer();
		setState(PlayerState.Stopped);
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE,
				0));
		if (newState == PlayerState.Playing) {
			startForeground(R.id.audio_player_notification, buildNotification());
		} else {
			stopForeground(true);
		}
	}

	/** The notification while playing; a tap reopens the screen that owns the playlist. */
	private Notification buildNotification() {
		Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getTrackTitle())
				.setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.build();
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** The track the player holds (it stays after a stop), or null. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlayerState getPlayerState() {
		return state;
	}

	/** A track is loaded: preparing, playing or paused. */
	public boolean hasTrack() {
		return player != null;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	public boolean isPreparing() {
		return state == PlayerState.Preparing;
	}

	/** Busy with a track: playing it or getting it ready (a paused player is not active). */
	public boolean isActive() {
		return state == PlayerState.Playing || state == PlayerState.Preparing;
	}

	public boolean isPlayingOrPreparing() {
		return isPlaying() || isPreparing();
	}

	/** The current track plays from the network, not from an asset or a cached file. */
	public boolean isStreaming() {
		return player != null && streaming;
	}

	/** The playback position in ms; -1 when no track is prepared. */
	public int getPosition() {
		return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
	}

	/** The track's length in ms; -1 when unknown (not prepared, or a live stream). */
	public int getDuration() {
		return (isPlaying() || isPaused()) && !currentItem.source.isLiveStream() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (isPlaying() || isPaused()) {
			player.seekTo(position);
			broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
		}
	}

	/** The title of the loaded track (its location when it has none); empty with no track. */
	public String getTrackTitle() {
		if (!hasTrack()) {
			return "";
		}
		return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
