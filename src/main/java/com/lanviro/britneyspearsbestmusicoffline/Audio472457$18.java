package com.lanviro.britneyspearsbestmusicoffline;

final class Audio472457$18 implements Runnable {
	final Audio472457 activity;
	final AudioItem item;

	Audio472457$18(final Audio472457 audio472457,
			final AudioItem audioItem) {
		this.activity = audio472457;
		this.item = audioItem;
	}

	@Override
	public final void run() {
        // This fills the info fields from the item alone, with artist, album, genre and comment
        // empty, then shows dialog 2.
        activity.removeDialog(3);
        activity.onTrackInfoRequestDone();
        activity.resetTrackInfoDialog();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
