/*
 * Handles the reply to a track-info request for one item. It dismisses dialog 3 and tells the
 * activity the request is done. It then fills the artist, album and genre from the reply, or
 * blanks them when the reply is null, and always blanks the comment. It refreshes the views, marks
 * the info as loaded, resets the dialog and shows dialog 2.
 */
package com.lanviro.britneyspearsbestmusicoffline;

/**
 * Callback for track info request response.
 */
final class AudioTrackInfoCallback implements TrackInfoCallback {

    /**
     * The containing activity.
     */
    final Audio472455 outer;

    /**
     * The item that was queried for info.
     */
    final AudioItem item;

    AudioTrackInfoCallback(final Audio472455 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.onTrackInfoRequestDone();
        outer.itemTitle = item.title;
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.itemUrl = item.url;
        outer.updateTrackInfoViews();
        // Set after the views are updated and before the dialog is reset and shown.
        outer.infoLoaded = true;
        outer.resetTrackInfoDialog();
        outer.showDialog(2);
    }
}
