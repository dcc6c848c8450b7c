package com.mivorio.dev471643.app445411;

/** Callbacks of loaders: an audio cache map reports item changes to its Listener. */
public interface LoadCallbacks {

    interface Listener {
        void onItemLoaded(String path, CacheItem.CacheState state);
    }
}
