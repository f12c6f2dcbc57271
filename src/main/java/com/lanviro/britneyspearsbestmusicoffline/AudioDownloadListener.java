package com.lanviro.britneyspearsbestmusicoffline;

/**
 * Listener for download results and messages.
 */
final class AudioDownloadListener implements Downloader.ResultListener {

    /**
     * The containing activity.
     */
    final Audio472455 outer;

    /**
     * The item that this download relates to.
     */
    final AudioItem item;

    AudioDownloadListener(final Audio472455 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Results are forwarded together with the item this listener was created for.
     */
    @Override
    public final void onResult(final DownloadResult dr) {
        outer.handleDownloadResult(item, dr);
    }

    @Override
    public final void onMessage(final String errorMessage, final int code) {
        // only codes NOT_STARTED and FAILED keep the message
        if (code != Downloader.NOT_STARTED && code != Downloader.FAILED) {
            return;
        }
        // Overwrites any earlier message. Nothing here clears it, so it holds the last message
        // with an accepted code.
        outer.errorText = errorMessage;
    }
}
