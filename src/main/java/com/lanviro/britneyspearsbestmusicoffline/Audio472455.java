/*
 * Ties a playlist screen to Audio472455_PlaylistManager. Each AudioScreen hook either forwards to
 * a static method of that manager, passing this activity where a context is needed, or returns
 * this screen's title and array resources. The string fields hold the texts that trackInfoTexts
 * returns and the message that handleDownloadResult passes to recordDownload.
 */
package com.lanviro.britneyspearsbestmusicoffline;

import android.content.Intent;

/**
 * The screen of the playlist "Ballads", kept by Audio472455_PlaylistManager.
 */
public class Audio472455 extends AudioScreen {
    /**
     * Handed unchanged to recordDownload with every download result; it stays null until something
     * assigns it.
     */
    String errorText;
    String itemTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String itemUrl;
    boolean infoLoaded;

    @Override
    String actionPrefix() {
        return Audio472455_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> playlistService() {
        return Audio472455_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472455_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getServicePlaylist() {
        return Audio472455_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setServicePlaylist(Playlist playlist) {
        Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isServiceLoadingOrExpanding() {
        return Audio472455_PlaylistManager.isLoading(this);
    }

    @Override
    int titleRes() {
        return R.string.audio472455_title;
    }

    @Override
    int[] trackArrays() {
        // Positional: files, titles, descriptions, then track types.
        return new int[] {R.array.audio472455_files, R.array.audio472455_titles, R.array.audio472455_descriptions,
                R.array.audio472455_track_types};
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
        // Order is title, artist, album, genre, comment, then URL. Unassigned fields come back as
        // null.
        return new String[] {itemTitle, infoArtist, infoAlbum, infoGenre, infoComment, itemUrl};
    }

    void handleDownloadResult(AudioItem item, DownloadResult result) {
        // The same errorText goes out with each result until it is reassigned.
        recordDownload(item, result, errorText);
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
}
