/*
 * Runs the shared ScreenTestBase checks against Audio51057, with a track-info check that expects a
 * live stream's title to end with its current song. It also adds a test that tags a remote file
 * through the shadowed metadata retriever and reads those tags back from the info dialog.
 */
package com.mivorio.dev471643.app445411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Audio51057's jobs (ScreenTestBase), and what this screen does its own way. */
public class Audio51057Test extends ScreenTestBase {

	public Audio51057Test() {
		super(Audio51057.class);
	}

	/** A stream's current song goes under its title. */
	@Override
	protected void trackInfoShown(AudioItem item, Dialog info) {
		String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
		// The equality works both ways: a live stream's title must end with the song line, and any
		// other source's title must not.
		assertEquals(item.source == AudioItem.Source.LIVE_STREAM, title.endsWith("\n\nTone Radio"));
	}

	// Track info, this screen's way: a file's track info shows its tags (the tag title in place of the track's).
	@Test
	public void trackInfoOfAFileShowsItsTags() throws InterruptedException {
		open();
		int row = row(AudioItem.Source.REMOTE_FILE);
		AudioItem item = adapter().getItem(row);
		String[] tags = { "Chime at Noon", "Sox", "Tones", "2016" };
		int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
				MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR };
		for (int i = 0; i < keys.length; i++) {
			// The tags are registered before the menu choice, so they are already there when the
			// screen reads the file's metadata.
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item.uri), keys[i], tags[i]);
		}
		assertTrue(chooseFromRowMenu(row, 6));
		// The info dialog only appears after the metadata read, so the test polls until a shown
		// dialog has a title view.
		waitFor(new java.util.function.BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				Dialog dialog = shownDialog();
				return dialog != null && dialog.findViewById(R.id.title_text) != null;
			}
		});
		Dialog info = shownDialog();
		int[] views = { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text };
		for (int i = 0; i < views.length; i++) {
			TextView view = (TextView) info.findViewById(views[i]);
			assertEquals(View.VISIBLE, view.getVisibility());
			assertEquals(tags[i], view.getText().toString());
		}
		assertEquals(item.description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
		// This field stays hidden for a file; only streams show it.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}
}
