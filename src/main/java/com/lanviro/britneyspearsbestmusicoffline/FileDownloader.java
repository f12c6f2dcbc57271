/*
 * Downloads one address to a file path per request and reports each stage as a local broadcast
 * that carries the request's extras. Requests reach onStartCommand on the main thread, which
 * handles matching cancel requests at once, and then queue for onHandleIntent on the worker
 * thread, which runs downloads one at a time through downloadFile. downloadFile resolves the
 * target file, holds a Wi-Fi lock, announces DOWNLOADING and hands the transfer to FileTransfer
 * with a ProgressListener. The volatile fields cancelled, fromUri and timestamp are shared between
 * the two threads. broadcastManager must be set in onCreate before any broadcast is sent.
 */
package com.lanviro.britneyspearsbestmusicoffline;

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
 *
 * An IntentService used to download files.
 *
 * To download a file, start the service with an Intent that has the
 * mandatory FROM_URI and TO_PATH extras set.
 *
 * To stop/cancel the download, create an Intent for the ACTION_CANCEL action
 * and set both the FROM_URI and TIMESTAMP extras to the values that were passed
 * in for FROM_URI and TIMESTAMP when the start-download Intent was created.
 *
 * Progress, completion, cancellation and errors are reported as local
 * broadcasts whose actions start with BROADCAST.
 *
 */

