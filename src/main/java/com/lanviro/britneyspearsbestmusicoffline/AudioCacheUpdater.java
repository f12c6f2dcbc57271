/*
 * Handles only SET_DOWNLOADED requests; any other action returns with no broadcast. It takes the
 * map registered under the request's file name, or reads it from that file, or starts an empty one
 * when the file is missing. It then records the URL's path as pinned and DOWNLOADED, writes the
 * map back, and broadcasts SAVED, CANCELLED or ERROR with the request's extras.
 */
package com.lanviro.britneyspearsbestmusicoffline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the open one, and saves that file.
 */
public class AudioCacheUpdater extends AudioCacheTask {
    static final String ACTION_SET_DOWNLOADED = "com.lanviro.britneyspearsbestmusicoffline.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.lanviro.britneyspearsbestmusicoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lanviro.britneyspearsbestmusicoffline.extra.KEY");
        String path = intent.getStringExtra("com.lanviro.britneyspearsbestmusicoffline.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map, while a file that exists but can't be
                    // parsed throws IOException and ends ERROR.
                    map = new AudioCacheMap(null);
                }
            }
            // When the URL already had a different existing file, setPath deletes it; a map read
            // or made here has no delete listener to hear of it.
            map.setPath(key, path);
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            if (cancelled) {
                // The changes stay only in the in-memory map, and the file is not written.
                result = "CANCELLED";
            } else {
                map.write(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcast(result, intent);
    }
}
