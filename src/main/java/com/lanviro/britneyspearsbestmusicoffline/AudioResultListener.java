package com.lanviro.britneyspearsbestmusicoffline;

final class AudioResultListener implements Downloader.DownloadResultListener {
    final Audio472461 audio;
    final AudioItem item;

    AudioResultListener(Audio472461 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onFileResult(String fileName, int result) {
        // Only results -3 and -1 record the file name; every other code leaves downloadedFileName
        // unchanged.
        switch (result) {
            case -3:
            case -1:
                // Remember where the file is
                this.audio.downloadedFileName = fileName;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onDownloadResult(DownloadResult result) {
        // The item this listener was built with goes along with the result.
        Audio472461.access$3300(audio, item, result);
    }
}
