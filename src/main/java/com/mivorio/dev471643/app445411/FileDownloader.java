package com.mivorio.dev471643.app445411;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous downloading requests in
 * a service on a separate handler thread.
 * <p/>
 * <p>If a download intent arrives while the service is
 * busy downloading the file requested in a previous intent, it is added to the queue
 * and will be retrieved after the service has retrieved the previous one.
 */
public class FileDownloader extends IntentService {

    private static final String MIVORIO_INTENT_ACTION_CANCEL = "com.mivorio.dev471643.app445411.FileDownloader.action.CANCEL";
    private static final String MIVORIO_BROADCAST_DOWNLOADING = "com.mivorio.dev471643.app445411.FileDownloader.broadcast.DOWNLOADING";
    private static final String MIVORIO_BROADCAST_DOWNLOADED = "com.mivorio.dev471643.app445411.FileDownloader.broadcast.DOWNLOADED";
    private static final String MIVORIO_BROADCAST_PROGRESS = "com.mivorio.dev471643.app445411.FileDownloader.broadcast.PROGRESS";
    private static final String MIVORIO_BROADCAST_CANCELLED = "com.mivorio.dev471643.app445411.FileDownloader.broadcast.CANCELLED";
    private static final String MIVORIO_BROADCAST_ERROR = "com.mivorio.dev471643.app445411.FileDownloader.broadcast.ERROR";
    private static final String MIVORIO_EXTRA_FROM_URI = "com.mivorio.dev471643.app445411.extra.FROM_URI";
    private static final String MIVORIO_EXTRA_TO_PATH = "com.mivorio.dev471643.app445411.extra.TO_PATH";
    private static final String MIVORIO_EXTRA_TIMESTAMP = "com.mivorio.dev471643.app445411.extra.TIMESTAMP";
    private static final String MIVORIO_EXTRA_ACCEPT_HEADER = "com.mivorio.dev471643.app445411.extra.ACCEPT_HEADER";
    private static final String MIVORIO_EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev471643.app445411.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String MIVORIO_EXTRA_OVERWRITE = "com.mivorio.dev471643.app445411.extra.OVERWRITE";
    private static final String MIVORIO_EXTRA_ERROR_MESSAGE = "com.mivorio.dev471643.app445411.extra.ERROR_MESSAGE";
    private static final String MIVORIO_EXTRA_PROGRESS_BYTES = "com.mivorio.dev471643.app445411.extra.PROGRESS_BYTES";
    private static final String MIVORIO_EXTRA_TOTAL_BYTES = "com.mivorio.dev471643.app445411.extra.TOTAL_BYTES";

    /**
     * These are written on the handler thread in onHandleIntent and read in onStartCommand on the
     * main thread, so they are volatile.
     */
    private volatile boolean cancelled;
    private volatile long timestamp;
    private volatile String fromUri;

    LocalBroadcastManager broadcastManager;

