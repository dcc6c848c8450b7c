package com.mivorio.dev471643.app445411;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Fetches a URL into a file over HTTP, reporting progress to a callback that can cancel. */
public final class FileFetcher {

    public interface DownloadCallback {
        /** Bytes between progress reports; asked after setTotalBytes. */
        int getBufferSize();

        /** Returns true when the download is cancelled. */
        boolean reportProgress(long progressBytes);

        /** The length the server announced, or -1. */
        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() {
    }

    /**
     * Downloads fromUri into toFile. An answer other than 200 or of an unacceptable MIME type is
     * an IOException. A cancel returns normally. Either way no partial file is left behind.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            callback.setTotalBytes(connection.getContentLength());
            int step = callback.getBufferSize();
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[8192];
                long progress = 0;
                long nextReport = step;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    if (progress >= nextReport) {
                        nextReport = progress + step;
                        if (callback.reportProgress(progress)) {
                            return;
                        }
                    }
                }
                complete = !callback.reportProgress(progress);
            } finally {
                in.close();
                out.close();
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
