package com.mivorio.dev471643.app445411;

/**
 * Callbacks of loaders: an audio cache map reports item changes to its Listener, and a metadata
 * lookup reports a track's tags to onTagInfo, which does nothing unless overridden.
 */
public interface LoadCallbacks {

    interface Listener {
        void onItemLoaded(String path, CacheItem.CacheState state);
    }

    default void onTagInfo(String title, String artist, String album, String year) {
    }
}
