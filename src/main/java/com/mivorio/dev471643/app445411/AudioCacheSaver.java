/*
 * Handles requests one at a time on the IntentService worker thread. The map must already be
 * registered with AudioCacheService under the file name; an unknown name gives ERROR and the file
 * is left as it was. The broadcast goes out in every case.
 */
package com.mivorio.dev471643.app445411;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under a file name to that file of the app's files
 * directory, then broadcasts SAVED or ERROR with the file name. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    final public static String BROADCAST_SAVED = "com.mivorio.dev471643.app445411.AudioCacheSaver.broadcast.SAVED";
    final public static String BROADCAST_ERROR = "com.mivorio.dev471643.app445411.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start by startForegroundService must be answered with startForeground.
        startForeground(R.id.audio_cache_saver_notification,
                new NotificationCompat.Builder(this, AudioCacheService.AUDIO_CACHE_CHANNEL_ID)
                        .setContentTitle(getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
        // The base class queues the intent for onHandleIntent and stops the service once all
        // queued intents are handled.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = BROADCAST_ERROR;
        if (map != null) {
            try {
                // MODE_PRIVATE replaces any earlier contents, so the file holds only this map's
                // entries.
                OutputStream out = openFileOutput(filename, MODE_PRIVATE);
                try {
                    map.writeTo(out);
                    action = BROADCAST_SAVED;
                } finally {
                    // writeTo flushes but leaves the stream open, so closing it here is required,
                    // even when writing throws.
                    out.close();
                }
            } catch (IOException e) {
                // SAVED is set only after writeTo returns, so any IOException leaves ERROR.
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
