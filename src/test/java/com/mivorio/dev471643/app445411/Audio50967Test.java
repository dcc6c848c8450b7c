/*
 * Runs the shared screen checks of ScreenTestBase against Audio50967 and adds one check: sharing a
 * remote-file track must produce the listening-to text with its title, a space and its URI.
 */
package com.mivorio.dev471643.app445411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/** Audio50967's jobs (ScreenTestBase), and what this screen does its own way. */
public class Audio50967Test extends ScreenTestBase {

	public Audio50967Test() {
		super(Audio50967.class);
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
