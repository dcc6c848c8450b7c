package com.mivorio.dev471643.app445411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

/** Audio50967's jobs (ScreenTestBase), and what this screen does its own way. */
public class Audio50967Test extends ScreenTestBase {

	public Audio50967Test() {
		super(Audio50967.class);
	}

	/** A stream's current song goes under its title; artist, album and year never show. */
	@Override
	protected void trackInfoShown(AudioItem item, Dialog info) {
		String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
		assertEquals(item.source == AudioItem.Source.LIVE_STREAM, title.endsWith("\n\nTone Radio"));
		for (int id : new int[] { R.id.artist_text, R.id.album_text, R.id.year_text }) {
			assertEquals(View.GONE, info.findViewById(id).getVisibility());
		}
	}

	@Test
	public void sharingARemoteTrackAddsItsUrl() {
		open();
		int row = row(AudioItem.Source.REMOTE_FILE);
		AudioItem item = adapter().getItem(row);
		assertTrue(chooseFromRowMenu(row, 4));
		assertEquals(app.getString(R.string.listening_to, item.title + " " + item.uri), sharedText());
	}
}
