/*
 * Keeps an in-memory map of cached audio items for one "current" cache file and coordinates the
 * background services that load it (AudioCacheLoader), save it (AudioCacheSaver), download items
 * into it (FileDownloader) and update caches that are not current (AudioCacheUpdater). Requests
 * arrive as start commands or direct calls. Work is handed to those services by intent, and their
 * local broadcasts come back to four inner receivers, which update the map, the saving/loading
 * markers and the download counters, then re-broadcast this service's own events. A static
 * registry passes AudioCacheMap objects between components by key. While downloads run the service
 * stays in the foreground; when the last one reports back, the cache is saved if it changed and
 * the notification is removed.
 */
package com.mivorio.dev471643.app445411;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients bind through onBind or send start commands. Either way, state lives in this instance
 * except for the static registry, which outlives it.
 */
public class AudioCacheService extends Service implements LoadCallbacks{

    /**
     * Process-wide registry of cache maps keyed by cache file name. startSaving leaves the map
     * here and sends the saver only the file name. The loader and updater paths look maps up here
     * by the same key.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Time of the last confirmed save, set only when the saver reports SAVED for the file in
     * savingFile.
     */
    private long lastSaveMillis;
    /**
     * Time of the last item change or load. isChangedSinceSave compares it with lastSaveMillis;
     * for example, a change at 5000 after a save at 4000 means a save is due.
     */
    private long lastChangeMillis;

    /**
     * Key of the cache file that `cache` belongs to. Empty means none has been chosen yet, and
     * switchFile then merges instead of saving.
     */
    private String currentFile = "";
    /**
     * A file to load once the current save ends. Every saver outcome (saved, cancelled, error)
     * loads it and then clears it.
     */
    private String queuedFile = "";
    /**
     * Key currently being saved. startSaving refuses a second save of the same key, and the saver
     * receiver ignores broadcasts for any other key.
     */
    private String savingFile;
    /**
     * Key currently being loaded. loadFile ignores a repeat request for it, and the loader
     * receiver clears it when the load ends.
     */
    private String loadingFile;

    /**
     * Downloads started here that have not yet reported an outcome. It is decremented only for
     * URIs still pending and clamped at zero; reaching zero triggers a save and leaves the
     * foreground.
     */
    private int activeDownloads;

    /**
     * URIs with a download in flight. It is null whenever empty, because every removal resets it
     * to null once the set drains, so each reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Obtained in onCreate and used to post download progress under the foreground notification's
     * id.
     */
    private NotificationManager notificationManager;
    /**
     * Created once by getNotificationBuilder and reused, so progress updates replace the same
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /*
        Receives the results of file deletions from the AudioCacheMap and broadcasts them.
     */
    private AudioCacheMap.DeletionListener mapListener = new AudioCacheMap.DeletionListener(){
        // On success, sends BROADCAST_DELETED with both names. On failure, sends an error naming
        // `from` as the file, with a localized message that includes `to`.
        @Override
        public void deletionFinished(String from, String to, boolean success){
            if(success){
                broadcastDeleted(from, to);
            }else{
                broadcastErrorWithMessage(from, getString(R.string.unable_to_delete_file, to));
            }
        }
    };


    /**
     * Map for currentFile. It is replaced by switchToFile and by the merge path, and nulled in
     * onDestroy. Field initializers run in textual order, so mapListener is already assigned here;
     * moving this line above mapListener would pass null.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);
    /**
     * When set, receives each item change after the change has been broadcast.
     */
    private LoadCallbacks.Listener statusListener;

