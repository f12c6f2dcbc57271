/*
 * Connects one playlist screen to Audio472457_PlaylistManager: its hooks forward to the manager's
 * static methods or return this screen's resources. A track info request passes three handlers to
 * AudioScreen. The callback fills the info fields from a lookup result, the fallback fills them
 * from the item alone, and the error handler shows a toast. The two filling handlers end by
 * showing dialog 2. Download messages of type NOT_STARTED or FAILED are kept in lastMessage, and
 * handleDownloadResult sends that message to recordDownload together with each result. All these
 * fields are plain activity state shared by the nested handlers.
 */
package com.lanviro.britneyspearsbestmusicoffline;

import android.content.Intent;
import android.widget.Toast;

/**
 * The screen of the playlist "Live Songs", kept by Audio472457_PlaylistManager.
 */
public class Audio472457 extends AudioScreen {
    /**
     * Holds the latest NOT_STARTED or FAILED message. It stays until another such message replaces
     * it, since nothing here clears it.
     */
    String lastMessage;
    /**
     * The six texts written by the callback or fallback and read through trackInfoTexts.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * Set true by the callback and fallback once the views are filled; not reset in this file.
     */
    boolean trackInfoReady;

    @Override
    String actionPrefix() {
        return Audio472457_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> playlistService() {
        return Audio472457_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472457_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getServicePlaylist() {
        return Audio472457_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setServicePlaylist(Playlist playlist) {
        Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isServiceLoadingOrExpanding() {
        // Uses the manager's isLoading, with this activity as the argument.
        return Audio472457_PlaylistManager.isLoading(this);
    }

    @Override
    int titleRes() {
        return R.string.audio472457_title;
    }

    @Override
    int[] trackArrays() {
        // Positional: files, titles, descriptions, then track types.
        return new int[] {R.array.audio472457_files, R.array.audio472457_titles, R.array.audio472457_descriptions,
                R.array.audio472457_track_types};
    }

    @Override
    void requestTrackInfo(AudioItem item) {
        startTrackInfoRequest(item, new AudioTrackInfoCallback(this, item), new AudioTrackInfoFallback(this, item),
                new AudioTrackInfoError(this));
    }

    @Override
    Downloader.ResultListener downloadListener(AudioItem item) {
        return new AudioDownloadListener(this, item);
    }

    @Override
    String[] trackInfoTexts() {
        // Order is title, artist, album, genre, comment, description; fields not yet filled are
        // null.
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription};
    }

    void handleDownloadResult(AudioItem item, DownloadResult result) {
        // lastMessage may be null when no failure message has arrived.
        recordDownload(item, result, lastMessage);
    }

    void onTrackInfoRequestDone() {
        finishTrackInfoRequest();
    }

    void updateTrackInfoViews() {
        fillTrackInfoDialog();
    }

    void resetTrackInfoDialog() {
        dropTrackInfoDialog();
    }

    static final class AudioDownloadListener implements Downloader.ResultListener {
        /**
         * Each listener serves one item and writes into this activity's lastMessage.
         */
        final Audio472457 activity;
        final AudioItem item;

        AudioDownloadListener(final Audio472457 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(DownloadResult result) {
            // Forwards the result with the item bound when the listener was made.
            activity.handleDownloadResult(item, result);
        }

        @Override
        public final void onMessage(String message, int errorType) {
            // Only error types NOT_STARTED and FAILED keep their message. All other error types are
            // ignored.
            switch (errorType) {
                case Downloader.NOT_STARTED:
                case Downloader.FAILED:
                    // A null message is stored as is; break leaves the switch.
                    activity.lastMessage = message;
                    break;
            }
        }
    }

    static final class AudioTrackInfoCallback implements TrackInfoCallback {
        final Audio472457 activity;
        final AudioItem item;

        AudioTrackInfoCallback(final Audio472457 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and
            // genre, while title and description always come from the item.
            activity.removeDialog(3);
            // The request is finished before any field is written, on both branches.
            activity.onTrackInfoRequestDone();
            activity.infoTitle = item.title;
            if (trackInfo != null) {
                activity.infoArtist = trackInfo.artist;
                activity.infoAlbum = trackInfo.album;
                // This screen takes genre from the lookup and has no year slot. For example, a
                // result with artist, album and genre fills all three, while the comment is empty
                // either way.
                activity.infoGenre = trackInfo.genre;
            } else {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoGenre = "";
            }
            activity.infoComment = "";
            activity.infoDescription = item.description;
            activity.updateTrackInfoViews();
            // This is set before dialog 2 appears.
            activity.trackInfoReady = true;
            // resetTrackInfoDialog and showDialog(2) come only after the views and the flag are
            // updated.
            activity.resetTrackInfoDialog();
            activity.showDialog(2);
        }
    }

    static final class AudioTrackInfoFallback implements Runnable {
        final Audio472457 activity;
        final AudioItem item;

        AudioTrackInfoFallback(final Audio472457 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // This fills the info fields from the item alone, with artist, album, genre and comment
            // empty, then shows dialog 2.
            activity.removeDialog(3);
            activity.onTrackInfoRequestDone();
            // The dialog is reset here before the fields are written, the reverse of the
            // callback's order.
            activity.resetTrackInfoDialog();
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
            activity.infoComment = "";
            activity.infoDescription = item.description;
            activity.updateTrackInfoViews();
            activity.trackInfoReady = true;
            activity.showDialog(2);
        }
    }

    static final class AudioTrackInfoError implements Runnable {
        final Audio472457 activity;

        AudioTrackInfoError(final Audio472457 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Dialog 3 is dismissed so it does not stay up after the failure.
            activity.removeDialog(3);
            // No onTrackInfoRequestDone call here, and the info fields keep their earlier values.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
