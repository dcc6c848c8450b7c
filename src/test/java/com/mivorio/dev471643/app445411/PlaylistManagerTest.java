/*
 * Runs Audio51143_PlaylistManager's onHandleIntent directly on the test thread with LOAD, SAVE,
 * EXPAND and CANCEL intents. It then idles the main looper so the local broadcasts the manager
 * sends reach the receiver. Each test checks three results together: the broadcast's action and
 * STATUS extra, the status readStatus returns, and the playlist the manager holds statically. That
 * static current playlist is shared between test and manager: tests set it before SAVE or EXPAND
 * and read it afterwards, and setUp clears it so one test's list can't leak into the next.
 */
package com.mivorio.dev471643.app445411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/**
 * Audio51143's playlist manager driven by the intents its screen sends. The shipped Audio51143 arrays hold a
 * feed at http://localhost:8765/feed.xml, so the expansion tests serve it on port 8765.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Prefix of the manager's action and broadcast names; E is the prefix of its extra keys.
	 */
	private static final String A = "com.mivorio.dev471643.app445411.Audio51143.PlaylistManager.";
	private static final String E = "com.mivorio.dev471643.app445411.PlaylistManager.extra.";
	private static final String FILE = "Audio51143_playlist.json";
	private static final String ID = "com.mivorio.dev471643.app445411.Audio51143";
	/**
	 * Name given to every playlist here; a loaded or expanded list must keep it.
	 */
	private static final String KEY = "Audio51143/playlist_410369_341420_51143";
	/**
	 * Two-item RSS channel whose enclosure URLs are filled in by String.format.
	 */
	private static final String FEED = "<?xml version=\"1.0\"?>\n<rss version=\"2.0\"><channel><title>Show</title>"
			+ "<item><title>One</title><enclosure url=\"%s\" type=\"audio/mpeg\"/></item>"
			+ "<item><title>Two</title><enclosure url=\"%s\" type=\"audio/mpeg\"/></item></channel></rss>\n";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	/**
	 * Kept in a field so that tearDown unregisters the same instance.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private Audio51143_PlaylistManager manager;

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(A + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Only onCreate runs; intents are then handed straight to onHandleIntent rather than
		// through the service's queue.
		manager = Robolectric.buildIntentService(Audio51143_PlaylistManager.class).create().get();
		// The current playlist is static, so it is cleared before every test.
		Audio51143_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	private static Intent intent(String action) {
		// Every intent is explicit to the manager class and names the same file.
		return new Intent(A + "action." + action, null, RuntimeEnvironment.getApplication(),
				Audio51143_PlaylistManager.class).putExtra(E + "FILENAME", FILE);
	}

	/** The LOAD a screen sends on start: a saved list older than a day is stale. */
	private static Intent load() {
		// 24 × 60 × 60 × 1000 = 86,400,000 ms.
		return intent("LOAD").putExtra(E + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
	}

	/** The EXPAND of the screen's expandPlaylist: an empty shell as the current playlist, then the arrays. */
	private static Intent expand() {
		// The shell carries the id and name but no tracks, so EXPAND fills it from the four
		// resource arrays.
		Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		shell.name = KEY;
		shell.id = ID;
		Audio51143_PlaylistManager.setCurrentPlaylist(shell.build());
		return intent("EXPAND").putExtra(E + "FILES_RES_ID", R.array.Audio51143_track_files)
				.putExtra(E + "TITLES_RES_ID", R.array.Audio51143_track_titles)
				.putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Audio51143_track_descriptions)
				.putExtra(E + "TRACK_TYPES_RES_ID", R.array.Audio51143_track_types)
				.putExtra(E + "SAVE_AFTER_EXPANDING", true);
	}

	private static Playlist twoTracks() {
		String[] files = { "http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3" };
		// Both remote files also serve as titles and descriptions, with type 1 on each.
		return new Playlist.PlaylistExpander(ID, KEY).addTracks(files, files, files, new String[] { "1", "1" })
				.build();
	}

	/** Runs the intent as the service's worker would, then delivers the broadcasts it sent. */
	private Intent handle(Intent intent) {
		// Clears earlier broadcasts, so the single-broadcast check covers only this intent.
		broadcasts.clear();
		manager.onHandleIntent(intent);
		// Local broadcasts are delivered on the main looper, so they arrive only once it idles.
		shadowOf(Looper.getMainLooper()).idle();
		// LOAD, SAVE and a failed or cancelled EXPAND each send exactly one broadcast; a
		// successful EXPAND sends two and is run without this helper.
		assertEquals(1, broadcasts.size());
		return broadcasts.get(0);
	}

	private PlaylistStatus status() {
		return Audio51143_PlaylistManager.readStatus(app);
	}

	private void assertBroadcast(String name, String status, Intent broadcast) {
		assertEquals(A + "broadcast." + name, broadcast.getAction());
		assertEquals(status, broadcast.getStringExtra(E + "STATUS"));
	}

	private Playlist savedPlaylist() throws Exception {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// Reads the saved file as the manager does: load reads the timestamp, then toPlaylist
		// reads the list.
		loader.load(app, FILE);
		return loader.toPlaylist(app);
	}

	@Test
	public void loadTellsAFreshFileFromAStaleOrMissingOne() throws Exception {
		// With no file yet, LOAD reports NOT_FOUND in both the broadcast and the stored status.
		Intent missing = handle(load());
		assertEquals(PlaylistStatus.NOT_FOUND, status());
		assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND", missing);
		assertEquals(FILE, missing.getStringExtra(E + "FILENAME"));

		Playlist saved = twoTracks();
		new Playlist.PlaylistLoader(saved).save(app, FILE);
		Intent fresh = handle(load());
		assertEquals(PlaylistStatus.FRESH, status());
		assertBroadcast("PLAYLIST_LOADED", null, fresh);
		assertEquals(ID, fresh.getStringExtra(E + "PLAYLIST_ID"));
		assertEquals(FILE, fresh.getStringExtra(E + "FILENAME"));
		Playlist handedOver = Audio51143_PlaylistManager.getCurrentPlaylist();
		// The list handed over keeps the saved one's identity and track order.
		assertTrue(handedOver.isSameAs(saved) && handedOver.hasSameOrder(saved));

		// Saved 25 hours ago: stale for a screen's LOAD, still good for the download-then-play LOAD (no max age).
		String body = new BufferedReader(new InputStreamReader(app.openFileInput(FILE), StandardCharsets.UTF_8))
				.lines().skip(1).findFirst().get();
		// The file is a timestamp line followed by the body. Rewriting only the first line with a
		// time 25 hours back (90,000,000 ms, past the 86,400,000 ms limit) makes the same body
		// stale.
		OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
		out.write(("{\"timestamp\":" + (System.currentTimeMillis() - 25 * 3600000L) + "}\n" + body + "\n")
				.getBytes(StandardCharsets.UTF_8));
		out.close();
		// Cleared so the check below shows that a stale load hands nothing over.
		Audio51143_PlaylistManager.setCurrentPlaylist(null);
		assertBroadcast("PLAYLIST_NOT_LOADED", "STALE", handle(load()));
		assertEquals(PlaylistStatus.STALE, status());
		assertNull(Audio51143_PlaylistManager.getCurrentPlaylist());
		// createLoadIntent carries no max age, so the same 25-hour-old file loads as FRESH.
		assertBroadcast("PLAYLIST_LOADED", null, handle(Audio51143_PlaylistManager.createLoadIntent(app, FILE)));
		assertEquals(PlaylistStatus.FRESH, status());
	}

	@Test
	public void saveWritesTheHandedOverPlaylistOrReportsAnError() throws Exception {
		Playlist playlist = twoTracks();
		// SAVE writes whatever list is current, to the file named in the intent.
		Audio51143_PlaylistManager.setCurrentPlaylist(playlist);
		Intent saved = handle(intent("SAVE"));
		assertEquals(PlaylistStatus.SAVED, status());
		assertBroadcast("PLAYLIST_SAVED", null, saved);
		assertEquals(FILE, saved.getStringExtra(E + "FILENAME"));
		assertTrue(savedPlaylist().hasSameOrder(playlist));

		// With no current list, SAVE fails as ERROR_SAVING and its broadcast still names the file.
		Audio51143_PlaylistManager.setCurrentPlaylist(null);
		Intent error = handle(intent("SAVE"));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
		assertBroadcast("ERROR", "ERROR_SAVING", error);
		assertEquals(FILE, error.getStringExtra(E + "FILENAME"));
	}

	@Test
	public void expandFetchesTheFeedThenSavesTheExpandedList() throws Exception {
		// A running AudioService lets the test see the expanded list replace the one it plays.
		AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
		// Nothing is served on the port until serve is called, so the first EXPAND fails.
		StandInServer server = new StandInServer(8765);
		try {
			Intent failed = handle(expand());
			assertEquals("the feed is not served yet", PlaylistStatus.ERROR_EXPANDING, status());
			assertBroadcast("ERROR", "ERROR_EXPANDING", failed);
			assertEquals(ID, failed.getStringExtra(E + "PLAYLIST_ID"));
			// A failed expansion leaves the empty shell as the current list.
			assertEquals(0, Audio51143_PlaylistManager.getCurrentPlaylist().size());

			// The enclosure addresses point back at the same server.
			String feed = String.format(FEED, server.url("/Audio51143/one.mp3"), server.url("/Audio51143/two.mp3"));
			server.serve("/feed.xml", feed.getBytes(StandardCharsets.UTF_8), "application/rss+xml");
			// Two broadcasts are expected this time, so the intent is run by hand rather than with
			// handle.
			broadcasts.clear();
			Intent expand = expand();
			// AudioService plays the list being expanded, with no screen to hand it the result.
			audioService.setPlaylist(Audio51143_PlaylistManager.getCurrentPlaylist());
			manager.onHandleIntent(expand);
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			// Closing in finally frees port 8765 for the cancel test, even when an assertion here
			// fails.
			server.close();
			audioService.onDestroy();
		}
		// EXPANDED comes before SAVED because the intent set SAVE_AFTER_EXPANDING.
		assertEquals(2, broadcasts.size());
		assertEquals(A + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		assertEquals(ID, broadcasts.get(0).getStringExtra(E + "PLAYLIST_ID"));
		assertEquals(A + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
		assertEquals(PlaylistStatus.SAVED, status());

		Playlist expanded = Audio51143_PlaylistManager.getCurrentPlaylist();
		// Five tracks in all, with the feed's second item, Two, at index 3.
		assertEquals(5, expanded.size());
		// AudioService now plays the expanded list itself, with no screen in between.
		assertSame(expanded, audioService.getPlaylist());
		assertEquals("http://localhost:8765/audio/chime.wav", expanded.getUrl(0));
		assertTrue(expanded.getItem(1).source.isLiveStream());
		assertEquals("Two", expanded.getItem(3).title);
		assertEquals(KEY, expanded.name);
		Playlist saved = savedPlaylist();
		// The saved file holds the expanded list, not the shell.
		assertTrue(saved.isSameAs(expanded) && saved.hasSameOrder(expanded));
	}

	@Test
	public void cancelDuringAnExpansionDropsItsResult() throws Exception {
		final CountDownLatch fetching = new CountDownLatch(1);
		final CountDownLatch cancelled = new CountDownLatch(1);
		// A bare socket on the loopback address at port 8765, so the test controls when the feed
		// reply is sent.
		final ServerSocket feedServer = new ServerSocket(8765, 1, InetAddress.getLoopbackAddress());
		Thread server = new Thread() {
			@Override
			public void run() {
				// Accepts the manager's fetch and signals that it is under way, then holds the
				// reply until the cancel has been sent or 10 s pass.
				try (Socket socket = feedServer.accept()) {
					fetching.countDown();
					cancelled.await(10, TimeUnit.SECONDS);
					String feed = String.format(FEED, "http://127.0.0.1/one.mp3", "http://127.0.0.1/two.mp3");
					// A minimal HTTP/1.0 reply: status line, content type, blank line, then the
					// feed; closing the socket ends the body.
					socket.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: application/rss+xml\r\n\r\n"
							+ feed).getBytes(StandardCharsets.UTF_8));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		server.start();
		final Intent expand = expand();
		// Kept so the test can check that a cancelled expansion leaves this shell in place.
		Playlist shell = Audio51143_PlaylistManager.getCurrentPlaylist();
		// onHandleIntent runs on its own thread here, so it can block on the feed while the main
		// thread sends CANCEL.
		Thread worker = new Thread() {
			@Override
			public void run() {
				manager.onHandleIntent(expand);
			}
		};
		try {
			worker.start();
			// Waits until the fetch has reached the server, so that the cancel lands during the
			// expansion.
			assertTrue(fetching.await(10, TimeUnit.SECONDS));
			// The screen's CANCEL reaches onStartCommand on the main thread while the worker waits for the feed.
			manager.onStartCommand(intent("CANCEL"), 0, 2);
			// Releases the reply; the expansion then finishes its fetch and must discard the
			// result.
			cancelled.countDown();
			// Bounded joins keep a stuck worker or server from hanging the test run.
			worker.join(20000);
			server.join(20000);
		} finally {
			feedServer.close();
		}
		// Delivers the broadcast the worker sent.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		assertEquals(1, broadcasts.size());
		assertBroadcast("ERROR", "CANCELLED_EXPANDING", broadcasts.get(0));
		assertEquals(ID, broadcasts.get(0).getStringExtra(E + "PLAYLIST_ID"));
		assertSame(shell, Audio51143_PlaylistManager.getCurrentPlaylist());
		// Nothing was saved, so the file doesn't exist.
		assertFalse(app.getFileStreamPath(FILE).exists());

		// An expand request that comes after the cancel, to the same manager, is reported cancelled once.
		assertBroadcast("ERROR", "CANCELLED_EXPANDING", handle(expand()));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
	}
}
