package com.lanviro.britneyspearsbestmusicoffline;

final class Audio472457$16 implements Downloader.ResultListener {
    final Audio472457 activity;
    final AudioItem item;

    Audio472457$16(final Audio472457 audio472457,
			final AudioItem audioItem) {
		this.activity = audio472457;
		this.item = audioItem;
	}

	@Override
	public final void onResult(DownloadResult result) {
        activity.handleDownloadResult(item, result);
    }

    @Override
	public final void onMessage(String message, int errorType) {
		// Only error types -3 and -1 keep their message. All other error types are ignored.
		switch (errorType) {
			case -3 :
			case -1 :
				activity.lastMessage = message;
				break;
		}
    }
}