    /**
     * This is replaced for each download, so a cancel reaches only the current one.
     */
    volatile DownloadProgressListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads a file from a URL.
     *
     * @param fromUri URL of resource to download.
     * @param toPath Directory to save resource or the file path to save it to itself.
     * @param acceptHeader Value to include in Accept header of request.
     * @param unacceptableMimeTypes MIME types that are not acceptable.
     * @param overwrite Flag to determine whether to download a file that's already present on the device.
     * @param intent Intent that triggered the download.
     * @return The downloaded (or already present) file, or null on error or invalid parameters.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {

        // If either argument is null, nothing is downloaded and null is returned.
        @SuppressWarnings("ConstantConditions")
        boolean topLevel = fromUri != null && toPath != null;

        File toFile = null;

        if (topLevel) {
            File desiredToFile = new File(toPath);
            // An existing directory gets a filename guessed from the URL; any other path is used
            // as the target file itself.
            if (desiredToFile.isDirectory()) {

                // Determine the filename and add it to the desired directory
                String filename = URLUtil.guessFileName(fromUri, null, null);
                // This exception is unchecked and leaves downloadFile, because only IOException is
                // caught below.
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(desiredToFile, filename);
            } else {
                toFile = desiredToFile;
            }

            // If the file already exists then we can skip it unless overwriting is requested
            boolean download = overwrite || !toFile.exists();

            WifiManager.WifiLock wifiLock = null;

            // When nothing is downloaded, the existing file is returned and reported as
            // downloaded.
            if (download) {

                //noinspection ConstantConditions
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

                try {

                    if (wifiLock != null) {

                        // Without reference counting, one release frees the lock however often it
                        // was acquired.
                        wifiLock.setReferenceCounted(false);

                        try {
                            // If the lock is unsupported, the download goes ahead without it.
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    // Start download operation
                    broadcastDownloading(fromUri, toFile.getAbsolutePath(), intent);

                    // Create progress listener object
                    listener = new DownloadProgressListener(fromUri, new Intent(intent));

                    // Download file with the listener
                    FileFetcher.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener);

                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), intent);
                    // Returning null means no DOWNLOADED broadcast is sent for a failed download.
                    return null;
                } finally {
                    // The lock is released only if it was acquired, including after an
                    // IOException.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }

        }

        return toFile;
    }

    private final class DownloadProgressListener implements FileFetcher.DownloadCallback {

        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent requestIntent;

        DownloadProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize() {
            // Progress notifications every 5% of the total, but at least every 2 MB
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, requestIntent);
            }
            // This returns the cancel flag to the fetcher; once it is set, no more progress
            // broadcasts are sent.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Broadcast that the download operation for a resource has started.
     *
     * @param fromUri The source URL of the resource.
     * @param toPath The path the resource is saved to.
     * @param requestIntent The request intent whose extras are copied into the broadcast.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(MIVORIO_BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null) {
            // Request extras go in first, so the FROM_URI and TO_PATH put below replace any
            // same-named keys.
            intent.putExtras(requestIntent.getExtras());
        }

        intent.putExtra(MIVORIO_EXTRA_FROM_URI, fromUri);
        intent.putExtra(MIVORIO_EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast the download progress of a resource.
     *
     * @param fromUri The source URL of the resource.
     * @param progressBytes The number of bytes downloaded so far.
     * @param totalBytes The total number of bytes.
     * @param requestIntent The request intent whose extras are copied into the broadcast.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(MIVORIO_BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }

        intent.putExtra(MIVORIO_EXTRA_FROM_URI, fromUri);
        intent.putExtra(MIVORIO_EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(MIVORIO_EXTRA_TOTAL_BYTES, totalBytes);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a resource has been downloaded.
     *
     * @param fromUri The source URL of the resource.
     * @param toPath The path the resource was saved to.
     * @param requestIntent The request intent whose extras are copied into the broadcast.
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(MIVORIO_BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }

        intent.putExtra(MIVORIO_EXTRA_FROM_URI, fromUri);
        intent.putExtra(MIVORIO_EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that the download operation for a resource has been cancelled.
     *
     * @param fromUri The source URL of the resource.
     * @param requestIntent The request intent whose extras are copied into the broadcast.
     */
    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(MIVORIO_BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null && requestIntent.getExtras() != null) {
            intent.putExtras(requestIntent.getExtras());
        }

        intent.putExtra(MIVORIO_EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that an error occurred while downloading a resource.
     *
     * @param fromUri The source URL of the resource.
     * @param errorMessage A message describing the error.
     * @param requestIntent The request intent whose extras are copied into the broadcast.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(MIVORIO_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }

        intent.putExtra(MIVORIO_EXTRA_FROM_URI, fromUri);
        intent.putExtra(MIVORIO_EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A download still in progress stops reporting and is reported as cancelled.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests are handled in onStartCommand and need no download here.
        if (MIVORIO_INTENT_ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        cancelled = false;
        fromUri = intent.getStringExtra(MIVORIO_EXTRA_FROM_URI);
        // A missing timestamp becomes 0, which matches every cancel request.
        timestamp = intent.getLongExtra(MIVORIO_EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(MIVORIO_EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(MIVORIO_EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(MIVORIO_EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so an existing file is fetched again unless the caller asks
        // otherwise.
        boolean overwrite = intent.getBooleanExtra(MIVORIO_EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Cancellation is checked before success, so a cancelled request never gets a DOWNLOADED
        // broadcast, even when a file is returned.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        if (toFile != null) {
            broadcastDownloaded(fromUri, toFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(MIVORIO_INTENT_ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(MIVORIO_EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(MIVORIO_EXTRA_TIMESTAMP, 0);
                // A zero timestamp on either side always matches; otherwise only a cancel at least
                // as new as the current request applies. With a current timestamp of 1000, a
                // cancel stamped 999 is ignored and one stamped 1000 matches.
                boolean isFromThisService = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
                // A cancel request without a URI cancels whatever is currently downloading
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && isFromThisService)) {
                    // Both flags are needed: the listener's flag ends progress reporting during
                    // the fetch, and the service flag makes onHandleIntent report a cancel instead
                    // of success.
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    broadcastCancelled(this.fromUri, intent);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
