package com.mivorio.dev471643.app445411;

/** Hears a track file's tags from LocalMetadataTask or MetadataFetchTask, on the UI thread. */
public interface TrackInfoListener {

    void onTrackInfo(TrackInfo info);
}
