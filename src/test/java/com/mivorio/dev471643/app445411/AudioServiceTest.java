/*
 * Drives AudioService under Robolectric through the intents a screen or a notification would send.
 * Media files get fixed durations in ShadowMediaPlayer, and every local broadcast the service
 * sends is collected for checking. setUp registers the durations and a receiver before each test.
 * start creates the service, setPlaylist hands it tracks, send delivers a command straight to
 * onStartCommand, and idle advances the main looper so that timed preparation, playback and
 * broadcast delivery actually happen. Assertions then read the joined STATE sequence, the latest
 * broadcast of an action, or the service's getters and shadow.
 */
package com.mivorio.dev471643.app445411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Common prefix of the package's action, extra and class names; every intent and extra key in
	 * these tests is built from it.
	 */
	private static final String P = "com.mivorio.dev471643.app445411.";
	/**
	 * Remote track URIs; setUp gives each a one-second duration, so the end of a track can be
	 * reached by advancing the clock.
	 */
	private static final String A = "http://localhost/a.mp3";
	private static final String B = "http://localhost/b.mp3";

	/**
	 * Every intent the receiver from setUp gets, in delivery order; states and last read from this
	 * list.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private Application app;
	private AudioService service;
	/**
	 * The most recent MediaPlayer the service created, captured by the create listener so a test
	 * can reach its shadow.
	 */
	private MediaPlayer player;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// MediaInfo takes a duration and a preparation delay in milliseconds: each track lasts
		// 1000 ms and finishes preparing 10 ms after preparation starts, which is why tests idle
		// 20 ms before expecting Playing.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(A), new MediaInfo(1000, 10));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(B), new MediaInfo(1000, 10));
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
				player = mediaPlayer;
			}
		});
		// The filter covers the five service broadcasts plus the default category.
		// LocalBroadcastManager posts delivery to the main looper, so intents arrive here only
		// while the looper is idled.
		IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
		for (String action : new String[] { "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" }) {
			filter.addAction(P + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	private AudioService start() {
		// Builds the service with a START intent and runs only onCreate; later commands come
		// through send.
		service = Robolectric.buildService(AudioService.class, new Intent(P + "audio.action.START")).create().get();
		return service;
	}

	private static Playlist playlist(AudioItem... items) {
		return new Playlist(P + "Audio50967", "Audio50967/playlist_test", Arrays.asList(items));
	}

	private static AudioItem remote(String uri, String title) {
		return new AudioItem(uri, title, "", AudioItem.Source.REMOTE_FILE, null, null, null);
	}

	/**
	 * Calls onStartCommand directly with startId 1; tests pass -1 as the track index for commands
	 * that don't pick a track.
	 */
	private void send(String action, int index) {
		service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
	}

	/**
	 * Advances the paused main looper by the given time, running the shadow player's timed events
	 * and queued broadcasts; 0 runs only what is already due.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The STATE extras of the STATE_CHANGED broadcasts so far, joined by spaces. */
	private String states() {
		StringBuilder states = new StringBuilder();
		for (Intent intent : broadcasts) {
			// Matching by suffix keeps other actions, such as POSITION_CHANGED, out of the
			// sequence.
			if (intent.getAction().endsWith("STATE_CHANGED")) {
				states.append(states.length() > 0 ? " " : "").append(intent.getStringExtra(P + "extra.STATE"));
			}
		}
		return states.toString();
	}

	/**
	 * Returns the latest broadcast whose action ends in the given name, or null when none came.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(P + "broadcast." + action)) {
				found = intent;
			}
		}
		return found;
	}

	@Test
	public void playsAnAssetWithBroadcastsAndANotificationThatReopensTheScreen() throws Exception {
		start();
		// The binder returned by onBind refers back to this very service instance through
		// serviceRef.
		assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent(P + "audio.action.START"))).serviceRef.get());
		// Each openFd gives another descriptor: the asset's data source is known by its offset in the package.
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			@Override
			public String toString(FileDescriptor fd, long offset) {
				return "asset@" + offset;
			}
		});
		// The item names only a440.wav. Registering the media info for Audio50967/a440.wav works
		// because the service opens the asset under the playlist's folder, which comes from the
		// playlist name.
		AssetFileDescriptor asset = app.getAssets().openFd("Audio50967/a440.wav");
		ShadowMediaPlayer.addMediaInfo(
				DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
				new MediaInfo(1000, 10));
		service.setPlaylist(playlist(remote(A, "Alpha"),
				new AudioItem("a440.wav", "Tone", "", AudioItem.Source.ASSET, null, null, null)));
		// Plays index 1, the asset, so the remote first track is never touched.
		send(P + "audio.action.PLAY", 1);
		idle(20);

		// Only the asset's two state changes appear, because the first track is never prepared.
		assertEquals("Preparing Playing", states());
		assertEquals("Tone", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
		assertTrue(last("TRACK_CHANGED") != null);
		// The 1000 ms comes from the media info registered for the asset's descriptor.
		assertEquals(1000, service.getDuration());
		assertFalse(service.isStreaming());
		// The foreground notification's content intent reopens the screen whose class name equals
		// the playlist id, flagged as coming from the notification.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(P + "Audio50967", open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void pausesResumesWhereItWasAndStops() {
		start().setPlaylist(playlist(remote(A, "Alpha")));
		// Plays for 300 ms, then pauses; the position read right after pausing must not move while
		// the clock runs another 300 ms.
		send(service.getPlayAction(), 0);
		idle(300);
		send(service.getPauseAction(), -1);
		int paused = service.getPosition();
		idle(300);
		assertEquals(paused, service.getPosition());
		assertTrue(shadowOf(service).isForegroundStopped());

		send(service.getPlayAction(), 0);
		idle(100);
		// Resuming goes from Paused straight to Playing without a second Preparing, and after 100
		// ms the position is at least that far past the paused one.
		assertEquals("Preparing Playing Paused Playing", states());
		assertTrue(service.getPosition() >= paused + 100);

		send(service.getStopAction(), -1);
		idle(0);
		assertEquals("Preparing Playing Paused Playing Stopped", states());
		// After stop the position reads -1 and the service has stopped itself.
		assertEquals(-1, service.getPosition());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void aTrackThatEndsGoesOnUnderEachRepeatMode() {
		// Each mode gets a new service and a two-track list, and play starts on index 1. The 1100
		// ms idle passes that track's 1000 ms end, so OFF stops with no current index, ONE_TRACK
		// replays index 1, and ALL_TRACKS wraps to index 0.
		Playlist.RepeatMode[] modes = { Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK,
				Playlist.RepeatMode.ALL_TRACKS };
		String[] expected = { "Stopped -1", "Playing 1", "Playing 0" };
		for (int i = 0; i < modes.length; i++) {
			Playlist list = playlist(remote(A, "Alpha"), remote(B, "Beta"));
			start().setPlaylist(list);
			service.setRepeatMode(modes[i]);
			send(service.getPlayAction(), 1);
			idle(1100);
			assertEquals(modes[i].name(), expected[i], service.getPlayerState() + " " + list.getCurrentIndex());
		}
		// Next and previous by hand go on from the track that plays.
		send(service.getNextAction(), -1);
		idle(20);
		// The loop left the ALL_TRACKS service playing A, so next reaches B and previous returns
		// to A.
		assertEquals(B, service.getCurrentItem().uri);
		send(service.getPreviousAction(), -1);
		idle(20);
		assertEquals(A, service.getCurrentItem().uri);
		assertTrue(service.isPlaying());
	}

	@Test
	public void seeks() {
		start().setPlaylist(playlist(remote(A, "Alpha")));
		send(service.getPlayAction(), 0);
		idle(20);
		// Seeks 700 ms into the one-second track; the position broadcast carries the requested
		// target rather than the position reached.
		service.seekTo(700);
		idle(10);
		assertTrue(service.getPosition() >= 700);
		assertEquals(700, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
	}

	@Test
	public void playsALiveStreamOfUnknownLength() {
		String url = "http://localhost:8000/live";
		// The shadow player reports a 600000 ms length, yet getDuration gives -1 because the item
		// is a live stream.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(600000, 10));
		start().setPlaylist(playlist(new AudioItem(url, "Radio", "", AudioItem.Source.LIVE_STREAM, null, null, null)));
		send(service.getPlayAction(), 0);
		idle(20);
		assertTrue(service.isPlaying());
		assertTrue(service.isStreaming());
		assertEquals(-1, service.getDuration());
	}

	@Test
	public void aTrackThatFailsToPrepareGivesAnError() {
		String bad = "http://localhost/bad.mp3";
		// A negative preparation delay keeps the shadow from finishing preparation on its own, so
		// the test raises the error listener itself with an IO error.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bad), new MediaInfo(1000, -1));
		start().setPlaylist(playlist(remote(bad, "Bad")));
		send(service.getPlayAction(), 0);
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		idle(0);

		// The failed track goes from Preparing to Stopped without ever reaching Playing.
		assertEquals("Preparing Stopped", states());
		// The error comes after Stopped, so a screen shows it over the stopped title.
		Intent error = broadcasts.get(broadcasts.size() - 1);
		// The message is built from the item's title, and afterwards no track is current.
		assertEquals("Unable to play Bad", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertFalse(service.hasTrack());
	}

	@Test
	public void playsTheCachedCopyOfARemoteFile() throws Exception {
		// Builds a cache service whose cache maps A to a local temporary file that is already
		// marked as downloaded.
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		File copy = File.createTempFile("copy", ".mp3");
		cache.cache.setFilePath(A, copy.getPath());
		cache.setDownloaded(A, true);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new MediaInfo(1000, 10));
		// bindService for the cache component now connects to this cache service through a
		// ServiceBinder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
				new ServiceBinder<>(cache));
		start();
		// Idling after start lets the service's binding to the cache connect before any track is
		// chosen.
		idle(0);
		service.setPlaylist(playlist(remote(A, "Alpha")));
		send(service.getPlayAction(), 0);
		idle(20);
		assertTrue(service.isPlaying());
		// The player was given the local copy's path instead of A, and a local file doesn't count
		// as streaming.
		assertEquals(DataSource.toDataSource(copy.getPath()), shadowOf(player).getDataSource());
		assertFalse(service.isStreaming());
	}

	@Test
	public void aPlayIntentLoadsItsPlaylistWhenNoScreenHoldsIt() {
		start();
		// Clears the services started so far, so the next one found is the load request.
		shadowOf(app).clearStartedServices();
		Intent load = new Intent(P + "Audio50967.PlaylistManager.action.LOAD").setClassName(app,
				P + "Audio50967_PlaylistManager");
		// The play intent names a playlist the service doesn't hold and carries a PendingIntent to
		// its playlist manager; the service fires that intent instead of playing.
		service.onStartCommand(new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 1)
				.putExtra(P + "extra.PLAYLIST_ID", P + "Audio50967")
				.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + "Audio50967.PlaylistManager.")
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0)), 0, 1);
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());

		Playlist loaded = playlist(remote(A, "Alpha"), remote(B, "Beta"));
		// The static callback hands the loaded list to the running service, which then plays the
		// index the intent asked for: 1, which is B.
		AudioService.onPlaylistLoaded(loaded);
		idle(20);
		assertSame(loaded, service.getPlaylist());
		assertEquals(B, service.getCurrentItem().uri);
		assertTrue(service.isPlaying());

		// A reloaded copy of the list being played takes its place, on the track that plays.
		Playlist copy = playlist(remote(A, "Alpha"), remote(B, "Beta"));
		AudioService.onPlaylistExpanded(copy);
		idle(0);
		// The copy takes over the index and player state of the list it replaced.
		assertSame(copy, service.getPlaylist());
		assertEquals(1, copy.getCurrentIndex());
		assertEquals(AudioService.PlayerState.Playing, copy.playerState);
	}
}
