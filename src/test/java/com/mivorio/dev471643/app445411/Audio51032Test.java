package com.mivorio.dev471643.app445411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio51032's jobs (ScreenTestBase), and what this screen does its own way. Its list holds a feed, so
 * it comes through its playlist manager: loaded when saved, else expanded from the stand-in's feed.
 */
public class Audio51032Test extends ScreenTestBase {

	private static final String EPISODE_1 = "http://localhost:8765/podcast/episode1.wav";

	public Audio51032Test() {
		super(Audio51032.class);
	}

	/** The first episode's file has tags (no title). */
	@Before
	public void tagTheFirstEpisode() {
		DataSource episode = DataSource.toDataSource(EPISODE_1);
		ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
		ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
	}

	/** The controls take the contrast colour of the dark toolbar: white at 87 %. */
	@Override
	protected int controlsColor() {
		return 0xDFFFFFFF;
	}

	/** A file's tags show (the title falls back to the item's); a stream's and an untagged asset's do not. */
	@Override
	protected void trackInfoShown(AudioItem item, Dialog info) {
		boolean tagged = EPISODE_1.equals(item.uri);
		String[] tags = { "Sox", "Tones", "2024" };
		int[] ids = { R.id.artist_text, R.id.album_text, R.id.year_text };
		for (int i = 0; i < ids.length; i++) {
			TextView text = (TextView) info.findViewById(ids[i]);
			assertEquals(tagged ? View.VISIBLE : View.GONE, text.getVisibility());
			if (tagged) {
				assertEquals(tags[i], text.getText().toString());
			}
		}
	}

	@Test
	public void theFeedIsExpandedInItsPlaceAndAnEpisodeIsSharedWithItsDetails() {
		open();
		assertEquals(5, adapter().getItemCount());
		assertEquals(EPISODE_1, adapter().getItem(1).uri);
		assertEquals("Chime", adapter().getItem(3).title);
		assertTrue(chooseFromRowMenu(1, 4));
		assertEquals(app.getString(R.string.listening_to,
				"Episode 1 (Stand-in, Stand-in Podcast, 2018) " + EPISODE_1), sharedText());
	}

	@Test
	public void anAssetThatCannotBeOpenedGivesAToastAndNoTrackInfo() throws Exception {
		Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(app);
		saved.name = "Audio51032/playlist_410369_341420_51032";
		saved.id = Audio51032.class.getName();
		new Playlist.PlaylistLoader(saved.addTracks(new String[] { "gone.wav" }, new String[] { "Gone" },
				new String[] { "" }, new String[] { "0" }).build()).save(app, "Audio51032_playlist.json");
		open();
		assertEquals("Gone", adapter().getItem(0).title); // the saved list is fresh: loaded, not expanded
		assertTrue(chooseFromRowMenu(0, 6));
		assertEquals(app.getString(R.string.unable_to_load_track_info, "Gone"), toast());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	/** The gate is "stopped": a launch asking for a track does not interrupt this list's playback. */
	@Test
	public void autoPlayDoesNotInterruptThisListsPlayback() {
		open();
		tapRow(0);
		open(new Intent().putExtra("AutoPlayTrack", 3));
		assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
		assertEquals("Bell", service.getCurrentItem().title);
	}
}
