package com.lanviro.britneyspearsbestmusicoffline;

/**
 * One URL's entry in the audio cache: its status, its file, whether it is pinned, and its
 * download progress.
 */
public class CacheItem {
    public enum CacheState { QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY }

    public CacheState status = CacheState.READY;
    public String path = "";
    public boolean pinned;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
