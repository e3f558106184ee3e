/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * through local broadcasts that carry the caller's extras. onHandleIntent reads the request and
 * calls downloadFile, which resolves the target and runs DownloadEngine under a Wi-Fi lock while a
 * ProgressListener relays byte counts. onStartCommand and onDestroy run on the main thread and set
 * the volatile cancelled flags, which the listener hands to the engine and onHandleIntent checks
 * afterwards. Every broadcast uses broadcastManager, which is assigned in onCreate.
 */
package com.ixlerel.dev291430.app640530;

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

public class FileDownloader extends IntentService {

    /**
     * Source URI of the request the worker is handling or handled last; onStartCommand matches
     * cancel requests against it from the main thread.
     */
    private volatile String fromUri;
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    /**
     * TIMESTAMP extra of the current request; 0 when the caller gave none, which lets any matching
     * cancel through.
     */
    private volatile long timestamp;
    volatile ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }
    
    /**
     * Returns the written or already present file, or null when from or to is null or an
     * IOException was caught, in which case an ERROR broadcast has been sent.
     */
    private File downloadFile(String from, String to, String acceptHeader, Collection<String> unacceptableMimeTypes, 
            boolean overwrite, Intent originalIntent) {
        File toFile = null;
        if ((from != null) && (to != null)) {
            toFile = new File(to);
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(from, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, filename);
            }
            // With overwrite off, an existing file counts as done: no DOWNLOADING broadcast is
            // sent, and onHandleIntent normally reports DOWNLOADED for it.
            if (!overwrite && toFile.exists()) {
                return toFile;
            }
            // Keeps Wi-Fi powered during the download; with reference counting off, the single
            // release in finally fully undoes the acquire, and isHeld covers the case where
            // acquire threw.
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException ue) {
                        ue.printStackTrace();
                    }
                }
                String finalTo = toFile.getAbsolutePath();
                Intent downloadingIntent = new Intent("com.ixlerel.dev291430.app640530.FileDownloader.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    // The caller's extras go in first so FROM_URI and TO_PATH below overwrite
                    // them; TO_PATH becomes the resolved absolute path.
                    downloadingIntent.putExtras(originalIntent.getExtras());
                }
                downloadingIntent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", from);
                downloadingIntent.putExtra("com.ixlerel.dev291430.app640530.extra.TO_PATH", finalTo);
                broadcastManager.sendBroadcast(downloadingIntent);
                // A fresh listener starts uncancelled; a cancel that came before this point lives
                // only in the service field, which onHandleIntent checks once the download
                // returns.
                progressListener = new ProgressListener(from, new Intent(originalIntent));
                DownloadEngine.download(from, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                return toFile;
            } catch (IOException ex) {
                ex.printStackTrace();
                broadcastError(from, ex.getMessage(), originalIntent);
            } finally {
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }
    
    /**
     * Bridges DownloadEngine callbacks to PROGRESS broadcasts; cancelled is written from the main
     * thread and handed back to the engine as the return value of onProgress.
     */
    final class ProgressListener implements DownloadEngine.ProgressCallback {

        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getChunkSize() {
            // At least 2097152 bytes or 5% of the total: 100,000,000 bytes gives 5,000,000, while
            // 10,000,000 gives 500,000, so 2097152 wins, as it does for a total of 0 before
            // setTotalBytes runs.
            return Math.max((int)(0.05 * totalBytes), 2097152);
        }

        @Override
        public final boolean onProgress(long readBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, readBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    private void broadcastCancelled(String from, Intent originalIntent) {
        Intent cancelledIntent = new Intent("com.ixlerel.dev291430.app640530.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            cancelledIntent.putExtras(originalIntent.getExtras());
        }
        cancelledIntent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", from);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void broadcastError(String from, String message, Intent originalIntent) {
        Intent errorIntent = new Intent("com.ixlerel.dev291430.app640530.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            errorIntent.putExtras(originalIntent.getExtras());
        }
        errorIntent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", from);
        errorIntent.putExtra("com.ixlerel.dev291430.app640530.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Sent on each onProgress call while not cancelled, with the bytes read so far and the total
     * from setTotalBytes.
     */
    private void broadcastProgress(String from, long progress, long total, Intent originalIntent) {
        Intent progressIntent = new Intent("com.ixlerel.dev291430.app640530.FileDownloader.broadcast.PROGRESS");
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            progressIntent.putExtras(originalIntent.getExtras());
        }
        progressIntent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", from);
        progressIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PROGRESS_BYTES", progress);
        progressIntent.putExtra("com.ixlerel.dev291430.app640530.extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(progressIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread before the intent joins the queue, so a cancel reaches the
            // download in progress instead of waiting behind it.
            if (action != null && action.equals("com.ixlerel.dev291430.app640530.FileDownloader.action.CANCEL")) {
                String cancelFrom = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.ixlerel.dev291430.app640530.extra.TIMESTAMP", 0L);
                // Ignore cancel requests older than the current download
                boolean accept = (cancelTimestamp == 0L) || (timestamp == 0L) || (cancelTimestamp >= timestamp);
                // A cancel without FROM_URI stops whatever is running; otherwise it must name the
                // current non-empty URI and pass the age test, e.g. with timestamp 500 a cancel
                // stamped 400 is ignored, one stamped 600 or 0 is accepted.
                if (cancelFrom == null || (cancelFrom.length() > 0 && cancelFrom.equals(fromUri) && accept)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Destroying the service marks any running download as cancelled, so the listener passes
        // that to the engine.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests are acted on in onStartCommand; they pass through the queue only so
        // the service still stops once the queue is empty.
        if ("com.ixlerel.dev291430.app640530.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Clears a cancel left by an earlier request or by one that arrived while no download was
        // running.
        cancelled = false;
        fromUri = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.ixlerel.dev291430.app640530.extra.TIMESTAMP", 0L);
        String to = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.ACCEPT_HEADER");
        boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev291430.app640530.extra.OVERWRITE", true);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlerel.dev291430.app640530.extra.UNACCEPTABLE_MIME_TYPES");

        if (fromUri == null || to == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File toFile = downloadFile(fromUri, to, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation is checked before the result, so a cancelled request reports CANCELLED
        // whether or not a file came back.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        // Null here means downloadFile has already sent an ERROR broadcast.
        if (toFile == null) {
            return;
        }
        Intent downloadedIntent = new Intent("com.ixlerel.dev291430.app640530.FileDownloader.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            downloadedIntent.putExtras(intent.getExtras());
        }
        downloadedIntent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.ixlerel.dev291430.app640530.extra.TO_PATH", toFile.getAbsolutePath());
        broadcastManager.sendBroadcast(downloadedIntent);
    }
}
