package com.mivorio.dev471643.app445411;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, executed with its descriptor from getAssets().openFd(...),
 * which it closes. The listener hears them on the UI thread.
 */
public class LocalMetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoTask {

    private final TrackInfoListener listener;

    public LocalMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        boolean readable = true;
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        } catch (RuntimeException e) {
            // Not a media file the retriever can open.
            readable = false;
        }
        try {
            return TrackInfo.read(retriever, readable);
        } finally {
            try {
                file.close();
            } catch (IOException e) {
                // the tags are read
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
