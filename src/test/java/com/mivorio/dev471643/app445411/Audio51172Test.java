package com.mivorio.dev471643.app445411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Arrays;

import org.junit.Test;

/** Audio51172's jobs (ScreenTestBase), and what this screen does its own way. */
public class Audio51172Test extends ScreenTestBase {

	public Audio51172Test() {
		super(Audio51172.class);
	}

	/** The controls' title and times take the contrast colour of the dark toolbar: white at 87 %. */
	@Override
	protected int controlsColor() {
		return 0xDFFFFFFF;
	}

	@Test
	public void sharingARemoteTrackAddsItsUrl() {
		open();
		int row = row(AudioItem.Source.REMOTE_FILE);
		AudioItem item = adapter().getItem(row);
		assertTrue(chooseFromRowMenu(row, 4));
		assertEquals(app.getString(R.string.listening_to, item.title + " " + item.uri), sharedText());
	}

	/** An asset that can't be opened only takes the progress dialog away: no info dialog, no message. */
	@Test
	public void trackInfoOfAMissingAssetShowsNothing() {
		open();
		Audio51172_PlaylistManager.setSharedPlaylist(new Playlist(Audio51172.class.getName(),
				"Audio51172/playlist_410369_341420_51172",
				Arrays.asList(new AudioItem("gone.wav", "Gone", "", AudioItem.Source.ASSET, null, null, null))));
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "Audio51172.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		idle(0);
		assertTrue(chooseFromRowMenu(0, 6));
		assertNull(shadowOf(screen).getDialogById(Audio51172.DIALOG_GETTING_TRACK_INFO));
		assertNull(shadowOf(screen).getDialogById(Audio51172.DIALOG_TRACK_INFO));
		assertNull(toast());
	}
}
