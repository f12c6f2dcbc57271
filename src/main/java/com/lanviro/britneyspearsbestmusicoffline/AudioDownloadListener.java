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

    AudioDownloadListener(final Audio472455 _outer, final AudioItem _item) {
        outer = _outer;
        item = _item;
    }

    /**
     * Results are forwarded together with the item this listener was created for.
     */
    @Override
    public final void onResult(final DownloadResult dr) {
        outer.handleDownloadResult(item, dr);
    }

    @Override
    public final void onMessage(final String _errorMessage, final int _code) {
        // only codes -3 and -1 keep the message
        if (_code != -3 && _code != -1) {
            return;
        }
        // Overwrites any earlier message. Nothing here clears it, so it holds the last message
        // with an accepted code.
        outer.errorText = _errorMessage;
    }
}
