package com.lanviro.britneyspearsbestmusicoffline;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's tags off the main thread, from its downloaded file when it has one, else from
 * its URL, and answers on the main thread through exactly one of: the callback with the tags, the
 * fallback when the track can't be read here (not downloaded and offline), the error runnable when
 * reading fails.
 */
final class TrackInfoLookup {
    /** Set when the answer is no longer wanted; none is given then. */
    volatile boolean cancelled;

    private TrackInfoLookup() {
    }

    static TrackInfoLookup start(final AudioItem item, final TrackInfoCallback callback, final Runnable fallback,
                                 final Runnable error) {
        final TrackInfoLookup lookup = new TrackInfoLookup();
        final Handler main = new Handler(Looper.getMainLooper());
        final boolean downloaded = item.fileName != null && item.fileName.length() > 0;
        if (!downloaded && !ConnectivityChecker.isOnline()) {
            main.post(() -> lookup.answer(fallback));
            return lookup;
        }
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                if (downloaded) {
                    retriever.setDataSource(item.fileName);
                } else {
                    retriever.setDataSource(item.url, new HashMap<String, String>());
                }
                final TrackInfo info = read(retriever);
                main.post(() -> lookup.answer(() -> callback.onTrackInfo(info)));
            } catch (RuntimeException e) {
                main.post(() -> lookup.answer(error));
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "TrackInfoLookup").start();
        return lookup;
    }

    private void answer(Runnable answer) {
        if (!cancelled) {
            answer.run();
        }
    }

    /** Null when the source has none of the tags. */
    private static TrackInfo read(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        if (artist == null && album == null && year == null && genre == null) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        info.artist = artist == null ? "" : artist;
        info.album = album == null ? "" : album;
        info.year = year == null ? "" : year;
        info.genre = genre == null ? "" : genre;
        return info;
    }
}
