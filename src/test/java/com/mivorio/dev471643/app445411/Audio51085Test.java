/*
 * Runs the shared ScreenTestBase checks against Audio51085 and adds tests for its track info and
 * sharing. The load helper replaces the screen's list by setting the manager's current playlist
 * and broadcasting the loaded action; rows can then be picked by index. The track-info tests read
 * dialog fields through dialogText, which turns a hidden view into null.
 */
package com.mivorio.dev471643.app445411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Audio51085's jobs (ScreenTestBase), and what this screen does its own way. */
public class Audio51085Test extends ScreenTestBase {

	public Audio51085Test() {
		super(Audio51085.class);
	}

	/** This screen's controls take ThemeUtils.getContrastColor of the dark toolbar: white at 87 %. */
	@Override
	protected int controlsColor() {
		return 0xDFFFFFFF;
	}

	/** Hands the screen a playlist of these tracks, as its manager does after a load. */
	private void load(AudioItem... items) {
		// The playlist is set first, so it is in place when the loaded broadcast is handled;
		// idle(0) lets the receiver run before the caller picks rows.
		Audio51085_PlaylistManager.setCurrentPlaylist(new Playlist(Audio51085.class.getName(),
				"Audio51085/playlist_410369_341420_51085", Arrays.asList(items)));
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "Audio51085.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		idle(0);
	}

	private String dialogText(Dialog dialog, int viewId) {
		View view = dialog.findViewById(viewId);
		// A view that is not VISIBLE gives null and a visible empty one gives an empty string, so
		// hidden and blank fields can be told apart.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	@Test
	public void trackInfoOfAFileShowsItsTagsUnderTheTagTitle() throws InterruptedException {
		open();
		int row = row(AudioItem.Source.REMOTE_FILE);
		AudioItem item = adapter().getItem(row);
		DataSource source = DataSource.toDataSource(item.uri);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime at Dawn");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		assertTrue(chooseFromRowMenu(row, 6));
		waitFor(new java.util.function.BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				Dialog dialog = shownDialog();
				return dialog != null && dialog.findViewById(R.id.title_text) != null;
			}
		});
		Dialog info = shownDialog();
		assertEquals("Chime at Dawn", dialogText(info, R.id.title_text));
		assertEquals("Sox", dialogText(info, R.id.artist_text));
		assertEquals("Tones", dialogText(info, R.id.album_text));
		assertEquals("2024", dialogText(info, R.id.year_text));
		// The stream-only field is hidden for a remote file, so dialogText returns null for it.
		assertNull(dialogText(info, R.id.shoutcast_text));
		assertEquals(item.description, dialogText(info, R.id.description_text));
	}

	@Test
	public void trackInfoOfAMissingAssetOrOfNoTrackIsAToast() {
		open();
		load(new AudioItem("gone.wav", "Gone", "", AudioItem.Source.ASSET, null, null, null));
		assertTrue(chooseFromRowMenu(0, 6));
		assertEquals(app.getString(R.string.file_not_found, "gone.wav"), toast());
		// Neither dialog stays registered after the asset error; the only result is the toast.
		assertNull(shadowOf(screen).getDialogById(Audio51085.DIALOG_PROGRESS));
		assertNull(shadowOf(screen).getDialogById(Audio51085.DIALOG_TRACK_INFO));

		// Showing the progress dialog directly, with no row chosen, takes the no-selected-item
		// path: it shows the could-not-get-item toast and removes the progress dialog again.
		screen.showDialog(Audio51085.DIALOG_PROGRESS);
		idle(0);
		assertEquals(app.getString(R.string.error_could_not_get_selected_item), toast());
		assertNull(shadowOf(screen).getDialogById(Audio51085.DIALOG_PROGRESS));
	}

	@Test
	public void sharingATrackGivesAlbumArtistAndYearThenItsUrl() {
		open();
		String uri = "http://localhost:8765/podcast/episode1.wav";
		load(new AudioItem(uri, "Episode 1", "", AudioItem.Source.REMOTE_FILE, "Stand-in", "Stand-in Podcast", "2018"));
		assertTrue(chooseFromRowMenu(0, 4));
		// The item is built with artist, album and year in that order, but the expected text lists
		// album, artist, then year, followed by the URI after a space.
		assertEquals(app.getString(R.string.listening_to, "Episode 1 (Stand-in Podcast, Stand-in, 2018) " + uri),
				sharedText());
	}
}
