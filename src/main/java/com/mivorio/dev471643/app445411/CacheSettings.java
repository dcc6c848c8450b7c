package com.mivorio.dev471643.app445411;

/** The two switches of the screens' cache-sync tasks. Both are on. */
public final class CacheSettings {

    /** Downloaded files may be counted as present; off, their records are reset. */
    static volatile boolean cacheEnabled = true;
    /** Queued remote items may be downloaded by the sync task. */
    static volatile boolean autoDownloadEnabled = true;

    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
