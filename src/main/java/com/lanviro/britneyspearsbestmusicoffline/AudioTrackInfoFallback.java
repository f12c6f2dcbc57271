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

    AudioTrackInfoFallback(final Audio472455 _outer, final AudioItem _item) {
        outer = _outer;
        item = _item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetInfoDialog();
        outer.loadInfo();
        outer.itemTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.itemUrl = item.url;        
        outer.updateInfoDialog();
        outer.infoLoaded = true;
        outer.showDialog(2);
    }
}
