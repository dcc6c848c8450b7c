/*
 * Drives AudioCacheService through its methods and onStartCommand, then runs each helper service
 * it starts (downloader, saver, loader) with a ServiceController, recording every local broadcast.
 * setUp registers the recorder, creates the cache service, points it at one cache file and runs
 * the first loader. run takes the next started-service intent, checks its class, starts it and
 * waits until it stops itself. await polls a condition while draining the main looper so that
 * results posted from worker threads can arrive. tearDown destroys every created service and
 * clears the static map for the file.
 */
package com.mivorio.dev471643.app445411;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** The cache service driven by intents, with its downloader, saver and loader run as services. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String CACHE = "audio_cache.dat";

    /**
     * Every received broadcast is kept in arrival order; last() searches this list from the end.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;
    private StandInServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Storage is marked as mounted before the cache service is created, so any code that
        // checks the storage state sees it as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new StandInServer(0);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_SAVED,
                AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE}) {
            filter.addAction(action);
        }
        // An intent matches only if all its categories are in the filter, so adding
        // CATEGORY_DEFAULT lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // As a screen does on binding: the cache file, loaded by the loader (not found at first).
        cache = start(AudioCacheService.class, null).get();
        cache.switchFile(CACHE);
        run(AudioCacheLoader.class);
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Clears the static map stored under this file name, so the next test does not start with
        // this test's entries.
        AudioCacheService.putCacheMap(CACHE, null);
        server.close();
    }

    @Test
    public void downloadEndsInTheCacheIsPlayedAndSavedAndLoadsBack() throws Exception {
        byte[] audio = new byte[5000];
        // A non-zero last byte makes the byte comparison catch a truncated file.
        audio[4999] = 7;
        // The path contains a space and is requested by its percent-encoded URL, which the
        // DOWNLOADED broadcast must echo unchanged.
        String url = server.serve("/music/track 1.mp3", audio, "audio/mpeg").url("/music/track%201.mp3");
        PendingIntent play = PendingIntent.getService(app, 1, new Intent("PLAY").setPackage(app.getPackageName()), 0);
        // With autoplay on, the cache fires the given pending intent after the download, so the
        // next started service carries the PLAY action.
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, url)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true).putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, play), 0, 2);
        run(FileDownloader.class);

        Intent downloaded = last(AudioCacheService.BROADCAST_DOWNLOADED);
        String path = downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        assertEquals(url, downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertTrue(path.startsWith(AudioCacheMap.EMPTY.getDirectory()));
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).state);
        assertEquals("PLAY", shadowOf(app).getNextStartedService().getAction());

        // The last download ended: the changed map is saved, then LOAD_CACHE reads the file back.
        run(AudioCacheSaver.class);
        assertNotNull(last(AudioCacheService.BROADCAST_SAVED));
        // The map is held before the reload to show that the loader replaces it with a new object
        // read from the file.
        AudioCacheMap inMemory = AudioCacheService.getCacheMap(CACHE);
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, CACHE), 0, 3);
        run(AudioCacheLoader.class);
        AudioCacheMap loaded = AudioCacheService.getCacheMap(CACHE);
        assertNotSame(inMemory, loaded);
        assertTrue(loaded.isCached(url));
        assertEquals(path, loaded.getFilePath(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus(url));
        assertNotNull(last(AudioCacheService.BROADCAST_LOADED));
    }

    @Test
    public void anHtmlAnswerIsRefusedWithAnError() throws Exception {
        String url = server.serve("/track.mp3", "<html>sign in</html>".getBytes("UTF-8"), "text/html; charset=utf-8")
                .url("/track.mp3");
        cache.downloadFile(url);
        run(FileDownloader.class);

        assertTrue(last(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_FILE).contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(url).state);
        assertFalse(cache.isCached(url));
        // getFilePath still returns a path for the URL, but no file may remain there.
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void aCachedFileIsNotFetchedAgainAndDeleteRemovesIt() throws Exception {
        String url = server.serve("/a.mp3", new byte[100], "audio/mpeg").url("/a.mp3");
        cache.downloadFile(url);
        run(FileDownloader.class);
        final File file = new File(cache.getFilePath(url));
        assertTrue(file.exists());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Already in the cache: nothing is fetched and the service does not go back to the foreground.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // downloadFile returns true here even though nothing is fetched.
        assertTrue(cache.downloadFile(url));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());

        cache.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, url), 0, 3);
        // The test polls until the DELETED broadcast is recorded, then checks that it carries the
        // removed file's path.
        await(() -> last(AudioCacheService.BROADCAST_DELETED) != null);
        assertEquals(file.getPath(), last(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        // After deletion the URL goes back to READY rather than leaving the map.
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(url).state);
    }

    @Test
    public void cancelStopsOnlyTheRunningDownloadAndLeavesNoFile() throws Exception {
        // A live stream never ends, so only the cancel can stop its download.
        String url = server.stream("/live", new byte[1 << 20], "audio/mpeg", "Song", 128, 5).url("/live");
        cache.downloadFile(url);
        // The downloader is driven by hand rather than through run, because run waits for a
        // self-stop that an endless stream never reaches.
        ServiceController<FileDownloader> downloader = start(FileDownloader.class, shadowOf(app).getNextStartedService());
        downloader.startCommand(0, 1);
        final File file = new File(cache.getFilePath(url));
        // Waits until bytes have reached the file, so the cancel hits a download that is really in
        // progress.
        await(() -> cache.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADING && file.length() > 0);
        String queued = server.serve("/b.mp3", new byte[100], "audio/mpeg").url("/b.mp3");
        cache.downloadFile(queued);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        // The queued download still runs, and the downloader stops once the cancel request is handled.
        cache.cancelDownload(url);
        // The cancel arrives as start id 3, the most recent id, and stopSelf with that id is what
        // lets the service actually stop.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        await(() -> shadowOf(downloader.get()).getStopSelfId() == 3);
        await(() -> !file.exists());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(url).state);
        assertFalse(cache.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(queued).state);
    }

    @Test
    public void aScreensOldCacheFileIsMergedInThenDeletedAndNotAskedForAgain() throws Exception {
        // One QUEUED entry is written in the map's own format to a separate private file, as a
        // screen's older cache file would be.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus("http://host/old.mp3", CacheItem.CacheState.QUEUED);
        OutputStream out = app.openFileOutput("Audio51274_cache.dat", Context.MODE_PRIVATE);
        old.writeTo(out);
        out.close();

        cache.mergeFile("Audio51274_cache.dat");
        run(AudioCacheLoader.class);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem("http://host/old.mp3").state);
        // The merged file is deleted once it has been read, so the second merge finds nothing and
        // starts no loader.
        await(() -> !app.getFileStreamPath("Audio51274_cache.dat").exists());
        cache.mergeFile("Audio51274_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Builds and creates a service without starting it, and registers it so tearDown destroys it.
     */
    private <T extends Service> ServiceController<T> start(Class<T> type, Intent intent) {
        ServiceController<T> service = Robolectric.buildService(type, intent).create();
        services.add(service);
        return service;
    }

    /** Runs the next started service, which must be of this type, on its worker to the end. */
    private void run(Class<? extends Service> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        final ServiceController<? extends Service> service = start(type, intent).startCommand(0, 1);
        // The helpers stop themselves when their work ends, so the self-stop marks completion; the
        // drain that follows delivers broadcasts posted just before it.
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(BooleanSupplier condition) {
        // After ten seconds the loop fails the test with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass runs queued main-looper work so that results posted from worker threads
            // can make the condition true; yield gives those threads time to run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    /**
     * Returns the most recent recorded broadcast with this action, or null if none arrived.
     */
    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }
}
