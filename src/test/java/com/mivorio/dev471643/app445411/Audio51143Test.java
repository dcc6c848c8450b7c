package com.mivorio.dev471643.app445411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Audio51143's jobs (ScreenTestBase), and what this screen does its own way. */
public class Audio51143Test extends ScreenTestBase {

	private static final String CHIME = "http://localhost:8765/audio/chime.wav";

	public Audio51143Test() {
		super(Audio51143.class);
	}

	/** The remote file's tags, as the shadowed retriever reads them. */
	@Before
	public void tagTheRemoteFile() {
		DataSource chime = DataSource.toDataSource(CHIME, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
		ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
		ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
	}

	/** A file's tags show (its title stays the item's); a stream's current song goes under its title. */
	@Override
	protected void trackInfoShown(AudioItem item, Dialog info) {
		String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
		boolean tagged = CHIME.equals(item.uri);
		assertEquals(item.source == AudioItem.Source.LIVE_STREAM ? item.title + "\n\nTone Radio" : item.title, title);
		assertEquals(tagged ? View.VISIBLE : View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		if (tagged) {
			assertEquals("Sox", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
			assertEquals("Tones", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
			assertEquals("2024", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
		}
	}

	/** Its list holds a feed, expanded as the screen opens; refresh expands it again, the spinner on meanwhile. */
	@Test
	public void refreshExpandsTheFeedAgain() {
		open();
		assertEquals("Episode 2", adapter().getItem(3).title);
		server.serve("/feed.xml", ("<rss version=\"2.0\"><channel><title>Show</title><item><title>Episode 3</title>"
				+ "<enclosure url=\"http://localhost:8765/podcast/episode1.wav\" type=\"audio/wav\"/></item>"
				+ "</channel></rss>").getBytes(StandardCharsets.UTF_8), "application/rss+xml");
		Menu menu = menu();
		menu.performIdentifierAction(R.id.refresh, 0);
		assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
		idle(100);
		assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
		assertEquals(4, adapter().getItemCount());
		assertEquals("Episode 3", rowTitle(2));
		assertEquals(PlaylistStatus.SAVED, Audio51143_PlaylistManager.readStatus(app));
	}

	/** The launch intent's track starts only on a stopped player (or one paused on another list). */
	@Test
	public void theLaunchTrackDoesNotInterruptPlayback() {
		open();
		int playing = row(AudioItem.Source.REMOTE_FILE);
		tapRow(playing);
		open(new Intent().putExtra("AutoPlayTrack", row(AudioItem.Source.ASSET)));
		assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
		assertEquals(adapter().getItem(playing).title, service.getCurrentItem().title);
		assertTrue(rowView(playing).isActivated());
	}
}
