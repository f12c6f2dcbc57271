package com.lanviro.britneyspearsbestmusicoffline;

import android.content.Intent;

/**
 * The screen of the playlist "Greatest Hits", kept by Audio471013_PlaylistManager.
 */
public class Audio471013 extends AudioScreen {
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
        return new int[] {R.array.audio471013_files, R.array.audio471013_titles, R.array.audio471013_descriptions,
                R.array.audio471013_track_types};
    }

    @Override
    void requestTrackInfo(AudioItem item) {
        startTrackInfoRequest(item, new Audio471013$17(this, item), new Audio471013$18(this, item),
                new Audio471013$19(this));
    }

    @Override
    Downloader.ResultListener downloadListener(AudioItem item) {
        return new Audio471013$16(this, item);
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
