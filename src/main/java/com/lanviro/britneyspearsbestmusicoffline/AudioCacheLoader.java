package com.lanviro.britneyspearsbestmusicoffline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file into a map and registers it with AudioCacheService under the file's name
 * before LOADED goes out. MERGE_AND_DELETE, if given, is passed back.
 */
public class AudioCacheLoader extends AudioCacheTask {
    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.read(this, filename);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        broadcast(result, intent);
    }
}
