package com.mivorio.dev471643.app445411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;


import org.junit.Test;

/**
 * Audio51063's jobs (ScreenTestBase) on its expandable list, whose podcast feed its playlist manager
 * expands on the first start, and what this screen does its own way.
 */
public class Audio51063Test extends ScreenTestBase {

	public Audio51063Test() {
		super(Audio51063.class);
	}

	@Test
	public void sharingAnEpisodeNamesItsAlbumBeforeItsArtist() {
		open();
		int row = adapter().getItemCount() - 1;
		AudioItem episode = adapter().getItem(row);
		assertEquals("Episode 2", episode.title);
		assertTrue(chooseFromRowMenu(row, 4));
		assertEquals(app.getString(R.string.listening_to, "Episode 2 (Stand-in Podcast, Stand-in, 2018) " + episode.uri),
				sharedText());
	}

	// Refresh expands the list again, with the spinner on the refresh item until it is done.
	@Test
	public void refreshExpandsTheListAgainAndSavesIt() {
		open();
		Menu menu = menu();
		MenuItem refresh = menu.findItem(R.id.refresh);
		assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
		assertTrue(refresh.isActionViewExpanded());
		idle(100);
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(PlaylistStatus.SAVED, Audio51063_PlaylistManager.getStatus(screen));
		assertEquals(5, adapter().getItemCount());
	}

	// The auto-play gate: a list another screen plays goes on; one paused there is taken over.
	@Test
	public void autoPlayLeavesAnotherPlayingListAloneButTakesOverAPausedOne() {
		Playlist other = new Playlist.PlaylistExpander("Other", "Other/playlist")
				.addTracks(new String[] { "http://localhost:8765/audio/chime.wav" }, new String[] { "Other" },
						new String[] { "" }, new String[] { "1" })
				.build();
		service.setPlaylist(other);
		service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class), 0, 1);
		idle(100);
		assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());

		open(new Intent().putExtra("AutoPlayTrack", 1));
		assertSame(other, service.getPlaylist());
		assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());

		service.onStartCommand(new Intent(service.getPauseAction(), null, app, AudioService.class), 0, 1);
		open(new Intent().putExtra("AutoPlayTrack", 1));
		assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
		assertEquals(adapter().getItem(1).title, service.getCurrentItem().title);
	}
}
