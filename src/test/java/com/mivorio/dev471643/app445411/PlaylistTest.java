/*
 * Tests Playlist without a service. It covers building a list from the four resource arrays or
 * from plain arrays, the play cursor under each repeat and shuffle mode, saving and loading the
 * JSON file, and expanding RSS feed entries into tracks fetched from StandInServer.
 * PlaylistExpander builds the lists: withResources or addTracks supplies the tracks, and build
 * returns the list, or null when cancelled or when a feed can't be read. PlaylistLoader saves a
 * list and reads it back in two steps: load takes the timestamp, then toPlaylist takes the body.
 */
package com.mivorio.dev471643.app445411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static final Playlist.AdvanceReason MANUAL = Playlist.AdvanceReason.MANUAL;
	private static final Playlist.AdvanceReason AUTOMATIC = Playlist.AdvanceReason.AUTOMATIC;

	/** A context whose string-arrays 1..4 are the given files, titles, descriptions and types. */
	private static Context withArrays(final String[]... arrays) {
		Context app = RuntimeEnvironment.getApplication();
		Resources base = app.getResources();
		// Only getStringArray is replaced: id n returns arrays[n - 1], so ids 1 to 4 are the four
		// arrays (a null entry returns null) and any other id throws
		// ArrayIndexOutOfBoundsException.
		final Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				return arrays[id - 1];
			}
		};
		// The wrapper returns these resources and passes everything else through to the
		// application.
		return new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return res;
			}
		};
	}

	private static Playlist tracks(int n) {
		String[] files = new String[n];
		String[] types = new String[n];
		for (int i = 0; i < n; i++) {
			// Each file is also its title and description; type 1 makes it a cacheable remote
			// file.
			files[i] = "http://127.0.0.1/" + i + ".mp3";
			types[i] = "1";
		}
		// Every list from this helper has id Owner and name Audio1/playlist_1.
		return new Playlist.PlaylistExpander("Owner", "Audio1/playlist_1").addTracks(files, files, files, types).build();
	}

	@Test
	public void buildsFromTheFourArraysAndKnowsItsIdentity() {
		// Types 0, 1 and 2 give an asset, a cacheable remote file and a live stream.
		Context ctx = withArrays(new String[] { "a.mp3", "http://127.0.0.1/b.mp3", "http://127.0.0.1/live" },
				new String[] { "A", "B", "Live" }, new String[] { "a", "b", "live" }, new String[] { "0", "1", "2" });
		// With no type 3 among the types, there is nothing to expand.
		assertFalse(Playlist.isExpandable(ctx, 4, 1));
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ctx);
		expander.name = "Audio1/playlist_1";
		// withResources reads the arrays with ids 1 to 4 as files, titles, descriptions and types.
		Playlist.PlaylistExpander withResources = expander.withResources(ctx, 1, 2, 3, 4);
		withResources.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		withResources.id = "Owner";
		Playlist playlist = withResources.build();

		assertEquals(3, playlist.size());
		// The folder is the part of the name before the slash.
		assertEquals("Audio1", playlist.folder);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		// A new list has no current track.
		assertEquals(-1, playlist.getCurrentIndex());
		AudioItem asset = playlist.getItem(0);
		// An asset can be neither shared nor cached.
		assertTrue(asset.isAsset() && !asset.isShareable() && !asset.isCacheable());
		assertEquals("a.mp3", asset.uri);
		assertEquals("A", asset.title);
		assertEquals("a", asset.description);
		assertTrue(playlist.getItem(1).isCacheable() && !playlist.getItem(1).source.isLiveStream());
		assertTrue(playlist.getItem(2).source.isLiveStream() && !playlist.getItem(2).isCacheable());
		// An index past the end gives null rather than an exception.
		assertNull(playlist.getItem(3));
		assertEquals(1, playlist.indexOfUri("http://127.0.0.1/b.mp3"));
		assertEquals(2, playlist.indexOf(tracksOf(playlist).get(2)));
		assertEquals(-1, playlist.indexOf(AudioItem.empty()));

		// The same list is the same owner and key, whatever the tracks; matches is the same object only.
		Playlist.PlaylistExpander other = new Playlist.PlaylistExpander("Owner", "Audio1/playlist_1");
		Playlist empty = other.build();
		assertTrue(playlist.isSameAs(empty) && !playlist.matches(empty) && playlist.matches(playlist));
		assertFalse(playlist.isSameAs(new Playlist.PlaylistExpander("Owner", "Audio1/other").build()));
		assertFalse(playlist.isSameAs(null));

		// Type 3 marks the second file as a feed, so the list counts as expandable even with no
		// titles or descriptions.
		Context feed = withArrays(new String[] { "a.mp3", "http://127.0.0.1/feed.xml" }, null, null,
				new String[] { "0", "3" });
		assertTrue(Playlist.isExpandable(feed, 4, 1));
	}

	private static List<AudioItem> tracksOf(Playlist playlist) {
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < playlist.size(); i++) {
			items.add(playlist.getItem(i));
		}
		return items;
	}

	@Test
	public void sequentialCursorFollowsTheRepeatMode() {
		Playlist playlist = tracks(3);
		// Trace on three tracks under OFF: from -1 a manual step reaches 0, two automatic steps
		// reach 2, and one more runs past the end to -1.
		playlist.advance(MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.advance(AUTOMATIC);
		playlist.advance(AUTOMATIC);
		assertEquals(2, playlist.getCurrentIndex());
		playlist.advance(AUTOMATIC);
		assertEquals("OFF ends past the last track", -1, playlist.getCurrentIndex());
		// From no current track, previous goes to the last track; at index 0 under OFF it stays at
		// 0.
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
		playlist.setCurrentIndex(0);
		playlist.previous();
		assertEquals(0, playlist.getCurrentIndex());

		// ONE_TRACK repeats only on automatic steps; a manual step still moves on.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.setCurrentIndex(1);
		playlist.advance(AUTOMATIC);
		assertEquals(1, playlist.getCurrentIndex());
		playlist.advance(MANUAL);
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.isCurrentIndex(2) && !playlist.isCurrentIndex(1));

		// ALL_TRACKS wraps both ways: from 2 forward to 0, and from 0 back to 2.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.advance(AUTOMATIC);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shuffledCursorVisitsEveryTrackOnceFromTheCurrentOne() {
		Playlist playlist = tracks(6);
		// The current index is set before shuffle, so the shuffled order starts at track 3.
		playlist.setCurrentIndex(3);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		List<Integer> visited = new ArrayList<Integer>();
		// Six manual steps under ALL_TRACKS cover all six tracks once each, the last one wrapping
		// back to 3.
		for (int i = 0; i < 6; i++) {
			playlist.advance(MANUAL);
			visited.add(playlist.getCurrentIndex());
		}
		assertEquals(6, new HashSet<Integer>(visited).size());
		assertEquals("wraps back to the first of the order", 3, (int) visited.get(5));
		// previous walks the shuffled order backwards, to the fifth track visited.
		playlist.previous();
		assertEquals(visited.get(4), Integer.valueOf(playlist.getCurrentIndex()));
		assertTrue(playlist.hasSameOrder(playlist));
		assertFalse(playlist.hasSameOrder(tracks(6)));

		// Back in SEQUENTIAL mode the cursor ignores the shuffled order: from 1 the next track is
		// 2.
		playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		playlist.setCurrentIndex(1);
		playlist.advance(MANUAL);
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void savedFileRoundTripsWithItsTimestampReadFirst() throws IOException {
		Context ctx = RuntimeEnvironment.getApplication();
		Playlist playlist = tracks(4);
		playlist.author = "Host";
		playlist.link = "http://127.0.0.1/show";
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Index and shuffle are set before saving, so the file carries the order, the current
		// track and the player state.
		playlist.setCurrentIndex(2);
		playlist.shuffle();
		playlist.playerState = AudioService.PlayerState.Paused;
		// The saved timestamp must fall between this moment and the end of loading.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(playlist).save(ctx, "Audio1_playlist.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(ctx, "Audio1_playlist.json");
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		Playlist loaded = loader.toPlaylist(ctx);
		assertTrue(loaded.isSameAs(playlist) && loaded.hasSameOrder(playlist));
		assertEquals("Audio1", loaded.folder);
		assertEquals("Host", loaded.author);
		assertEquals("http://127.0.0.1/show", loaded.link);
		// The category was never set, so it comes back null.
		assertNull(loaded.category);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(AudioService.PlayerState.Paused, loaded.playerState);
		assertEquals(2, loaded.getCurrentIndex());
		assertTrue(AudioItem.areSame(playlist.getItem(3), loaded.getItem(3)));

		try {
			// A file that was never written makes load throw FileNotFoundException.
			new Playlist.PlaylistLoader().load(ctx, "Audio2_playlist.json");
			fail();
		} catch (FileNotFoundException expected) {
		}

		Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
		// A loader already marked CANCELLED reads nothing: its timestamp stays 0 and toPlaylist
		// returns null.
		cancelled.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		cancelled.load(ctx, "Audio1_playlist.json");
		assertNull(cancelled.toPlaylist(ctx));
		assertTrue(cancelled.isCancelled() && cancelled.timestamp == 0);

		// The timestamp is read without the body, so a broken body fails only the second step.
		OutputStream out = ctx.openFileOutput("Audio3_playlist.json", Context.MODE_PRIVATE);
		// The first line holds only the timestamp 42; the second line is not valid JSON.
		out.write("{\"timestamp\":42}\n{broken".getBytes(StandardCharsets.UTF_8));
		out.close();
		Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
		broken.load(ctx, "Audio3_playlist.json");
		assertEquals(42, broken.timestamp);
		try {
			broken.toPlaylist(ctx);
			fail();
		} catch (IOException expected) {
			// The failure is also recorded on the loader.
			assertTrue(broken.hasFailed());
		}
	}

	/**
	 * Channel-level author, category, image and link, then two items with enclosures (the second
	 * with its own author) and one item with no enclosure.
	 */
	private static final String FEED = "<?xml version=\"1.0\"?>\n"
			+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>\n"
			+ "<title>Show</title><link>http://127.0.0.1/show</link><description>A show</description>\n"
			+ "<itunes:author>Host</itunes:author><category>Talk</category>\n"
			+ "<image><url>http://127.0.0.1/show.png</url><title>Show</title></image>\n"
			+ "<item><title>One</title><description>First</description><pubDate>Mon, 02 Jan 2023 10:00:00 GMT</pubDate>"
			+ "<enclosure url=\"%s\" type=\"audio/mpeg\" length=\"9\"/></item>\n"
			+ "<item><title>Two</title><description>Second</description><itunes:author>Guest</itunes:author>"
			+ "<enclosure url=\"%s\" type=\"audio/mpeg\" length=\"9\"/></item>\n"
			+ "<item><title>No audio</title></item>\n"
			+ "</channel></rss>\n";

	@Test
	public void expandsAFeedEntryIntoItsItems() throws IOException {
		// Addresses are taken from server.url, so nothing here depends on the port.
		StandInServer server = new StandInServer(0);
		try {
			String feed = String.format(FEED, server.url("/one.mp3"), server.url("/two.mp3"));
			server.serve("/feed.xml", feed.getBytes(StandardCharsets.UTF_8), "application/rss+xml");
			String[] files = { "a.mp3", server.url("/feed.xml"), "http://127.0.0.1/live" };
			// Type 3 marks the feed entry, which is replaced in place by the feed's items.
			String[] types = { "0", "3", "2" };
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Owner", "Audio1/playlist_1");
			// Set before building; the channel author from the feed replaces it.
			expander.author = "Old";
			Playlist playlist = expander.addTracks(files, new String[] { "A", "Feed", "Live" }, new String[3], types)
					.build();

			// Asset, two feed items and the live stream give 4; the item with no enclosure is
			// dropped.
			assertEquals(4, playlist.size());
			assertEquals("a.mp3", playlist.getItem(0).uri);
			assertTrue(playlist.getItem(3).source.isLiveStream());
			AudioItem one = playlist.getItem(1);
			assertEquals(server.url("/one.mp3"), one.uri);
			assertTrue(one.isCacheable());
			assertEquals("One", one.title);
			assertEquals("First", one.description);
			// Item fields fall back to the channel: its author becomes the artist and its title
			// the album, while the year comes from the item's pubDate.
			assertEquals("Host", one.artist);
			assertEquals("Show", one.album);
			assertEquals("2023", one.year);
			// An item's own author wins over the channel's.
			assertEquals("Guest", playlist.getItem(2).artist);
			assertEquals("Host", playlist.author);
			assertEquals("A show", playlist.description);
			assertEquals("http://127.0.0.1/show.png", playlist.imageUrl);
			assertEquals("Talk", playlist.category);
			assertEquals("http://127.0.0.1/show", playlist.link);
			assertEquals("Owner", playlist.id);

			Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("Owner", "Audio1/playlist_1");
			// A feed path the server doesn't serve makes build return null.
			assertNull(missing.addTracks(new String[] { server.url("/none.xml") }, null, null, new String[] { "3" })
					.build());

			Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("Owner", "Audio1/playlist_1");
			// Cancelling before addTracks makes build return null, and afterwards the expander is
			// cancelled and no longer pending.
			cancelled.cancel();
			assertNull(cancelled.addTracks(files, files, files, types).build());
			assertTrue(cancelled.isCancelled() && !cancelled.isPending());
		} finally {
			server.close();
		}
	}
}
