package com.lanviro.britneyspearsbestmusicoffline;

/**
 * Path taken when no track info is available. It runs the same steps as the callback, but only
 * title and description are filled.
 */
final class Audio472452$18
	implements Runnable
{

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.onTrackInfoRequestDone();
		outer.resetTrackInfoDialog();
		outer.mTitle = item.title;
		outer.mArtist = "";
		outer.mAlbum = "";
		outer.mYear = "";
		outer.mGenre = "";
		outer.mDescription = item.description;
		outer.updateTrackInfoViews();
		outer.mTrackInfoReady = true;
		outer.showDialog(2);
	}

	Audio472452$18(final Audio472452 outer, final AudioItem item)
	{
		super();
		this.outer = outer;
		this.item = item;
	}

	private final Audio472452 outer;
	final AudioItem item;
}
