package com.mivorio.dev471643.app445411;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from the SHOUTCAST v1 page /7.html of the stream's server (same
 * scheme, host and port as the stream url). Executed with the stream url; the listener hears the
 * result on the UI thread, the empty instance when the page can't be had or read.
 */
public class TrackInfoLoader extends AsyncTask<String, Void, TrackInfo2> implements TrackInfoTask {

    public interface Listener {
        void onTrackInfoLoaded(TrackInfo2 info);
    }

    /** A status page is one short line; more than this is not one. */
    private static final int MAX_PAGE_BYTES = 8192;

    private final Listener listener;

    public TrackInfoLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // A v1 server answers agents that are not browsers with the audio stream itself.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                String type = connection.getContentType();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                        || type != null && type.startsWith("audio/")) {
                    return TrackInfo2.empty();
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while (body.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
                in.close();
                return TrackInfo2.parse(body.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return TrackInfo2.empty();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        listener.onTrackInfoLoaded(info);
    }
}
