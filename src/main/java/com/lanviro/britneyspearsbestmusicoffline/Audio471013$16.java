package com.lanviro.britneyspearsbestmusicoffline;

/**
 * Passes download results to the activity. Only errors -3 and -1 keep the callback data; all other
 * codes are ignored.
 */
final class Audio471013$16 implements Downloader.ResultListener
{

	@Override
	public final void onResult(final DownloadResult downloadResult)
	{
		outer.handleDownloadResult(item, downloadResult);
	}

	@Override
	public final void onMessage(final String callbackData, final int errorCode)
	{
		switch (errorCode)
		{
		case -3:
		case -1:
			outer.mFailedDownloadData = callbackData;
			return;
		}
	}

	Audio471013$16(final Audio471013 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	private final Audio471013 outer;
	final AudioItem item;
}
