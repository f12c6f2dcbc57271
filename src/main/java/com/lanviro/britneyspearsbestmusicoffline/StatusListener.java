package com.lanviro.britneyspearsbestmusicoffline;

/**
 * Told of each change of a cache item's status.
 */
public interface StatusListener {
    void setStatus(String key, CacheItem.CacheState status);
}
