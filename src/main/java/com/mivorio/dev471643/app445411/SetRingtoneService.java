/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent picks the folder
 * and success message from the type, then copies the stream from openTrack into that folder.
 * addToMediaStore registers the copy and returns the uri that becomes the default. finish sends
 * the outcome as a broadcast and then shows the toast. A failure at any step deletes the copy and
 * ends with the error broadcast instead.
 */
package com.mivorio.dev471643.app445411;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Makes a playlist track the ringtone, notification sound or alarm sound. The track (a bundled
 * asset of its playlist folder, the audio cache's copy of a remote file, or else the file at its
 * URL) is copied into the public Ringtones, Notifications or Alarms folder of external storage,
 * added to the MediaStore flagged as that kind and made the default with RingtoneManager. The
 * outcome is broadcast locally as RINGTONE_SET or as ERROR with the reason, and shown in a toast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The caller puts the AudioItem as a Parcelable, the playlist folder as a String and the
     * RingtoneManager type as an int.
     */
    final public static String EXTRA_AUDIO_ITEM = "com.mivorio.dev471643.app445411.SetRingtoneService.AUDIO_ITEM";
    final public static String EXTRA_AUDIO_FOLDER = "com.mivorio.dev471643.app445411.SetRingtoneService.AUDIO_FOLDER";
    final public static String EXTRA_RINGTONE_TYPE = "com.mivorio.dev471643.app445411.SetRingtoneService.RINGTONE_TYPE";
    final public static String BROADCAST_RINGTONE_SET = "com.mivorio.dev471643.app445411.SetRingtoneService.RINGTONE_SET";
    final public static String BROADCAST_ERROR = "com.mivorio.dev471643.app445411.SetRingtoneService.ERROR";
    final public static String EXTRA_ERROR_MESSAGE = "com.mivorio.dev471643.app445411.extra.ERROR_MESSAGE";

    /** The cache file every screen switches the AudioCacheService to. */
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";

    /**
     * The string names the worker thread.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type counts as TYPE_RINGTONE, and any value other than notification or alarm
        // keeps the Ringtones folder and the ringtone message.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory = Environment.DIRECTORY_RINGTONES;
        int done = R.string.set_ringtone_done_ringtone;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            done = R.string.set_ringtone_done_notification;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            done = R.string.set_ringtone_done_alarm;
        }
        // Declared outside the try so the catch can delete whatever was written.
        File file = null;
        try {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result is not checked. A folder that can't be made surfaces as the
            // FileNotFoundException from FileOutputStream below.
            dir.mkdirs();
            // The name is the uri's last path segment, e.g. "songs/bell.mp3" gives "bell.mp3", and
            // a file already there under that name is overwritten.
            file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            InputStream in = openTrack(item, folder);
            // The nested finally blocks close the output and then the input even when a read or
            // write throws.
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // Runs only after the copy is complete, so the MediaStore entry points at a whole
            // file.
            Uri uri = addToMediaStore(file, item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            // The media provider or the settings may refuse the entry with a runtime exception.
            e.printStackTrace();
            // The copy is removed for any failure, including one after a full copy when the
            // provider or settings refuse it.
            if (file != null) {
                file.delete();
            }
            // The message combines the track title with the exception's own message.
            String reason = getString(R.string.set_ringtone_failed, item.title, e.getMessage());
            Intent error = new Intent(BROADCAST_ERROR);
            // Local delivery needs every intent category listed in the receiver's filter, so
            // receivers must include CATEGORY_DEFAULT.
            error.addCategory(Intent.CATEGORY_DEFAULT);
            error.putExtra(EXTRA_ERROR_MESSAGE, reason);
            // Returns so the success broadcast below is not also sent.
            finish(error, reason);
            return;
        }
        Intent set = new Intent(BROADCAST_RINGTONE_SET);
        set.addCategory(Intent.CATEGORY_DEFAULT);
        finish(set, getString(done, item.title));
    }

    /** An asset path is relative to the playlist folder when it has one, as in the screens. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "music" and uri "bell.mp3" this opens "music/bell.mp3"; a null or ""
            // folder opens the uri as it is.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        // A missing map, an uncached uri or a cached path that is no longer a file all fall
        // through to downloading from the URL.
        AudioCacheMap cache = AudioCacheService.getCacheMap(AUDIO_CACHE_FILE);
        if (cache != null && cache.isCached(item.uri)) {
            File cached = new File(cache.getFilePath(item.uri));
            if (cached.isFile()) {
                return new FileInputStream(cached);
            }
        }
        URLConnection connection = new URL(item.uri).openConnection();
        // The timeouts are in milliseconds: 15 s to connect and 30 s between reads.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        return connection.getInputStream();
    }

    /** Replaces any earlier entry of the same file. */
    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(file.getName()).toLowerCase(Locale.US));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title != null && !"".equals(title) ? title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // For the three known types exactly one of these flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Rows with the same DATA path are deleted first, so setting the same track again leaves
        // one entry.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        Uri uri = getContentResolver().insert(table, values);
        // A refused insert becomes an IOException, so onHandleIntent handles it like a failed
        // copy.
        if (uri == null) {
            throw new IOException(getString(R.string.set_ringtone_not_added, file.getName()));
        }
        return uri;
    }

    /**
     * The broadcast goes out from the worker thread, but the toast needs a Looper thread, so it is
     * posted to the main looper. It uses the application context because the service may already
     * be gone when the post runs.
     */
    private void finish(Intent broadcast, final String message) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
