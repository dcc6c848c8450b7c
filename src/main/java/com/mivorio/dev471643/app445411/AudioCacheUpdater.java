/*
 * Picks the map to change in order: the instance registered with AudioCacheService, so in-memory
 * listeners see the change; else the saved file; else a new empty map when the file does not
 * exist. The three setters run before the write, so the saved entry carries path, downloaded flag
 * and DOWNLOADED state together.
 */
package com.mivorio.dev471643.app445411;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks
 * KEY downloaded to PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the file's)
 * and saves it. Broadcasts SAVED or ERROR with all the request's extras. Started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {

    final public static String ACTION_SET_DOWNLOADED = "com.mivorio.dev471643.app445411.AudioCacheUpdater.action.SET_DOWNLOADED";
    final public static String BROADCAST_SAVED = "com.mivorio.dev471643.app445411.AudioCacheUpdater.broadcast.SAVED";
    final public static String BROADCAST_ERROR = "com.mivorio.dev471643.app445411.AudioCacheUpdater.broadcast.ERROR";
    final public static String EXTRA_KEY = "com.mivorio.dev471643.app445411.extra.KEY";
    final public static String EXTRA_PATH = "com.mivorio.dev471643.app445411.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start by startForegroundService must be answered with startForeground.
        startForeground(R.id.audio_cache_updater_notification,
                new NotificationCompat.Builder(this, AudioCacheService.AUDIO_CACHE_CHANNEL_ID)
                        .setContentTitle(getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String action = BROADCAST_ERROR;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    InputStream in = openFileInput(filename);
                    try {
                        // A corrupt file throws IOException or IllegalArgumentException, caught
                        // below: nothing is written and ERROR goes out.
                        map = AudioCacheMap.readFrom(in);
                    } finally {
                        in.close();
                    }
                } catch (FileNotFoundException e) {
                    // No saved file yet: the new map has no deletion listener, and the write below
                    // creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            // A path differing from the entry's old one deletes the old file if it exists; each
            // setter reports a real change to the map's change listener.
            map.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // MODE_PRIVATE overwrites the file with the whole map, not just this entry.
            OutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                map.writeTo(out);
                action = BROADCAST_SAVED;
            } finally {
                out.close();
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra goes back, so the receiver gets the file name, KEY and PATH it asked
        // about.
        result.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
