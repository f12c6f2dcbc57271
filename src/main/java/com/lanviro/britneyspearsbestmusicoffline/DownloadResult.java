package com.lanviro.britneyspearsbestmusicoffline;

/**
 * How a track's download ended: its URL, its local file (null when it failed), and whether it
 * succeeded.
 */
public class DownloadResult {
    public final String url;
    public final String path;
    public final boolean success;

    public DownloadResult(String url, String path) {
        this.url = url;
        this.path = path;
        this.success = path != null;
    }
}
