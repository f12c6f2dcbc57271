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

    AudioTrackInfoCallback(final Audio472455 _outer, final AudioItem _item) {
        outer = _outer;
        item = _item;
    }

    /**
     * A null track info still opens the dialog, with artist, album and genre blank. The comment is
     * always blank, and the title and URL come from the item.
     */
    @Override
    public final void onTrackInfo(final TrackInfo _trackInfo) {
        outer.removeDialog(3);
        outer.resetInfoDialog();
        outer.itemTitle = item.title;
        if (_trackInfo != null) {
            outer.infoArtist = _trackInfo.artist;
            outer.infoAlbum = _trackInfo.album;
            outer.infoGenre = _trackInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        } 
        outer.infoComment = "";
        outer.itemUrl = item.url;       
        outer.updateInfoDialog();
        outer.infoLoaded = true;
        // Called after the fields are filled, whereas the fallback calls it before filling them.
        outer.loadInfo();
        outer.showDialog(2);
    }
}
