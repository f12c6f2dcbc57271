package com.lanviro.britneyspearsbestmusicoffline;

/**
 * Plays a playlist's tracks.
 */
public class AudioService {
    private static Playlist playlist;

    /** A newly loaded playlist replaces the one being played when it has the same id. */
    static synchronized void onPlaylistLoaded(Playlist loaded) {
        if (playlist != null && loaded != null && playlist.id.equals(loaded.id)) {
            playlist = loaded;
        }
    }

    /** The playlist that was expanded into a new one is let go. */
    static synchronized void onPlaylistExpanded(Playlist expanded) {
        if (playlist != null && expanded != null && playlist.id.equals(expanded.id)) {
            playlist = null;
        }
    }
}
