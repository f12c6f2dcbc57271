package com.lanviro.britneyspearsbestmusicoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The work of the audio cache's file services, one request at a time: each reports its result as
 * a local broadcast named after the service, carrying the request's extras back.
 */
abstract class AudioCacheTask extends IntentService {
    static final String EXTRA_FILENAME = "com.lanviro.britneyspearsbestmusicoffline.extra.FILENAME";
    /** Set when the service is destroyed; a request still running then ends CANCELLED. */
    protected volatile boolean cancelled;
    private final String broadcastPrefix;
    private final boolean foreground;

    AudioCacheTask(String name, boolean foreground) {
        super(name);
        broadcastPrefix = "com.lanviro.britneyspearsbestmusicoffline." + name + ".broadcast.";
        this.foreground = foreground;
    }

    /** A service started with startForegroundService must call startForeground. */
    @Override
    public void onCreate() {
        super.onCreate();
        if (foreground) {
            startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).build());
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    final void broadcast(String result, Intent request) {
        Intent intent = new Intent(broadcastPrefix + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
