/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports each
 * step as a local broadcast. onHandleIntent reads the source URL, target path and options from the
 * intent, and downloadFile resolves the target file, holds a Wi-Fi lock and hands the transfer to
 * DownloadManager.download with a DownloadProgressCallback that broadcasts progress.
 * onStartCommand runs on the main thread and can flag the running download as cancelled, so the
 * URL, timestamp, cancel flag and callback are shared across threads. Broadcasts copy the request
 * intent's extras so receivers can match them to their request.
 */
package com.mivorio.dev230101.app214460;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Service that downloads files on demand.
 */
public class FileDownloader extends IntentService {

    /**
     * Progress received from the FileDownloader
     */
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev230101.app214460.FileDownloader.broadcast.PROGRESS";
    /**
     * Download has started
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev230101.app214460.FileDownloader.broadcast.DOWNLOADING";
    /**
     * Error received from the FileDownloader
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev230101.app214460.FileDownloader.broadcast.ERROR";
    /**
     * File download completed
     */
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev230101.app214460.FileDownloader.broadcast.DOWNLOADED";
    /**
     * FileDownloader was cancelled
     */
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev230101.app214460.FileDownloader.broadcast.CANCELLED";

    /**
     * Progress update to report back to the UI
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev230101.app214460.extra.PROGRESS_BYTES";
    /**
     * Total byte count to report back to the UI
     */
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev230101.app214460.extra.TOTAL_BYTES";
    /**
     * Error message to report back to the UI
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev230101.app214460.extra.ERROR_MESSAGE";

    /**
     * Cancel current download
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev230101.app214460.FileDownloader.action.CANCEL";

    /** file/resource/remote uri */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev230101.app214460.extra.FROM_URI";
    /** path & filename or path */
    public static final String EXTRA_TO_PATH = "com.mivorio.dev230101.app214460.extra.TO_PATH";

    /**
     * Passed unchanged to DownloadManager.download along with the MIME type list below; overwrite
     * defaults to true when the extra is absent.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev230101.app214460.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev230101.app214460.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev230101.app214460.extra.OVERWRITE";
    /** timestamp of the request; cancel requests older than the current download are ignored */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev230101.app214460.extra.TIMESTAMP";

    /**
     * These describe the download in progress; onStartCommand reads them on the main thread while
     * onHandleIntent writes them on the worker thread, which is why they are volatile.
     */
    private volatile String sourceUrl;
    private volatile long timestamp;
    private volatile boolean cancelled;
    volatile DownloadProgressCallback listener;
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    private File downloadFile(String url, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent extras) {
        if (url == null || path == null) {
            return null;
        }
        File file = null;
        File f = new File(path);
        // A directory target gets a file name guessed from the URL, so "dir" plus a URL ending in
        // "a.zip" becomes "dir/a.zip".
        if (f.isDirectory()) {
            String outFile = URLUtil.guessFileName(url, null, null);
            if(outFile == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                f = new File(f, outFile);
            }
        }
        // The existing file is returned as a success without sending the DOWNLOADING broadcast.
        if (!overwrite && f.exists()) {
            //skip downloading, file exists
            return f;
        }
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if(lock != null) {
                // Not reference counted, so the single release in the finally block frees the lock
                // however the download ends.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // Assigned only here, so an IOException or skipped download below never returns a
            // half-set value.
            file = f;
            String toPath = file.getAbsolutePath();

            Intent downloading = new Intent();
            downloading.setAction(BROADCAST_DOWNLOADING);
            downloading.addCategory(Intent.CATEGORY_DEFAULT);
            if (extras != null) {
                downloading.putExtras(extras.getExtras());
            }
            downloading.putExtra(EXTRA_FROM_URI, url);
            downloading.putExtra(EXTRA_TO_PATH, toPath);

            broadcastManager.sendBroadcast(downloading);

            // Kept in a field so onStartCommand and onDestroy can set its cancel flag while the
            // transfer runs.
            listener = new DownloadProgressCallback(url, new Intent(extras));
            DownloadManager.download(url, file, acceptHeader, unacceptableMimeTypes, listener);

        } catch (IOException e) {
            file = null;
            e.printStackTrace();
            sendError(url, e.getMessage(), extras);
        } finally {
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
        return file;
    }

    private void sendError(String url, String message, Intent extras) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null) {
            broadcast.putExtras(extras);
        }
        broadcast.putExtra(EXTRA_FROM_URI, url);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendCancelled(String url, Intent extras) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null) {
            broadcast.putExtras(extras);
        }
        broadcast.putExtra(EXTRA_FROM_URI, url);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is no download.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        {
            sourceUrl = intent.getStringExtra(EXTRA_FROM_URI);
            // Zero means no timestamp was given, which the cancel check in onStartCommand treats
            // as matching anything.
            timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
            String toPath = intent.getStringExtra(EXTRA_TO_PATH);
            String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

            if (sourceUrl == null || toPath == null) {
                sendError(sourceUrl, getString(R.string.error_invalid_parameters), intent);
                return;
            }

            File file = downloadFile(sourceUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Checked after the transfer returns, so a cancelled download reports CANCELLED
            // instead of DOWNLOADED even when a file was written.
            if (cancelled) {
                sendCancelled(sourceUrl, intent);
                return;
            }

            // A null file here means an error broadcast has already been sent.
            if (file != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_DOWNLOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra(EXTRA_FROM_URI, sourceUrl);
                broadcast.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());

                broadcastManager.sendBroadcast(broadcast);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //download service should handle cancel calls
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                // These locals shadow the fields describing the running download, which the check
                // below compares against.
                String sourceUrl = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // The cancel applies unless both timestamps are set and the cancel is older; with
                // a running download at 1000, a cancel at 900 is ignored while 1000 or 1200
                // cancels it.
                boolean timestampMatches = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
                // A cancel without a URL stops whatever is running; otherwise the URL must be
                // non-empty and equal the current one.
                if (sourceUrl == null || (sourceUrl.length() > 0 && sourceUrl.equals(this.sourceUrl) && timestampMatches)) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }

                    // Reports the URL of the running download, not the one in the cancel intent.
                    sendCancelled(this.sourceUrl, intent);
                    stopSelf();
                }
            }
        }
        // The intent is still queued for onHandleIntent, which drops cancel actions.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Created per download in downloadFile; DownloadManager.download calls it to size its buffer,
     * report the total and publish progress.
     */
    final class DownloadProgressCallback implements DownloadManager.ProgressCallback {
        volatile boolean cancelled;
        private Intent sourceIntent;
        private String fromUri;
        private long totalBytes;

        DownloadProgressCallback(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total size with a floor of 2097152 bytes: 100,000,000 bytes
            // gives 5,000,000, while 10,000,000 gives 500,000 and so 2097152.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Stays 0 until this is called, which makes the buffer size the 2097152-byte floor and
            // the broadcast total 0.
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean publishProgress(long progressBytes) {
            if (!cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PROGRESS);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    broadcast.putExtras(sourceIntent.getExtras());
                }
                broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(broadcast);
            }
            // Hands the cancel flag back to DownloadManager.download; no progress broadcast is
            // sent once it is set.
            return cancelled;
        }
    }
}
