package com.lanviro.britneyspearsbestmusicoffline;

import android.content.Intent;

/**
 * The screen of the playlist "Remixes", kept by Audio472459_PlaylistManager.
 */
public class Audio472459 extends AudioScreen {
    String downloadMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackLyrics;
    String trackFileName;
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
        return new int[] {R.array.audio472459_files, R.array.audio472459_titles, R.array.audio472459_descriptions,
                R.array.audio472459_track_types};
    }

    @Override
    void requestTrackInfo(AudioItem item) {
        startTrackInfoRequest(item, new Audio472459$17(this, item), new Audio472459$18(this, item),
                new Audio472459$19(this));
    }

    @Override
    Downloader.ResultListener downloadListener(AudioItem item) {
        return new Audio472459$16(this, item);
    }

    @Override
    String[] trackInfoTexts() {
        return new String[] {trackTitle, trackArtist, trackAlbum, trackYear, trackLyrics, trackFileName};
    }

    void updatePlaylistTrackFile(AudioItem item, DownloadResult result) {
        recordDownload(item, result, downloadMessage);
    }

    void updateStatusBar() {
        finishTrackInfoRequest();
    }

    void updateDetailsView() {
        fillTrackInfoDialog();
    }

    void updateTrackLyrics() {
        dropTrackInfoDialog();
    }
}
