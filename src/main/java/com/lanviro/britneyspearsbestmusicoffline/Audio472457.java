package com.lanviro.britneyspearsbestmusicoffline;

import android.content.Intent;

/**
 * The screen of the playlist "Live Songs", kept by Audio472457_PlaylistManager.
 */
public class Audio472457 extends AudioScreen {
    String lastMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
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
        return Audio472457_PlaylistManager.isLoading(this);
    }

    @Override
    int titleRes() {
        return R.string.audio472457_title;
    }

    @Override
    int[] trackArrays() {
        return new int[] {R.array.audio472457_files, R.array.audio472457_titles, R.array.audio472457_descriptions,
                R.array.audio472457_track_types};
    }

    @Override
    void requestTrackInfo(AudioItem item) {
        startTrackInfoRequest(item, new Audio472457$17(this, item), new Audio472457$18(this, item),
                new Audio472457$19(this));
    }

    @Override
    Downloader.ResultListener downloadListener(AudioItem item) {
        return new Audio472457$16(this, item);
    }

    @Override
    String[] trackInfoTexts() {
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription};
    }

    void handleDownloadResult(AudioItem item, DownloadResult result) {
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
}
