/*
 * Handles one save request per intent. It looks up the map registered under the request's file
 * name, writes it to that private file, and broadcasts SAVED, CANCELLED or ERROR with the
 * request's extras.
 */
package com.lanviro.britneyspearsbestmusicoffline;

import android.content.Intent;

import java.io.IOException;

/**
 * Saves the map registered with AudioCacheService under a file's name to that file.
 */
public class AudioCacheSaver extends AudioCacheTask {
    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR stands when no map is registered under the name or the write throws.
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(result, intent);
    }
}
