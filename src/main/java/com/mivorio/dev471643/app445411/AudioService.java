package com.mivorio.dev471643.app445411;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/** The player service. */
public class AudioService extends Service {

	public enum PlayerState {
		Stopped, Preparing, Playing, Paused
	}

	/** The live service, for the managers' static hooks; set and cleared on the main thread. */
	private static AudioService instance;

	private Playlist playlist;
	/** The id of a playlist a PLAY intent waits for (download then play with no screen alive). */
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;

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
	 * A playlist a PLAY intent waits for is adopted and played; a reloaded copy of the list being played takes
	 * its place, with the current track, modes and state carried over, so the service and the screens share it.
	 */
	void takeReloadedPlaylist(Playlist loaded) {
		if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
			pendingPlaylistId = null;
			playlist = loaded;
			playlist.setCurrentIndex(pendingTrackIndex);
			return;
		}
		Playlist current = playlist;
		if (current == null || current.matches(loaded) || !current.isSameAs(loaded)) {
			return;
		}
		loaded.setCurrentIndex(loaded.indexOf(current.getCurrentItem()));
		loaded.shuffleMode = current.shuffleMode;
		loaded.repeatMode = current.repeatMode;
		loaded.playerState = current.playerState;
		playlist = loaded;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}
}
