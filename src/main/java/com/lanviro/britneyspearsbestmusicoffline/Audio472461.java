/*
 * Connects one playlist screen to Audio472461_PlaylistManager. Its hooks forward to that manager's
 * static methods, including getLoadedPlaylist and setLoadedPlaylist for the current playlist, or
 * return this screen's resources. A track info request is handed three handler objects; the
 * callback shown here fills the info fields and shows dialog 2. Download results go through
 * handleDownloadResult to recordDownload together with downloadMessage.
 */
package com.lanviro.britneyspearsbestmusicoffline;

import android.content.Intent;

/**
 * The screen of the playlist "Duets", kept by Audio472461_PlaylistManager.
 */
public class Audio472461 extends AudioScreen {
    /**
     * Passed to recordDownload with every download result.
     */
    String downloadMessage;
    String infoTitle;
    /**
     * Filled by the callback from the lookup's artist, album and year, in that order.
     */
    String infoPrimaryText;
    String infoSecondaryText;
    String infoDetailText;
    String infoExtraText;
    String infoDescription;
    /**
     * Set true by the callback just before the dialog is reset and shown.
     */
    boolean infoDialogRequested;

    @Override
    String actionPrefix() {
        return Audio472461_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> playlistService() {
        return Audio472461_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472461_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getServicePlaylist() {
        return Audio472461_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setServicePlaylist(Playlist playlist) {
        Audio472461_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    boolean isServiceLoadingOrExpanding() {
        return Audio472461_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    int titleRes() {
        return R.string.audio472461_title;
    }

    @Override
    int[] trackArrays() {
        // Positional: files, titles, descriptions, then track types.
        return new int[] {R.array.audio472461_files, R.array.audio472461_titles, R.array.audio472461_descriptions,
                R.array.audio472461_track_types};
    }

    @Override
    void requestTrackInfo(AudioItem item) {
        startTrackInfoRequest(item, new AudioTrackInfoCallback(this, item), new AudioTrackInfoRunnable(this, item),
                new AudioTrackInfoErrorRunnable(this));
    }

    @Override
    Downloader.ResultListener downloadListener(AudioItem item) {
        return new AudioResultListener(this, item);
    }

    @Override
    String[] trackInfoTexts() {
        // Order is title, artist, album, year, extra text, description; unfilled fields are null.
        return new String[] {infoTitle, infoPrimaryText, infoSecondaryText, infoDetailText, infoExtraText, infoDescription};
    }

    void handleDownloadResult(AudioItem item, DownloadResult result) {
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
     * Fills dialog 2 from a track's tags for this screen.
     */
    static final class AudioTrackInfoCallback implements TrackInfoCallback {

        final Audio472461 audio;
        final AudioItem item;

        AudioTrackInfoCallback(Audio472461 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Dialog 3 is removed before dialog 2 is shown below.
            this.audio.removeDialog(3);
            // The request is finished before any field is written, on both branches.
            this.audio.onTrackInfoRequestDone();
            // For example, a null info yields the item's title, three empty strings, an empty
            // extra text, and the item's description.
            this.audio.infoTitle = this.item.title;
            // A null info blanks the three texts so nothing from an earlier track stays.
            if (info != null) {
                this.audio.infoPrimaryText = info.artist;
                this.audio.infoSecondaryText = info.album;
                this.audio.infoDetailText = info.year;
            }
            else {
                this.audio.infoPrimaryText = "";
                this.audio.infoSecondaryText = "";
                this.audio.infoDetailText = "";
            }
            // Always cleared, whatever info holds.
            this.audio.infoExtraText = "";
            this.audio.infoDescription = this.item.description;
            this.audio.updateTrackInfoViews();
            this.audio.infoDialogRequested = true;
            this.audio.resetTrackInfoDialog();
            // Dialog 2 is shown last, after the fields, the views and the flag are set.
            this.audio.showDialog(2);
        }
    }
}
