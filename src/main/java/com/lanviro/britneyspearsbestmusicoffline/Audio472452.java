package com.lanviro.britneyspearsbestmusicoffline;

import android.content.Intent;

/**
 * The screen of the playlist "Dance Hits", kept by Audio472452_PlaylistManager.
 */
public class Audio472452 extends AudioScreen {
    String mFailedDownloadData;
    String mTitle;
    String mArtist;
    String mAlbum;
    String mYear;
    String mGenre;
    String mDescription;
    boolean mTrackInfoReady;

    @Override
    String actionPrefix() {
        return Audio472452_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> playlistService() {
        return Audio472452_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472452_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getServicePlaylist() {
        return Audio472452_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setServicePlaylist(Playlist playlist) {
        Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isServiceLoadingOrExpanding() {
        return Audio472452_PlaylistManager.isLoading(this);
    }

    @Override
    int titleRes() {
        return R.string.audio472452_title;
    }

    @Override
    int[] trackArrays() {
        return new int[] {R.array.audio472452_files, R.array.audio472452_titles, R.array.audio472452_descriptions,
                R.array.audio472452_track_types};
    }

    @Override
    void requestTrackInfo(AudioItem item) {
        startTrackInfoRequest(item, new Audio472452$17(this, item), new Audio472452$18(this, item),
                new Audio472452$19(this));
    }

    @Override
    Downloader.ResultListener downloadListener(AudioItem item) {
        return new Audio472452$16(this, item);
    }

    @Override
    String[] trackInfoTexts() {
        return new String[] {mTitle, mArtist, mAlbum, mYear, mGenre, mDescription};
    }

    void handleDownloadResult(AudioItem item, DownloadResult result) {
        recordDownload(item, result, mFailedDownloadData);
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