public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.lanviro.britneyspearsbestmusicoffline.FileDownloader.action.CANCEL";
    public static final String BROADCAST = "com.lanviro.britneyspearsbestmusicoffline.FileDownloader.broadcast";
    public static final String BROADCAST_CANCELLED = BROADCAST+".CANCELLED";
    public static final String BROADCAST_DOWNLOADED = BROADCAST+".DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = BROADCAST+".DOWNLOADING";
    public static final String BROADCAST_ERROR = BROADCAST+".ERROR";
    public static final String BROADCAST_PROGRESS = BROADCAST+".PROGRESS";
    public static final String EXTRA_ACCEPT_HEADER = "com.lanviro.britneyspearsbestmusicoffline.extra.ACCEPT_HEADER";
    public static final String EXTRA_ERROR_MESSAGE = "com.lanviro.britneyspearsbestmusicoffline.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "com.lanviro.britneyspearsbestmusicoffline.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.lanviro.britneyspearsbestmusicoffline.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.lanviro.britneyspearsbestmusicoffline.extra.PROGRESS_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.lanviro.britneyspearsbestmusicoffline.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.lanviro.britneyspearsbestmusicoffline.extra.TO_PATH";
    public static final String EXTRA_TOTAL_BYTES = "com.lanviro.britneyspearsbestmusicoffline.extra.TOTAL_BYTES";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.lanviro.britneyspearsbestmusicoffline.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Set by a matching cancel request or by onDestroy. It is checked after downloadFile returns,
     * and when true the outcome is CANCELLED rather than DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * The address and timestamp of the current download are written on the worker thread in
     * onHandleIntent and read on the main thread by onStartCommand to match cancel requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Listener of the latest transfer; onStartCommand and onDestroy set its own cancelled flag so
     * that its next onProgress call returns true.
     */
    ProgressListener progressListener;
    LocalBroadcastManager broadcastManager;

    /**
     * Turns FileTransfer callbacks into PROGRESS broadcasts that copy the request's extras, so
     * receivers can tell which request they belong to.
     */
    private final class ProgressListener implements FileTransfer.TransferListener {
        private Intent intent;
        private long totalBytes;
        private String fromUri;
        /**
         * Package-visible so the service can set it from another thread; onProgress returns its
         * value to FileTransfer.
         */
        boolean cancelled;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Uses 5% of the total size with a 2 MiB floor. For a 100 MiB total that gives 5 MiB;
            // for 10 MiB, 0.5 MiB is below the floor, so 2 MiB is used. Before setTotalBytes is
            // called, totalBytes is 0 and the floor applies.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress broadcasts go out, but the flag is still returned.
            if (!cancelled) {
                Intent message = new Intent();
                message.setAction(BROADCAST_PROGRESS);
                message.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    message.putExtras(intent.getExtras());
                }
                message.putExtra(EXTRA_FROM_URI, fromUri);
                message.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                message.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(message);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success or when an existing file is kept, and returns null when
     * fromUri or toPath is null or an IOException occurs, in which case an ERROR broadcast has
     * already been sent. The IllegalArgumentException for an unnamed directory target is not
     * caught here.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent intent) {
        File file;
        File result = null;

        if (fromUri != null && toPath != null) {
            file = new File(toPath);
            if (file.isDirectory()) {
                // A directory target gets a file name guessed from the address inside it. Throws
                // if no name results.
                String filename = URLUtil.guessFileName(fromUri, /* contentDisposition */null,
                        /* mimeType */null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(
                            R.string.unable_to_determine_filename));
                }
                file = new File(file, filename);
            }
        } else {
            file = null;
        }
        // an existing file is kept as the result when overwriting is not allowed
        if (file != null && !overwrite && file.exists()) {
            return file;
        }
        if (file != null) {
            // Holds a full Wi-Fi lock for the transfer. Because it is not reference-counted, the
            // single release in finally frees it whatever happened in between.
            WifiManager.WifiLock wfl = ((WifiManager)getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE)).createWifiLock(
                    WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wfl != null) {
                    wfl.setReferenceCounted(false);
                    try {
                        wfl.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                // DOWNLOADING reports the absolute path, which shows the file name that was chosen
                // when the target was a directory.
                String absolutePath = file.getAbsolutePath();
                Intent message = new Intent();
                message.setAction(BROADCAST_DOWNLOADING);
                message.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    message.putExtras(intent.getExtras());
                }
                message.putExtra(EXTRA_FROM_URI, fromUri);
                message.putExtra(EXTRA_TO_PATH, absolutePath);
                broadcastManager.sendBroadcast(message);
                // The listener is kept in the field so that a cancel arriving on the main thread
                // can set its flag. It gets a copy of the request intent for its broadcasts.
                progressListener = new ProgressListener(fromUri, new Intent(intent));
                FileTransfer.transfer(fromUri, file, acceptHeader,
                        unacceptableMimeTypes, progressListener);
                result = file;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                broadcastError(fromUri, ioe.getMessage(), intent);
            } finally {
                // The isHeld check also covers a lock whose acquire threw
                // UnsupportedOperationException and so was never taken.
                if (wfl != null && wfl.isHeld()) {
                    wfl.release();
                }
            }
        }
        return result;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent message = new Intent();
        message.setAction(BROADCAST_CANCELLED);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            message.putExtras(intent.getExtras());
        }
        message.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(message);
    }

    private void broadcastError(String fromUri, String errMsg, Intent intent) {
        Intent message = new Intent();
        message.setAction(BROADCAST_ERROR);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            message.putExtras(intent.getExtras());
        }
        message.putExtra(EXTRA_FROM_URI, fromUri);
        message.putExtra(EXTRA_ERROR_MESSAGE, errMsg);
        broadcastManager.sendBroadcast(message);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Tearing down the service marks any running transfer as cancelled through both flags.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand; it is no download request.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // These are stored in fields, not locals, so that onStartCommand can compare later cancel
        // requests with this download.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri != null && toPath != null) {
            File file = downloadFile(fromUri, toPath, acceptHeader,
                    unacceptableMimeTypes, overwrite, intent);
            // Cancellation wins: even if a file came back, a set flag gives CANCELLED and no
            // DOWNLOADED broadcast.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (file != null) {
                Intent message = new Intent();
                message.setAction(BROADCAST_DOWNLOADED);
                message.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    message.putExtras(intent.getExtras());
                }
                message.putExtra(EXTRA_FROM_URI, fromUri);
                message.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
                broadcastManager.sendBroadcast(message);
            }
        } else {
            // A missing address or path gives an ERROR broadcast, and fromUri in it may be null.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                boolean sameDownload;
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                long time = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                // The cancel counts as aimed at the current download unless both timestamps are
                // nonzero and the cancel's is older. With a current timestamp of 2000, a cancel of
                // 1000 gives false, a cancel of 2000 or 3000 gives true, and a 0 on either side
                // gives true.
                if (time == 0L || this.timestamp == 0L
                        || !(time < this.timestamp)) {
                    sameDownload = true;
                } else {
                    sameDownload = false;
                }
                // A cancel without FROM_URI cancels unconditionally. Otherwise the address must be
                // non-empty, equal the current fromUri and pass the timestamp test.
                if (uri == null
                        || (uri.length() > 0
                                && uri.equals(fromUri)
                                && sameDownload)) {
                    // Both flags are set here on the main thread, while the worker may still be
                    // inside FileTransfer.
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancel ones included, is still queued for onHandleIntent, which then
        // ignores the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }
}
