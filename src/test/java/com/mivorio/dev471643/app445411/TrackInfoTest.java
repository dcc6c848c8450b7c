/*
 * Checks that track information reaches listeners through the app's loader tasks: a live stream's
 * status page served by a StandInServer, and tags read from an asset and from a file through
 * Robolectric's metadata retriever shadow. The before-hook runs each task's background step inside
 * execute(), so a result waits on the paused main looper until a test idles it. Both listeners
 * write to the shared field heard, which the tests read after idling and reset between cases.
 */
package com.mivorio.dev471643.app445411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/** What the listeners heard, on the main looper. */
	private Object heard;

	private final TrackInfoLoader.Listener streamListener = new TrackInfoLoader.Listener() {
		@Override
		public void onTrackInfoLoaded(TrackInfo2 info) {
			heard = info;
		}
	};

	private final TrackInfoListener tagListener = new TrackInfoListener() {
		@Override
		public void onTrackInfo(TrackInfo info) {
			heard = info;
		}
	};

	@Before
	public void runTasksInPlace() {
		// execute() runs the background part at once; the result waits on the paused main looper.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
	}

	/**
	 * Registers the same four tags for the given source; each test builds the source from the same
	 * descriptor range or path that it then hands to the task.
	 */
	private static void addTags(DataSource source) {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tests");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
	}

	/**
	 * Idles first because the result is delivered on the main looper; if nothing was delivered,
	 * heard is null and the field reads fail.
	 */
	private void assertTagsHeard() {
		shadowOf(Looper.getMainLooper()).idle();
		TrackInfo info = (TrackInfo) heard;
		assertEquals("Tone", info.title);
		assertEquals("Sox", info.artist);
		assertEquals("Tests", info.album);
		assertEquals("2024", info.year);
	}

	@Test
	public void streamStatusComesFromTheServersStatusPage() throws Exception {
		StandInServer radio = new StandInServer(0);
		StandInServer other = new StandInServer(0);
		try {
			// With nobody connected to /live, /7.html reports "0,1,0,100,0,128,Band - Song, Live":
			// listeners, status, peak, maximum, clients, bitrate, then the title, whose own comma
			// must stay in the title.
			radio.stream("/live", new byte[] { 0 }, "audio/mpeg", "Band - Song, Live", 128, 100);
			new TrackInfoLoader(streamListener).execute(radio.url("/live"));
			// Nothing yet, since the result is still queued on the main looper.
			assertNull(heard);
			shadowOf(Looper.getMainLooper()).idle();
			TrackInfo2 info = (TrackInfo2) heard;
			assertEquals(0, info.currentListeners);
			assertEquals(1, info.status);
			assertEquals(100, info.maxListeners);
			assertEquals(128, info.bitrate);
			assertEquals("Band - Song, Live", info.getStreamTitle());

			// A status page without the comma-separated line must yield the shared empty
			// TrackInfo2, which is checked by identity.
			other.serve("/7.html", "<html><body>SHOUTcast Administrator</body></html>".getBytes(StandardCharsets.UTF_8),
					"text/html");
			new TrackInfoLoader(streamListener).execute(other.url("/;stream.mp3"));
			shadowOf(Looper.getMainLooper()).idle();
			assertSame(TrackInfo2.empty(), heard);
		} finally {
			radio.close();
			other.close();
		}
	}

	@Test
	public void tagsAreReadFromAnAssetAndFromAFile() throws Exception {
		AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio50967/a440.wav");
		addTags(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()));
		new LocalMetadataTask(tagListener).execute(asset);
		assertTagsHeard();

		// Cleared so the second assertion sees only the file task's delivery.
		heard = null;
		String path = RuntimeEnvironment.getApplication().getFilesDir() + "/a440.wav";
		addTags(DataSource.toDataSource(path));
		new MetadataFetchTask(tagListener).execute(path);
		assertTagsHeard();
	}

	@Test
	public void aCancelledTaskDeliversNothing() {
		String path = RuntimeEnvironment.getApplication().getFilesDir() + "/a440.wav";
		addTags(DataSource.toDataSource(path));
		MetadataFetchTask fetch = new MetadataFetchTask(tagListener);
		TrackInfoTask task = fetch;
		fetch.execute(path);
		// The background step has already run inside execute(), so this cancel reaches the task
		// while its result is still queued, and the listener must not be called.
		task.cancel(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(heard);
	}
}
