package com.mivorio.dev471643.app445411;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/** Test stand-in for the media provider: keeps the rows it is given, by id. */
	public static class MediaStandIn extends ContentProvider {
		/**
		 * Rows are keyed by the id each insert hands out, and each one is stored as a copy of the
		 * values given.
		 */
		final Map<Long, ContentValues> rows = new HashMap<>();
		/**
		 * Starts at 0, so the first insert gets id 1 and its URI ends in "/1". Ids are not reused
		 * after a delete.
		 */
		long lastId;

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.put(++lastId, new ContentValues(values));
			return ContentUris.withAppendedId(uri, lastId);
		}

		/** Only the service's selection: the rows of one file. */
		@Override
		public int delete(Uri uri, String selection, String[] args) {
			int count = 0;
			for (Iterator<ContentValues> it = rows.values().iterator(); it.hasNext();) {
				// The selection is not parsed: the first argument is compared with each row's DATA
				// column, as the file path.
				if (it.next().getAsString(MediaStore.MediaColumns.DATA).equals(args[0])) {
					it.remove();
					count++;
				}
			}
			return count;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final MediaStandIn media = Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
	/**
	 * The broadcasts received, in the order they arrived, across all setSound calls of a test.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();

	/** Runs the service as a screen starts it; returns the media entry the new default sound points at, or null. */
	private ContentValues setSound(AudioItem item, int type) {
		IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
		filter.addAction(SetRingtoneService.BROADCAST_ERROR);
		// An intent's categories must all be in the filter, so broadcasts carrying
		// CATEGORY_DEFAULT still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev471643.app445411.SetRingtoneService.AUDIO_ITEM", item);
		// The asset folder the service reads asset tracks from, for example
		// src/main/assets/Audio50967/tone.wav.
		intent.putExtra("com.mivorio.dev471643.app445411.SetRingtoneService.AUDIO_FOLDER", "Audio50967");
		intent.putExtra("com.mivorio.dev471643.app445411.SetRingtoneService.RINGTONE_TYPE", type);
		// Calling onHandleIntent directly runs the whole job on the test thread before the next
		// line.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// Lets the local broadcasts queued on the main looper reach the receiver.
		shadowOf(Looper.getMainLooper()).idle();
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		if (sound == null) {
			return null;
		}
		// The default must be an external audio entry plus an id. For example,
		// ".../external/audio/media/1" loses "/1" to the regex and then equals
		// EXTERNAL_CONTENT_URI.
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString(), sound.toString().replaceFirst("/\\d+$", ""));
		return media.rows.get(ContentUris.parseId(sound));
	}

	@Test
	public void anAssetTrackBecomesTheAlarmSound() throws IOException {
		ContentValues entry = setSound(new AudioItem("tone.wav", "Tone", "", AudioItem.Source.ASSET, null, null, null),
				RingtoneManager.TYPE_ALARM);

		assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(0).getAction());
		assertTrue(entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
		assertFalse(entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		assertEquals("Tone", entry.getAsString(MediaStore.MediaColumns.TITLE));
		File file = new File(entry.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), file.getParentFile());
		// The copy must hold exactly the packaged asset's bytes.
		assertArrayEquals(Files.readAllBytes(new File("src/main/assets/Audio50967/tone.wav").toPath()), Files.readAllBytes(file.toPath()));
	}

	@Test
	public void aTrackThatCannotBeReadGivesError() {
		ContentValues entry = setSound(new AudioItem("missing.wav", "Missing", "", AudioItem.Source.ASSET, null, null,
				null), RingtoneManager.TYPE_NOTIFICATION);

		assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcasts.get(0).getAction());
		assertTrue(broadcasts.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("missing.wav"));
		// A null entry means no default sound was set for notifications.
		assertNull(entry);
		assertTrue(media.rows.isEmpty());
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
				"missing.wav").exists());
	}

	@Test
	public void aRemoteFileComesFromTheCacheCopyElseFromItsUrl() throws IOException {
		// Port 0 lets the server take a free port, which url() then carries.
		StandInServer server = new StandInServer(0);
		try {
			server.serve("/song.wav", new byte[] { 1, 2, 3 }, "audio/x-wav");
			AudioItem item = new AudioItem(server.url("/song.wav"), "Song", "", AudioItem.Source.REMOTE_FILE, null,
					null, null);
			File cached = new File(app.getCacheDir(), "cached.wav");
			FileOutputStream out = new FileOutputStream(cached);
			out.write(new byte[] { 9, 8 });
			out.close();
			AudioCacheMap cache = new AudioCacheMap(null);
			cache.setFilePath(item.uri, cached.getPath());
			cache.setDownloaded(item.uri, true);
			// The cached copy (9, 8) differs from the served bytes (1, 2, 3), so the result shows
			// which source the service used.
			AudioCacheService.putCacheMap("audio_cache.dat", cache);

			ContentValues entry = setSound(item, RingtoneManager.TYPE_RINGTONE);
			assertTrue(entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
			assertArrayEquals(new byte[] { 9, 8 },
					Files.readAllBytes(new File(entry.getAsString(MediaStore.MediaColumns.DATA)).toPath()));

			// Without a cache map, the service has to fetch the file from its URL.
			AudioCacheService.putCacheMap("audio_cache.dat", null);
			entry = setSound(item, RingtoneManager.TYPE_RINGTONE);
			assertArrayEquals(new byte[] { 1, 2, 3 },
					Files.readAllBytes(new File(entry.getAsString(MediaStore.MediaColumns.DATA)).toPath()));
			assertEquals(1, media.rows.size()); // the entry of the same file was replaced
		} finally {
			// The cache map is static, so it is cleared even when an assertion fails, keeping it
			// out of other tests.
			AudioCacheService.putCacheMap("audio_cache.dat", null);
			server.close();
		}
	}
}
