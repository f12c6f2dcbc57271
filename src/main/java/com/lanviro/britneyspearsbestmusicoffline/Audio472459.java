/*
 * Connects one playlist screen to Audio472459_PlaylistManager. Each AudioScreen hook either calls
 * a static method of that manager or returns this screen's resource ids. Track info comes through
 * three handlers built per request: a callback that uses lookup tags, a fallback that uses only
 * the item, and an error handler with a toast. The callback and fallback write the track fields,
 * fill the views and show dialog 2. Download messages with code NOT_STARTED or FAILED land in
 * downloadMessage, which handleDownloadResult passes to recordDownload with each result.
 */
package com.lanviro.britneyspearsbestmusicoffline;

import android.content.Intent;
import android.widget.Toast;

/**
 * The screen of the playlist "Remixes", kept by Audio472459_PlaylistManager.
 */
public class Audio472459 extends AudioScreen {
    /**
     * The last NOT_STARTED or FAILED message; it is not cleared here, so it persists across
     * results.
     */
    String downloadMessage;
    /**
     * Track texts filled by the callback or fallback and returned by trackInfoTexts.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackLyrics;
    String trackFileName;
    /**
     * Set true after the views are filled, by either the callback or the fallback.
     */
    boolean trackInfoShown;

    @Override
    String actionPrefix() {
        return Audio472459_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> playlistService() {
        return Audio472459_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472459_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getServicePlaylist() {
        return Audio472459_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setServicePlaylist(Playlist playlist) {
        Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isServiceLoadingOrExpanding() {
        return Audio472459_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    int titleRes() {
        return R.string.audio472459_title;
    }

    @Override
    int[] trackArrays() {
        // Positional: files, titles, descriptions, then track types.
        return new int[] {R.array.audio472459_files, R.array.audio472459_titles, R.array.audio472459_descriptions,
                R.array.audio472459_track_types};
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
        // Order is title, artist, album, year, lyrics, file name; unfilled fields are null.
        return new String[] {trackTitle, trackArtist, trackAlbum, trackYear, trackLyrics, trackFileName};
    }

    void handleDownloadResult(AudioItem item, DownloadResult result) {
        // Carries whatever downloadMessage holds, possibly null.
        recordDownload(item, result, downloadMessage);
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
     * Binds one AudioItem to a download so the result updates that item's track.
     */
    static final class AudioDownloadListener implements Downloader.ResultListener {
        final Audio472459 audio;
        final AudioItem item;

        AudioDownloadListener(Audio472459 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResult(DownloadResult result) {
            this.audio.handleDownloadResult(this.item, result);
        }

        @Override
        public final void onMessage(String message, int code) {
            // Only messages with code NOT_STARTED or FAILED are kept. All other codes are ignored.
            if ((code == Downloader.NOT_STARTED) || (code == Downloader.FAILED)) {
                // A null message is stored unchanged.
                this.audio.downloadMessage = message;
            }
        }
    }

    static final class AudioTrackInfoCallback implements TrackInfoCallback {
        final Audio472459 audio;
        final AudioItem item;

        AudioTrackInfoCallback(Audio472459 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.audio.removeDialog(3);
            // The request is finished before any field is written, whichever branch follows.
            this.audio.onTrackInfoRequestDone();
            this.audio.trackTitle = this.item.title;
            if (trackInfo != null) {
                this.audio.trackArtist = trackInfo.artist;
                this.audio.trackAlbum = trackInfo.album;
                // Year comes from the lookup. For example, a null trackInfo leaves artist, album,
                // year and lyrics as empty strings, with title and file name from the item.
                this.audio.trackYear = trackInfo.year;
            } else {
                this.audio.trackArtist = "";
                this.audio.trackAlbum = "";
                this.audio.trackYear = "";
            }
            this.audio.trackLyrics = "";
            // This screen shows the item's file name in the last slot rather than its description.
            this.audio.trackFileName = this.item.fileName;
            this.audio.updateTrackInfoViews();
            this.audio.trackInfoShown = true;
            this.audio.resetTrackInfoDialog();
            // Dialog 2 is shown only after all six fields and the flag are set.
            this.audio.showDialog(2);
        }
    }

    static final class AudioTrackInfoFallback implements Runnable {
        final Audio472459 audio;
        final AudioItem item;

        AudioTrackInfoFallback(Audio472459 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(3);
            this.audio.onTrackInfoRequestDone();
            // The fallback resets the dialog before writing the fields, while the callback resets
            // it after updating the views.
            this.audio.resetTrackInfoDialog();
            this.audio.trackTitle = this.item.title;
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
            this.audio.trackLyrics = "";
            this.audio.trackFileName = this.item.fileName;
            this.audio.updateTrackInfoViews();
            this.audio.trackInfoShown = true;
            this.audio.showDialog(2);
        }
    }

    static final class AudioTrackInfoError implements Runnable {
        final Audio472459 audio;

        AudioTrackInfoError(Audio472459 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // No onTrackInfoRequestDone call here, and the track fields are left as they were.
            this.audio.removeDialog(3);
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
