package com.mivorio.dev471643.app445411;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a track file, executed with its http(s) url or its file path. The listener
 * hears them on the UI thread.
 */
public class MetadataFetchTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {

    private final TrackInfoListener listener;

    public MetadataFetchTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        boolean readable = true;
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
        } catch (RuntimeException e) {
            // Not a media file the retriever can open, or not there.
            readable = false;
        }
        return TrackInfo.read(retriever, readable);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
