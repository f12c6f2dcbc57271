/*
 * Connects one playlist screen to its own playlist manager. Each AudioScreen hook either forwards
 * to a static method of Audio471013_PlaylistManager or returns this screen's resource ids. A track
 * info request hands AudioScreen three handler objects, and each of them removes dialog 3. The
 * success and fallback handlers then fill the six m-fields and show dialog 2. Download messages
 * flow the other way: the listener stores a failure message in mFailedDownloadMessage, and
 * handleDownloadResult later passes it to recordDownload with the result. The fields are plain
 * activity state shared by the nested handlers and trackInfoTexts.
 */
package com.lanviro.britneyspearsbestmusicoffline;

import android.content.Intent;
import android.widget.Toast;

/**
 * The screen of the playlist "Greatest Hits", kept by Audio471013_PlaylistManager.
 */
public class Audio471013 extends AudioScreen {
    /**
     * Holds the last message that came with code NOT_STARTED or FAILED. Nothing in this file
     * clears it, so it stays until the next such message replaces it.
     */
    String mFailedDownloadMessage;
    /**
     * These six texts are written by AudioTrackInfoCallback or AudioTrackInfoFallback and read
     * back together through trackInfoTexts.
     */
    String mTitle;
    String mArtist;
    String mAlbum;
    String mYear;
    String mGenre;
    String mDescription;
    /**
     * Set to true by the callback and the fallback once the views are filled; no code in this file
     * sets it back to false.
     */
    boolean mTrackInfoReady;

    @Override
    String actionPrefix() {
        return Audio471013_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> playlistService() {
        return Audio471013_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio471013_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getServicePlaylist() {
        return Audio471013_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setServicePlaylist(Playlist playlist) {
        Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isServiceLoadingOrExpanding() {
        return Audio471013_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    int titleRes() {
        return R.string.audio471013_title;
    }

    @Override
    int[] trackArrays() {
        // The array is positional: files, titles, descriptions, then track types, each as a
        // resource id of this screen.
        return new int[] {R.array.audio471013_files, R.array.audio471013_titles, R.array.audio471013_descriptions,
                R.array.audio471013_track_types};
    }

    @Override
    void requestTrackInfo(AudioItem item) {
        // Each request gets fresh handler objects bound to this item, so the callback and fallback
        // take title and description from the item that was asked about.
        startTrackInfoRequest(item, new AudioTrackInfoCallback(this, item), new AudioTrackInfoFallback(this, item),
                new AudioTrackInfoError(this));
    }

    @Override
    Downloader.ResultListener downloadListener(AudioItem item) {
        // A new listener per item ties each download result back to the item it was started for.
        return new AudioDownloadListener(this, item);
    }

    @Override
    String[] trackInfoTexts() {
        // Order is title, artist, album, year, genre, description, and a reader indexing the array
        // depends on it. Fields not yet filled by a handler are null.
        return new String[] {mTitle, mArtist, mAlbum, mYear, mGenre, mDescription};
    }

    void handleDownloadResult(AudioItem item, DownloadResult result) {
        // Passes along the last stored failure message, which is null if no NOT_STARTED or FAILED
        // message has arrived yet.
        recordDownload(item, result, mFailedDownloadMessage);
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

    /**
     * Passes download results to the activity. Only codes NOT_STARTED and FAILED keep the message;
     * all other codes are ignored.
     */
    static final class AudioDownloadListener implements Downloader.ResultListener {

        @Override
        public final void onResult(final DownloadResult downloadResult) {
            outer.handleDownloadResult(item, downloadResult);
        }

        @Override
        public final void onMessage(final String message, final int code) {
            switch (code) {
            case Downloader.NOT_STARTED:
            case Downloader.FAILED:
                // A null message is stored as is and later reaches recordDownload unchanged.
                outer.mFailedDownloadMessage = message;
                return;
            }
        }

        AudioDownloadListener(final Audio471013 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        private final Audio471013 outer;
        final AudioItem item;
    }

    /**
     * Fills the track info from the lookup. A null result blanks artist, album and year. Genre is
     * always blank.
     */
    static final class AudioTrackInfoCallback implements TrackInfoCallback {

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            outer.removeDialog(3);
            // finishTrackInfoRequest runs before any field is written, so even the null-result
            // path closes out the request.
            outer.onTrackInfoRequestDone();
            // For example, a null trackInfo still yields the item's title and description, with
            // artist, album, year and genre as empty strings.
            outer.mTitle = item.title;
            if (trackInfo != null) {
                outer.mArtist = trackInfo.artist;
                outer.mAlbum = trackInfo.album;
                outer.mYear = trackInfo.year;
            } else {
                outer.mArtist = "";
                outer.mAlbum = "";
                outer.mYear = "";
            }
            outer.mGenre = "";
            outer.mDescription = item.description;
            outer.updateTrackInfoViews();
            // The ready flag is set only after the views are updated, and before dialog 2 is shown.
            outer.mTrackInfoReady = true;
            // Dialog 2 is requested only as the last step, after all six fields hold values for
            // this item.
            outer.resetTrackInfoDialog();
            outer.showDialog(2);
        }

        AudioTrackInfoCallback(final Audio471013 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        private final Audio471013 outer;
        final AudioItem item;
    }

    /**
     * Path taken when no track info is available. It runs the same steps as the callback, but only
     * title and description are filled.
     */
    static final class AudioTrackInfoFallback implements Runnable {

        @Override
        public final void run() {
            outer.removeDialog(3);
            outer.onTrackInfoRequestDone();
            // Here the dialog is reset before the fields are written, while the callback resets it
            // after filling the views; both end with showDialog(2).
            outer.resetTrackInfoDialog();
            outer.mTitle = item.title;
            outer.mArtist = "";
            outer.mAlbum = "";
            outer.mYear = "";
            outer.mGenre = "";
            outer.mDescription = item.description;
            outer.updateTrackInfoViews();
            outer.mTrackInfoReady = true;
            outer.showDialog(2);
        }

        AudioTrackInfoFallback(final Audio471013 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        private final Audio471013 outer;
        final AudioItem item;
    }

    /**
     * Closes dialog 3 and reports the failure with a long toast.
     */
    static final class AudioTrackInfoError implements Runnable {

        @Override
        public final void run() {
            // This handler neither calls onTrackInfoRequestDone nor writes the info fields, so the
            // texts from the previous track remain.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        AudioTrackInfoError(final Audio471013 outer) {
            this.outer = outer;
        }

        private final Audio471013 outer;
    }
}
