package com.lanviro.britneyspearsbestmusicoffline;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Downloads one track through AudioCacheService for a screen: binds the service, asks it for the
 * URL, follows its broadcasts for that URL, and tells the listener how it ends, then unbinds.
 */
final class Downloader extends BroadcastReceiver implements ServiceConnection {
    /** The download failed; the message is the cache's. */
    static final int FAILED = -1;
    /** The download could not start. */
    static final int NOT_STARTED = -3;
    private static final String CACHE = "com.lanviro.britneyspearsbestmusicoffline.AudioCache.broadcast.";
    private static final String EXTRA = "com.lanviro.britneyspearsbestmusicoffline.extra.";

    interface ResultListener {
        /** Once, when the download ends. */
        void onResult(DownloadResult result);

        /** What went wrong, with FAILED or NOT_STARTED, before onResult. */
        void onMessage(String message, int code);
    }

    private final Context context;
    private final String url;
    private final ResultListener listener;
    private boolean failed;
    private boolean done;

    Downloader(Context context, String url, ResultListener listener) {
        this.context = context;
        this.url = url;
        this.listener = listener;
    }

    void start() {
        IntentFilter filter = new IntentFilter(CACHE + "DOWNLOADED");
        filter.addAction(CACHE + "ALREADY_IN_CACHE");
        filter.addAction(CACHE + "STATUS_CHANGE");
        filter.addAction(CACHE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        context.bindService(new Intent(context, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
        AudioCacheApi cache = ((LocalBinder<AudioCacheService>) binder).getService();
        if (!cache.download(url, false, false, null)) {
            listener.onMessage(context.getString(R.string.download_could_not_start), NOT_STARTED);
            finish(null);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ((CACHE + "ERROR").equals(action)) {
            // The cache's error names no URL: it follows the ERROR status of this one.
            if (failed) {
                listener.onMessage(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"), FAILED);
                finish(null);
            }
        } else if ((CACHE + "STATUS_CHANGE").equals(action)) {
            if (url.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                failed = CacheItem.CacheState.ERROR.name().equals(status);
                if (CacheItem.CacheState.CANCELLED.name().equals(status)) {
                    finish(null);
                }
            }
        } else if (url.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
            finish(intent.getStringExtra(EXTRA + "TO_PATH"));
        }
    }

    private void finish(String path) {
        if (done) {
            return;
        }
        done = true;
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        context.unbindService(this);
        listener.onResult(new DownloadResult(url, path));
    }
}
