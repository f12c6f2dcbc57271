package com.lanviro.britneyspearsbestmusicoffline;

final class Audio472459$18 implements Runnable
{
  final Audio472459 audio;
  final AudioItem item;
  
  Audio472459$18(Audio472459 audio, AudioItem localAudioItem)
  {
    this.audio = audio;
    this.item = localAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.updateStatusBar();
    this.audio.updateTrackLyrics();
    this.audio.trackTitle = this.item.title;
    this.audio.trackArtist = "";
    this.audio.trackAlbum = "";
    this.audio.trackYear = "";
    this.audio.trackLyrics = "";
    this.audio.trackFileName = this.item.fileName;
    this.audio.updateDetailsView();
    this.audio.trackInfoShown = true;
    this.audio.showDialog(2);
  }
}
