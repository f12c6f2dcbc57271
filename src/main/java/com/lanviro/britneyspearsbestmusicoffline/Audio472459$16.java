package com.lanviro.britneyspearsbestmusicoffline;

/**
 * Binds one AudioItem to a download so the result updates that item's track.
 */
final class Audio472459$16 implements Downloader.ResultListener
{
  final Audio472459 audio;
  final AudioItem item;
  
  Audio472459$16(Audio472459 audio, AudioItem localAudioItem)
  {
    this.audio = audio;
    this.item = localAudioItem;
  }
  
  @Override
  public final void onResult(DownloadResult paramDownloadResult)
  {
    this.audio.updatePlaylistTrackFile(this.item, paramDownloadResult);
  }
  
  @Override
  public final void onMessage(String paramString, int paramInt)
  {
    // Only messages with code -3 or -1 are kept. All other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.audio.downloadMessage = paramString;
    }
  }
}
