package com.lanviro.britneyspearsbestmusicoffline;

/**
 * Gets a track's tags, or null when its source has none.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
