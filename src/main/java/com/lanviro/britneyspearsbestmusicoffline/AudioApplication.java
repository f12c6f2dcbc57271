package com.lanviro.britneyspearsbestmusicoffline;

import android.app.Application;

import java.io.File;

/**
 * Hands the application context to ConnectivityChecker and the cache directory to AudioCacheMap.
 */
public class AudioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityChecker.setContext(this);
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getAbsolutePath();
    }
}
