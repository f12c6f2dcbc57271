/*
 * Declares the operations offered to clients of the audio cache. These cover loading or switching
 * cache files, starting, cancelling and deleting downloads by source URI, and reading or updating
 * each file's pinned flag, progress and status.
 */
package com.lanviro.britneyspearsbestmusicoffline;

import android.app.PendingIntent;

/**
 * What a client bound to the audio cache can ask of it.
 */
public interface AudioCacheApi {
    void loadAndMerge(String filename);

    void switchFile(String filename);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteItem(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean isTracked(String file);

    boolean isCached(String file);

    String getFilePath(String file);

    void setPinned(String file, boolean pinned);

    void setProgress(String file, int progress);

    void setStatus(String file, CacheItem.CacheState status);
}
