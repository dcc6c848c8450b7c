package com.mivorio.dev471643.app445411;

/**
 * One entry of the audio cache: whether the file is downloaded, where it lives, its state and the
 * saved playback position. AudioCacheMap changes the fields; screens read them.
 */
public class CacheItem {

    /** The names are broadcast as AudioCacheService.EXTRA_STATUS and saved with the map. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING
    }

    public volatile boolean downloaded;
    public volatile String filePath = "";
    public volatile CacheState state = CacheState.NONE;
    public volatile int progress;

    /** A new item that tracks nothing. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