    /*
        Stores the cache map object for a given metadata key in static storage.
        Passing a null map removes the entry.
     */
    public static void putCacheMap(String metadataKey, AudioCacheMap cacheMap){
        // Null or empty keys are ignored, so every stored entry has a non-empty key.
        if(metadataKey != null && metadataKey.length() > 0){
            // The map is created on the first put. ConcurrentHashMap accepts no null values, which
            // is why a null map is turned into a removal below.
            if(cacheMaps == null){
                cacheMaps = new ConcurrentHashMap<>();
            }
            if(cacheMaps != null){
                if(cacheMap != null){
                    cacheMaps.put(metadataKey, cacheMap);
                }else{
                    cacheMaps.remove(metadataKey);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any put, or when nothing is stored under the
     * key.
     */
    public static AudioCacheMap getCacheMap(String metadataKey){
        if(metadataKey == null || metadataKey.length() <= 0 || cacheMaps == null){
            return null;
        }
        return cacheMaps.get(metadataKey);
    }

    /**
     * Wired as changeListener of whichever map is current. Each item change advances
     * lastChangeMillis, so the next saveCacheIfChanged writes the file.
     */
    private LoadCallbacks.Listener cacheListener = new LoadCallbacks.Listener(){
        @Override
        public void onItemLoaded(String path, CacheItem.CacheState state){
            lastChangeMillis = System.currentTimeMillis();
            broadcastChange(path, state);
            if(statusListener != null){
                statusListener.onItemLoaded(path, state);
            }
        }
    };

    /**
     * Records that a cache file could not be found, under the key "notfound_" plus the path in the
     * private preferences file "AudioCacheService". mergeFile reads the same key to skip that file
     * later. A null or empty path is ignored.
     */
    private static void markNotFound(Context c, String path){
        if(path == null || path.length() <= 0){
            return;
        }
        SharedPreferences prefs = c.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if(prefs != null){
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null) {
                ed.putBoolean("notfound_" + path, true);
                // apply() stores the value in memory at once and writes it to disk in the
                // background.
                ed.apply();
            }
        }
    }

    /**
     * Handles the saver's outcome for savingFile only. A late broadcast for a different key is
     * ignored, so a newer save is not mistaken for finished.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if("com.mivorio.dev471643.app445411.AudioCacheSaver.broadcast.SAVED".equals(action)){
                String filePath = intent.getStringExtra(EXTRA_FILENAME);
                if(filePath != null && filePath.equals(savingFile)){
                    // Recording the save time makes isChangedSinceSave false until the next item
                    // change.
                    lastSaveMillis = System.currentTimeMillis();
                    broadcastSaved(filePath);
                    savingFile = "";
                    // The queued file is loaded only after the save has ended, so a load does not
                    // overlap the save that preceded it.
                    if(queuedFile != null && queuedFile.length() > 0){
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }

            }else if("com.mivorio.dev471643.app445411.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
                String filePath = intent.getStringExtra(EXTRA_FILENAME);
                if(filePath != null && filePath.equals(savingFile)){
                    broadcastCancelled(filePath);
                    savingFile = "";
                    if(queuedFile != null && queuedFile.length() > 0){
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }else if("com.mivorio.dev471643.app445411.AudioCacheSaver.broadcast.ERROR".equals(action)){
                String filePath = intent.getStringExtra(EXTRA_FILENAME);
                if(filePath != null && filePath.equals(savingFile)){
                    broadcastError();
                    savingFile = "";
                    if(queuedFile != null && queuedFile.length() > 0){
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's results. An intent with MERGE_AND_DELETE set refers to a file being
     * merged into the current one; otherwise it refers to a plain load of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev471643.app445411.AudioCacheLoader.broadcast.LOADED".equals(action)){

                String filePath = intent.getStringExtra(EXTRA_FILENAME);

                if(filePath != null && filePath.length() > 0){

                    // A missing flag reads as false, which selects the plain-load path.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev471643.app445411.extra.MERGE_AND_DELETE", false);
                    if(!mergeAndDelete){
                        // A load that finishes after the user switched to another file is ignored
                        // here, leaving state unchanged.
                        if(filePath.equals(currentFile)){
                            // Merges the in-memory items into the map found under this key. If no
                            // map is found, switchToFile calls loadFile(filePath), which returns
                            // at once because loadingFile still equals filePath until the line
                            // below clears it.
                            switchToFile(filePath, true);
                            if(filePath.equals(queuedFile)){
                                queuedFile = "";
                            }
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filePath);
                            loadingFile = "";
                        }
                    }else{
                        // Merging the current file into itself is skipped; so is a merge whose
                        // source map was never registered, in which case nothing is deleted or
                        // broadcast.
                        if(filePath.length() > 0 && !filePath.equals(currentFile)) {
                            AudioCacheMap otherCache = getCacheMap(filePath);
                            if (otherCache != null) {
                                // A map taken from the registry may carry no listeners or stale
                                // ones, so both are rewired to this service before it becomes
                                // current.
                                otherCache.deletionListener = mapListener;
                                otherCache.changeListener = cacheListener;
                                if (otherCache != cache && cache != null) {
                                    // Items of the current map are merged into the other map, and
                                    // that object then becomes `cache`, stored under currentFile
                                    // rather than under the merged file's key.
                                    otherCache.mergeFrom(cache);
                                }
                                cache = otherCache;
                                putCacheMap(currentFile, cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion result is ignored; the file is
                                // dropped either way by the steps that follow.
                                File check = getFileStreamPath(filePath);
                                String checkPath = check.getAbsolutePath();
                                if (check.exists()) {
                                    FileDeleteTask fdd = new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                        }
                                    });
                                    fdd.execute(checkPath);
                                }
                                // Marking the file as not found stops mergeFile from loading it
                                // again, and removing its registry entry keeps the merged map
                                // reachable only under currentFile.
                                markNotFound(AudioCacheService.this, filePath);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filePath);
                                }
                                // Counting the merge as a change makes the next saveCacheIfChanged
                                // persist the combined map.
                                lastChangeMillis = System.currentTimeMillis();
                                broadcastLoaded(filePath);
                            }
                        }
                    }
                }
            }else if("com.mivorio.dev471643.app445411.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
                // Only a cancel for the file being loaded clears loadingFile, so a stale cancel
                // cannot reopen a running load to duplicates.
                String filePath = intent.getStringExtra(EXTRA_FILENAME);
                if(filePath != null && filePath.equals(loadingFile)){
                    broadcastCancelled(filePath);
                    loadingFile = "";
                }
            }else if("com.mivorio.dev471643.app445411.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filePath = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev471643.app445411.extra.MERGE_AND_DELETE", false);
                // A merge source that is missing is remembered and not reported. A plain load that
                // finds no file raises an error only if it is still the file being loaded.
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filePath);
                }else if (filePath != null && filePath.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }else if("com.mivorio.dev471643.app445411.AudioCacheLoader.broadcast.ERROR".equals(action)){
                String filePath = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev471643.app445411.extra.MERGE_AND_DELETE", false);
                // Errors on the merge path are silent. A plain-load error is reported only for the
                // file being loaded.
                if(!mergeAndDelete && filePath != null && filePath.equals(loadingFile)){
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }


    /**
     * Android creates services through a public no-argument constructor.
     */
    public AudioCacheService(){}

    /**
     * With no registered map for the key, an empty map is registered and the loader is started to
     * fill it; its LOADED broadcast later comes back through here with merge true. With a
     * registered map, that map is rewired and, if asked, absorbs the current items. The identity
     * check stops a map from merging into itself.
     */
    private void switchToFile(final String filePath, boolean merge){
        AudioCacheMap newCache = getCacheMap(filePath);
        if(newCache == null){
            cache = new AudioCacheMap(mapListener);
            cache.changeListener = cacheListener;
            putCacheMap(filePath, cache);
            loadFile(filePath);
        }else{
            newCache.deletionListener = mapListener;
            newCache.changeListener = cacheListener;
            if(merge && cache != null && newCache != cache){
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        // currentFile changes only after `cache` is in place, so the LOADED check against
        // currentFile matches the map that was just installed.
        currentFile = filePath;
    }

    /**
     * Strictly greater, so equal times count as saved. Both fields start at 0, so a new instance
     * reports no change.
     */
    private boolean isChangedSinceSave(){
        return (lastChangeMillis > lastSaveMillis);
    }

    /**
     * Saves the current map under currentFile. If currentFile is empty, or a save of it is already
     * running, startSaving does nothing.
     */
    private void saveCacheIfChanged(){
        if(isChangedSinceSave()) {
            long now = System.currentTimeMillis();
            startSaving(currentFile, cache);
        }
    }

    /**
     * Sets loadingFile before starting the loader, so a second request for the same file is
     * dropped until the loader reports back.
     */
    final void loadFile(final String filePath){
        if(filePath == null || filePath.length() <= 0 || filePath.equals(loadingFile)){
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filePath);
        loadingFile = filePath;
        startService(intent);
        // Loading the queued file directly fulfils the queue, so the entry is cleared to avoid a
        // second load after the next save.
        if(filePath.equals(queuedFile)){
            queuedFile = "";
        }
    }

    /**
     * Requires a non-empty key and a map, and skips a key already being saved. The map is
     * registered under the key before the saver starts, because the intent carries only the file
     * name.
     */
    private void startSaving(final String filePath, final AudioCacheMap cacheMap){
        if(filePath == null || filePath.length() <= 0 || cacheMap == null || filePath.equals(savingFile)){
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.putCacheMap(filePath, cacheMap);
        intent.putExtra(EXTRA_FILENAME, filePath);
        savingFile = filePath;
        // ContextCompat uses startForegroundService on Android 8.0 and later and plain
        // startService before that.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process see it.
     */
    final void broadcastLoaded(final String filePath){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(final String filePath){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filePath);
        localBroadcastManager.sendBroadcast(intent);
    }



    /**
     * Receives the outcomes of AudioCacheUpdater runs. These are started for downloads that
     * finished for a cache file other than the current one. The KEY extra holds the download URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if("com.mivorio.dev471643.app445411.AudioCacheUpdater.broadcast.SAVED".equals(action)){
                String url = intent.getStringExtra("com.mivorio.dev471643.app445411.extra.KEY");
                if(url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev471643.app445411.extra.PATH");

                    // Autoplay is honoured even though the download belonged to another cache
                    // file. A cancelled PendingIntent is ignored.
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if(autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }

                    }
                    // Only URIs this instance still counts as pending lower activeDownloads. Other
                    // updater results are re-broadcast without touching the counter. With two
                    // downloads active, the first result leaves 1 and the service stays in the
                    // foreground; the second reaches 0, saves if needed and removes the
                    // notification.
                    if(isPending(url)){

                        if(pendingDownloads != null){
                            pendingDownloads.remove(url);
                            if(pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(url, path);

                        activeDownloads--;
                        if(activeDownloads <= 0){
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);

                        }
                    }else {
                        AudioCacheService.this.broadcastDownloaded(url, path);
                    }
                }
            }else if("com.mivorio.dev471643.app445411.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
                String url = intent.getStringExtra("com.mivorio.dev471643.app445411.extra.KEY");
                if(url != null && url.length() > 0) {
                    if (isPending(url)) {
                        if(pendingDownloads != null){
                            pendingDownloads.remove(url);
                            if(pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0){
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }else if("com.mivorio.dev471643.app445411.AudioCacheUpdater.broadcast.ERROR".equals(action)){
                String url = intent.getStringExtra("com.mivorio.dev471643.app445411.extra.KEY");
                if(url != null && url.length() > 0) {
                    if (isPending(url)) {
                        if(pendingDownloads != null){
                            pendingDownloads.remove(url);
                            if(pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0){
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives FileDownloader events. The AUDIO_CACHE_FILENAME extra names the cache file the
     * download was started for, which startDownload sets to currentFile at that time.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            String metadataKey = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // True when the download belongs to the active cache file. Other downloads are still
            // processed when the current map tracks the URI.
            boolean isCurrent = (metadataKey != null && metadataKey.equals(currentFile));
            if("com.mivorio.dev471643.app445411.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if(url != null && url.length() > 0) {
                    // Marks the item as downloading and adds it to the pending set. The set
                    // ignores a URI it already holds.
                    if(isCurrent || cache.isTracked(url)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(url, CacheItem.CacheState.DOWNLOADING);
                        addPending(url);
                        broadcastDownloading(url, path);
                    }
                }
            }
            // Marks the item as downloaded, fires autoplay if requested, re-broadcasts the event
            // and settles the counter. Pending status is read into eventProcessed before the URI
            // is removed, because checking after the removal would always be false.
            if("com.mivorio.dev471643.app445411.FileDownloader.broadcast.DOWNLOADED".equals(action)){
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if(url != null && url.length() > 0) {
                    if(isCurrent || cache.isTracked(url)){
                        boolean eventProcessed = false;
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setDownloaded(url, true);
                        cache.setStatus(url, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if(autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }

                        }
                        if(isCurrent || isPending(url)){
                            eventProcessed = true;
                        }
                        if(pendingDownloads != null){
                            pendingDownloads.remove(url);
                            if(pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        if(eventProcessed){
                            activeDownloads--;
                            if(activeDownloads <= 0){
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download that belonged to another cache file, hands the original
                    // extras plus key and path to AudioCacheUpdater so that file can be updated;
                    // the outcome returns through AudioCacheUpdaterReceiver. This also runs when
                    // the URI was tracked and updated above. It needs a non-empty key, URI and
                    // path.
                    if(!isCurrent) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if(metadataKey != null && metadataKey.length() > 0 && url != null && url.length() > 0 && path != null && path.length() > 0) {
                            Intent updater = new Intent("com.mivorio.dev471643.app445411.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updater.putExtras(intent.getExtras());
                            }
                            updater.putExtra(EXTRA_AUDIO_CACHE_FILENAME, metadataKey);
                            updater.putExtra("com.mivorio.dev471643.app445411.extra.KEY", url);
                            updater.putExtra("com.mivorio.dev471643.app445411.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            }
            else if("com.mivorio.dev471643.app445411.FileDownloader.broadcast.PROGRESS".equals(action)){
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if(url != null && url.length() > 0) {
                    if (isCurrent || cache.isTracked(url)) {
                        // Missing extras read as 0. The int casts wrap byte counts above
                        // 2,147,483,647.
                        long progress = intent.getLongExtra("com.mivorio.dev471643.app445411.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev471643.app445411.extra.TOTAL_BYTES", 0);
                        String filename = "";
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (path != null) {
                            int slashPos = path.lastIndexOf('/');
                            if (slashPos < 0) {
                                slashPos = path.lastIndexOf('\\');
                            }
                            if (slashPos >= 0) {
                                filename = path.substring(slashPos + 1);
                            } else {
                                filename = path;
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the id passed to startForeground, so this replaces the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if("com.mivorio.dev471643.app445411.FileDownloader.broadcast.CANCELLED".equals(action)){
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if(url != null && url.length() > 0) {
                    if (isCurrent || cache.isTracked(url)) {
                        cache.setStatus(url, CacheItem.CacheState.CANCELLED);
                        boolean eventProcessed = false;
                        if(isCurrent || isPending(url)){
                            eventProcessed = true;
                        }
                        if(pendingDownloads != null){
                            pendingDownloads.remove(url);
                            if(pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }
                        if(eventProcessed){
                            activeDownloads--;
                            if(activeDownloads <= 0){
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if("com.mivorio.dev471643.app445411.FileDownloader.broadcast.ERROR".equals(action)){
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if(url != null && url.length() > 0) {
                    if (isCurrent || cache.isTracked(url)) {
                        cache.setStatus(url, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_FILE, errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean eventProcessed = false;
                        if(isCurrent || isPending(url)){
                            eventProcessed = true;
                        }
                        if(pendingDownloads != null){
                            pendingDownloads.remove(url);
                            if(pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }
                        if(eventProcessed){
                            activeDownloads--;
                            if(activeDownloads <= 0){
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * filePath must be non-null. Switching to the current file does nothing. Switching when no
     * file has been chosen merges the items gathered so far into the target. Otherwise the current
     * map is registered and saved under its key, then the target replaces it without a merge: from
     * "a" to "b", "a" is saved and "b" is looked up or loaded.
     */
    public void switchFile(final String filePath){
        if(filePath.length() <= 0){
            return;
        }
        if(cache != null) {
            if (filePath.equals(currentFile)) {
                return;
            }
            if(currentFile == null || currentFile.length() <= 0){
                switchToFile(filePath, true);
                return;
            }else{
                putCacheMap(currentFile, cache);
                saveFile(currentFile);
            }
        }
        switchToFile(filePath, false);
    }

    /*
        Loads another cache file so that it is merged into the current one and then deleted,
        unless that file was already found to be missing.
     */
    public void mergeFile(final String filePath){
        // filePath must be non-null. A file that was marked as not found, or the current file
        // itself, is skipped. Otherwise the loader is started with MERGE_AND_DELETE, and
        // AudioCacheLoaderReceiver finishes the merge and deletes the source.
        if(filePath.length() > 0){
            boolean notFound = false;
            if(filePath.length() > 0){
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if(prefs != null){
                    notFound = prefs.getBoolean("notfound_" + filePath, false);
                }
            }
            if(!notFound && !filePath.equals(currentFile)){
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filePath);
                intent.putExtra("com.mivorio.dev471643.app445411.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Returns "" when there is no map, which happens after onDestroy.
     */
    public String getFilePath(String baseFilename){
        return (cache != null ? cache.getFilePath(baseFilename) : "");
    }

    /**
     * Returns false when there is no map.
     */
    public boolean isCached(String baseFilename){
        return (cache != null ? cache.isCached(baseFilename) : false);
    }

    /**
     * Returns false when there is no map.
     */
    public boolean isTracked(String baseFilename){
        return (cache != null ? cache.isTracked(baseFilename) : false);
    }

    /*
        Returns the cache item for the given file, or an empty item if there is no cache.
     */
    public CacheItem getCacheItem(String baseFilename){
        return (cache != null ? cache.getCacheItem(baseFilename) : CacheItem.empty());
    }

    /*
        Sets the status of a given item.
     */
    public void setStatus(String baseFilename, CacheItem.CacheState status){
        if(cache != null) {
            cache.setStatus(baseFilename, status);
        }
    }

    /*
        Sets the download progress for a given item.
     */
    public void setProgress2(final String baseFilename, int progress){
        if(cache != null){
            cache.setProgress(baseFilename, progress);
        }
    }

    /**
     * Does nothing when there is no map.
     */
    public void setDownloaded(final String baseFilename, boolean downloaded){
        if(cache != null){
            cache.setDownloaded(baseFilename, downloaded);
        }
    }

    /*
        Starts downloading a file into the cache.
     */
    public boolean downloadFile(final String uri){
        // Uses no overwrite, no autoplay and no PendingIntent, and returns startDownload's result.
        return startDownload(uri, false, false, null);
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(final String uri){
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * Creates the set on first use. Adding a URI already present has no effect.
     */
    private void addPending(final String uri){
        if(pendingDownloads == null){
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /*
        Starts a background service to download a file into the cache.
     */
    public boolean startDownload(final String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent){
        // A URI already downloading is reported as started without a second download or a second
        // count.
        if(isPending(uri)){
            return true;
        }

        //if the file is already in the cache and not overwrite requested, skip re-downloading and re-saving
        if(cache != null && uri != null && uri.length() > 0) {
            // A cached item whose file still exists is only marked READY and announced with
            // ALREADY_IN_CACHE, with no foreground state and no counter change. If the file is
            // gone, the code falls through and downloads it again.
            if(!overwrite && cache.isCached(uri)){
                String path = cache.getFilePath(uri);
                File check = new File(path);
                if(check.exists()) {
                    cache.setStatus(uri, CacheItem.CacheState.READY);
                    Intent downloaded = new Intent();
                    downloaded.setAction(BROADCAST_ALREADY_IN_CACHE);
                    downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                    downloaded.putExtra(EXTRA_FROM_URI, uri);
                    downloaded.putExtra(EXTRA_TO_PATH, path);
                    localBroadcastManager.sendBroadcast(downloaded);
                    return true;
                }
            }

            // Without storage the method returns false and changes nothing.
            if(StorageUtils.isStorageAvailable()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // Each counted download is matched by a decrement when a DOWNLOADED, CANCELLED or
                // ERROR event arrives for the pending URI, and that is when stopForeground
                // happens.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);

                // cancelDownload acts only on QUEUED or DOWNLOADING, so this status makes the
                // download cancellable at once.
                cache.setStatus(uri, CacheItem.CacheState.QUEUED);

                //make sure the cache directory exists
                File check = new File(cache.getDirectory());
                // The mkdirs result is ignored; it is false when the directory already exists.
                check.mkdirs();

                // The target path is stored before the download starts, so getFilePath already
                // returns it while the file is downloading.
                String c_path = cache.makeFilePath(uri);
                cache.setFilePath(uri, c_path);
                Intent fdl = new Intent(this, FileDownloader.class);
                fdl.putExtra(EXTRA_FROM_URI, uri);
                fdl.putExtra(EXTRA_TO_PATH, cache.getFilePath(uri));
                fdl.putExtra("com.mivorio.dev471643.app445411.extra.ACCEPT_HEADER", "audio/*");
                fdl.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the download with the cache file that is current now.
                // FileDownloaderReceiver compares this extra with currentFile to route the result
                // after a switch.
                fdl.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                fdl.putExtra("com.mivorio.dev471643.app445411.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null){
                    fdl.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                fdl.putExtra(EXTRA_OVERWRITE, overwrite);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                fdl.putStringArrayListExtra("com.mivorio.dev471643.app445411.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(fdl);
                addPending(uri);
                return true;
            }
        }
        // Reached when there is no map or the URI is null or empty.
        return false;
    }

    /*
        This attempts to cancel a download that has been started but not completed yet.
     */
    public void cancelDownload(final String uri){
        // Cancels only a download that is queued or running. Local state is not changed here; it
        // is updated when the CANCELLED broadcast reaches FileDownloaderReceiver.
        if(cache != null) {
            if (uri != null && uri.length() > 0) {
                CacheItem.CacheState status = cache.getStatus(uri);
                if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.mivorio.dev471643.app445411.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, uri);
                    intent.putExtra("com.mivorio.dev471643.app445411.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                    startService(intent);
                }
            }
        }
    }

    /*
        Request deletion of the file for a cached item.
     */
    public boolean removeCachedFile(final String uri){
        // Returns true when the item is cached, even if its path is empty. Returns false when the
        // item is not cached, the URI is empty, storage is unavailable or there is no map.
        if(cache != null && uri != null && uri.length() > 0 && StorageUtils.isStorageAvailable()){
            if(cache.isCached(uri)){
                final String path = cache.getFilePath(uri);
                if(path != null && path.length() > 0) {
                    File file = new File(path);
                    if(file.exists()) {
                        // The callback marks the item as not downloaded and READY and broadcasts
                        // the deletion, or broadcasts an error naming the path.
                        FileDeleteTask fdd = new FileDeleteTask(new FileDeleteTask.Callback() {
                            @Override
                            public void onDeleteResult(boolean result){
                                if(result){
                                    cache.setDownloaded(uri, false);
                                    cache.setStatus(uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(uri, path);
                                }else{
                                    broadcastErrorWithMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        fdd.execute(path);
                    }else{
                        // The file is already gone, so the item is reset at once and nothing is
                        // broadcast.
                        cache.setDownloaded(uri, false);
                        cache.setStatus(uri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }


    /**
     * Actions of the local broadcasts this service sends to in-process listeners.
     */
    final public static String BROADCAST_SAVED = "com.mivorio.dev471643.app445411.AudioCache.broadcast.SAVED";

    final public static String BROADCAST_CANCELLED = "com.mivorio.dev471643.app445411.AudioCache.broadcast.CANCELLED";

    final public static String BROADCAST_STATUS_CHANGE = "com.mivorio.dev471643.app445411.AudioCache.broadcast.STATUS_CHANGE";

    final public static String BROADCAST_LOADED = "com.mivorio.dev471643.app445411.AudioCache.broadcast.LOADED";
    final public static String BROADCAST_ERROR = "com.mivorio.dev471643.app445411.AudioCache.broadcast.ERROR";
    final public static String BROADCAST_DOWNLOADING ="com.mivorio.dev471643.app445411.AudioCache.broadcast.DOWNLOADING";
    final public static String BROADCAST_DOWNLOADED = "com.mivorio.dev471643.app445411.AudioCache.broadcast.DOWNLOADED";
    final public static String BROADCAST_DELETED = "com.mivorio.dev471643.app445411.AudioCache.broadcast.DELETED";

    final public static String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev471643.app445411.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Extra containing a message describing an error that occurred
     */
    final public static String EXTRA_ERROR_MESSAGE = "com.mivorio.dev471643.app445411.extra.ERROR_MESSAGE";
    /**
     * Extra containing the name of a cache file
     */
    final public static String EXTRA_FILENAME= "com.mivorio.dev471643.app445411.extra.FILENAME";
    /**
     * The URI an item is downloaded from, used in both requests and broadcasts.
     */
    final public static String EXTRA_FROM_URI = "com.mivorio.dev471643.app445411.extra.FROM_URI";
    /**
     * The local path a download is written to.
     */
    final public static String EXTRA_TO_PATH = "com.mivorio.dev471643.app445411.extra.TO_PATH";
    /**
     * Names the item in status and error broadcasts. For downloader errors it carries the message
     * instead.
     */
    final public static String EXTRA_FILE = "com.mivorio.dev471643.app445411.extra.FILE";
    /**
     * Holds the name() of a CacheItem.CacheState constant.
     */
    final public static String EXTRA_STATUS = "com.mivorio.dev471643.app445411.extra.STATUS";
    /**
     * Read by ACTION_SAVE_CACHE; when true, the save is skipped unless there are unsaved changes.
     */
    final public static String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev471643.app445411.extra.ONLY_IF_CHANGED";
    final public static String EXTRA_OVERWRITE = "com.mivorio.dev471643.app445411.extra.OVERWRITE";
    final public static String EXTRA_AUTOPLAY = "com.mivorio.dev471643.app445411.extra.AUTOPLAY";
    final public static String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev471643.app445411.extra.AUTOPLAY_INTENT";
    /**
     * The cache file a download belongs to.
     */
    final public static String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev471643.app445411.extra.AUDIO_CACHE_FILENAME";

    /**
     * Shared by the channel created in onCreate and the notification builder.
     */
    final static String AUDIO_CACHE_CHANNEL_ID = "audio_cache";

    /**
     * Actions handled by onStartCommand
     */
    final public static String ACTION_START =
            "com.mivorio.dev471643.app445411.AudioCache.action.START";

    /**
     * Saves the cache file named in EXTRA_FILENAME, or the current one.
     */
    final public static String ACTION_SAVE_CACHE =
            "com.mivorio.dev471643.app445411.AudioCache.action.SAVE_CACHE";
    /**
     * Loads the cache file named in EXTRA_FILENAME, or the current one.
     */
    final public static String ACTION_LOAD_CACHE =
            "com.mivorio.dev471643.app445411.AudioCache.action.LOAD_CACHE";
    final public static String ACTION_SET_ITEM =
            "com.mivorio.dev471643.app445411.AudioCache.action.SET_ITEM";

    /**
     * Starts a download from EXTRA_FROM_URI.
     */
    final public static String ACTION_DOWNLOAD =
            "com.mivorio.dev471643.app445411.AudioCache.action.DOWNLOAD";

    /**
     * Deletes the cached file for EXTRA_FROM_URI.
     */
    final public static String ACTION_DELETE =
            "com.mivorio.dev471643.app445411.AudioCache.action.DELETE";


    /**
     * Each is non-null only while registered; onCreate registers and onDestroy unregisters them.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Assigned in onCreate; every broadcast helper needs it, so none may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    final void broadcastCancelled(String metadataKey){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, metadataKey);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status must be non-null, because its name() is sent.
     */
    final void broadcastChange(String baseFilename, CacheItem.CacheState status){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, baseFilename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorWithMessage(final String uri, final String errorMessage){
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty file name and no message.
     */
    final void broadcastError(){
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder holding this instance.
        return new ServiceBinder<>(this);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8.0 on. Creating a channel that already
        // exists keeps the user's settings, so running this on every create is harmless.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel mChannel = new NotificationChannel(
                    AUDIO_CACHE_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

             //Configure the notification channel.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The field initializer has already made a map, so a new one is made only if it is null or
        // the EMPTY sentinel. The change listener is attached here because the initializer sets
        // only the deletion listener.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(mapListener);
        }
        cache.changeListener = cacheListener;

        // If the broadcasts receiver hasn't been created yet
        if(downloaderReceiver == null){
            // registers it with the app-wide LocalBroadcastManager
            IntentFilter filter = new IntentFilter("com.mivorio.dev471643.app445411.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev471643.app445411.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev471643.app445411.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev471643.app445411.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev471643.app445411.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null){
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // If the broadcasts receiver hasn't been created yet
        if(saverReceiver == null){
            // registers it with the app-wide LocalBroadcastManager
            IntentFilter filter = new IntentFilter("com.mivorio.dev471643.app445411.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.mivorio.dev471643.app445411.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev471643.app445411.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null){
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No save can be in progress in a new instance, so the marker starts empty and the
                // first startSaving is not blocked.
                savingFile = "";
            }
        }

        // If the broadcasts receiver hasn't been created yet
        if(loaderReceiver == null){
            // registers it with the app-wide LocalBroadcastManager
            IntentFilter filter = new IntentFilter("com.mivorio.dev471643.app445411.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev471643.app445411.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev471643.app445411.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev471643.app445411.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null){
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, the loading marker starts empty so the first loadFile is not treated
                // as a duplicate.
                loadingFile = "";
            }
        }

        // If the broadcasts receiver hasn't been created yet
        if(updaterReceiver == null){
            // registers it with the app-wide LocalBroadcastManager
            IntentFilter filter = new IntentFilter("com.mivorio.dev471643.app445411.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.mivorio.dev471643.app445411.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev471643.app445411.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null){
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy(){
        // Receivers are removed first, so late broadcasts cannot change state during teardown.
        if(downloaderReceiver != null){
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null){
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile before the save below keeps startSaving's duplicate check from
            // blocking a save of the current file.
            savingFile = "";
        }
        if(loaderReceiver != null){
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if(updaterReceiver != null){
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before `cache` is nulled, since it saves that map. startSaving also leaves the
        // map in the static registry, where it outlives this instance.
        saveCacheIfChanged();

        if(cache != null){
            // The map may live on in the registry, so its listeners are detached so they no longer
            // call into this destroyed service.
            cache.changeListener = null;
            cache.deletionListener = null;
        }
        cache = null;
        super.onDestroy();
    }



    @Override
    public boolean onUnbind(Intent intent){
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent){
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent passedIntent, int flags, int id){

        // Expects a non-null intent with an action.
        String action = passedIntent.getAction();

        // Only brings the service up; nothing else is done.
        if(action.equals(ACTION_START)){
            return START_NOT_STICKY;
        }

        // Uses EXTRA_FILENAME, or currentFile when it is missing or empty. With ONLY_IF_CHANGED,
        // an unchanged cache is not saved.
        if(action.equals(ACTION_SAVE_CACHE)){

            String metadataKey = passedIntent.getStringExtra(EXTRA_FILENAME);
            if(metadataKey == null || metadataKey.length() == 0){
                metadataKey = currentFile;
            }

            boolean onlyIfChanged = passedIntent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

            if(onlyIfChanged){
                if(isChangedSinceSave()){
                    saveFile(metadataKey);
                }
            }else{
                saveFile(metadataKey);
            }
            return START_NOT_STICKY;
        }

        // Loads EXTRA_FILENAME, or currentFile when it is missing or empty. loadFile drops empty
        // keys and repeats.
        if(action.equals(ACTION_LOAD_CACHE)){
            String metadataKey = passedIntent.getStringExtra(EXTRA_FILENAME);
            if(metadataKey == null || metadataKey.length() == 0){
                metadataKey = currentFile;
            }
            loadFile(metadataKey);

            return START_NOT_STICKY;
        }

        // A missing OVERWRITE or AUTOPLAY extra reads as false, and the PendingIntent may be null.
        if(action.equals(ACTION_DOWNLOAD)){
            String from = passedIntent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = passedIntent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = passedIntent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = passedIntent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(from, overwrite, autoplay, autoplayIntent);
            return START_NOT_STICKY;
        }

        // The boolean result is discarded; outcomes are reported by broadcast.
        if(action.equals(ACTION_DELETE)){
            String from = passedIntent.getStringExtra(EXTRA_FROM_URI);
            removeCachedFile(from);
            return START_NOT_STICKY;
        }

        // Any other action is ignored. No action asks the system to restart the service after it
        // is killed.
        return START_NOT_STICKY;
    }

    /**
     * Always saves the current in-memory map, whatever key is given.
     */
    private void saveFile(String metadataKey){
        startSaving(metadataKey, cache);
    }

    /**
     * The builder is shared, so values set for one notification persist into the next unless
     * replaced. startDownload resets the content text, but the last progress values carry over.
     * setOnlyAlertOnce keeps each progress update from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

}
