/*
 * Runs each request on the IntentService worker thread, one after another, and always ends with a
 * broadcast so the requester learns the outcome. The merge flag is not acted on here; it is only
 * echoed so the receiver knows what to do with the loaded map.
 */
package com.mivorio.dev471643.app445411;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's files directory into an AudioCacheMap, registers it with
 * AudioCacheService.putCacheMap under the file name, then broadcasts LOADED, FILE_NOT_FOUND or
 * ERROR with the file name and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    final public static String BROADCAST_LOADED = "com.mivorio.dev471643.app445411.AudioCacheLoader.broadcast.LOADED";
    final public static String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev471643.app445411.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    final public static String BROADCAST_ERROR = "com.mivorio.dev471643.app445411.AudioCacheLoader.broadcast.ERROR";
    final public static String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev471643.app445411.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Stays ERROR unless parsing finishes or the file is missing, so an IOException or an
        // IllegalArgumentException from an unknown state name yields ERROR.
        String action = BROADCAST_ERROR;
        try {
            InputStream in = openFileInput(filename);
            try {
                // The map is registered only after a full read, so a half-read file never gets
                // registered.
                AudioCacheService.putCacheMap(filename, AudioCacheMap.readFrom(in));
                action = BROADCAST_LOADED;
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException must be caught before IOException, its superclass; a file
            // never saved gives FILE_NOT_FOUND.
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
