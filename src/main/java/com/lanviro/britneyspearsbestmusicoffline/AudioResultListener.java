package com.lanviro.britneyspearsbestmusicoffline;

final class AudioResultListener implements Downloader.ResultListener {
    final Audio472461 audio;
    final AudioItem item;

    AudioResultListener(Audio472461 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMessage(String fileName, int result) {
        // Only results -3 and -1 record the message in downloadedFileName; every other code leaves
        // it unchanged.
        switch (result) {
            case -3:
            case -1:
                this.audio.downloadedFileName = fileName;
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
