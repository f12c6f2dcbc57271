package com.lanviro.britneyspearsbestmusicoffline;

final class Audio472457$17 implements TrackInfoCallback {
    final Audio472457 activity;
    final AudioItem item;

    Audio472457$17(final Audio472457 audio472457,
			final AudioItem audioItem) {
		this.activity = audio472457;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and
        // genre, while title and description always come from the item.
        activity.removeDialog(3);
        activity.onTrackInfoRequestDone();
        activity.infoTitle = item.title;
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.updateTrackInfoViews();
        // This is set before dialog 2 appears.
        activity.trackInfoReady = true;
        activity.resetTrackInfoDialog();
        activity.showDialog(2);
    }
}
