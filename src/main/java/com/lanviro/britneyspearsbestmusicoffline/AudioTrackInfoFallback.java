/*
 * Shows the track-info dialog for an item when no details were fetched. It dismisses dialog 3 and
 * marks the request done. It then resets the dialog before filling it, unlike the callback, takes
 * the title and URL from the item, blanks artist, album, genre and comment, and shows dialog 2.
 */
package com.lanviro.britneyspearsbestmusicoffline;

/**
 * Fallback to display track info.
 */
final class AudioTrackInfoFallback implements Runnable {

    /**
     * The containing activity.
     */
    final Audio472455 outer;

    /**
     * The item to display track info for.
     */
    final AudioItem item;

    AudioTrackInfoFallback(final Audio472455 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.onTrackInfoRequestDone();
        outer.resetTrackInfoDialog();
        outer.itemTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.itemUrl = item.url;
        outer.updateTrackInfoViews();
        outer.infoLoaded = true;
        outer.showDialog(2);
    }
}
