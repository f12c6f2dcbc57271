package com.lanviro.britneyspearsbestmusicoffline;

final class AudioResultListener implements Downloader.ResultListener {
    final Audio472461 audio;
    final AudioItem item;

    AudioResultListener(Audio472461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMessage(String message, int code) {
        // Only codes NOT_STARTED and FAILED record the message in downloadMessage; every other code
        // leaves it unchanged.
        switch (code) {
            case Downloader.NOT_STARTED:
            case Downloader.FAILED:
                this.audio.downloadMessage = message;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onResult(DownloadResult result) {
        // The item this listener was built with goes along with the result.
        audio.handleDownloadResult(item, result);
    }
}
