package com.lanviro.britneyspearsbestmusicoffline;

/**
 * Fills the track info from the lookup. A null result blanks artist, album and year. Genre is
 * always blank.
 */
final class Audio472452$17 implements TrackInfoCallback
{

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.onTrackInfoRequestDone();
		outer.mTitle = item.title;
		if (trackInfo != null)
		{
			outer.mArtist = trackInfo.artist;
			outer.mAlbum = trackInfo.album;
			outer.mYear = trackInfo.year;
		}
		else
		{
			outer.mArtist = "";
			outer.mAlbum = "";
			outer.mYear = "";
		}
		outer.mGenre = "";
		outer.mDescription = item.description;
		outer.updateTrackInfoViews();
		// The ready flag is set only after the views are updated, and before dialog 2 is shown.
		outer.mTrackInfoReady = true;
		outer.resetTrackInfoDialog();
		outer.showDialog(2);
	}

	Audio472452$17(final Audio472452 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	private final Audio472452 outer;
	final AudioItem item;
}
