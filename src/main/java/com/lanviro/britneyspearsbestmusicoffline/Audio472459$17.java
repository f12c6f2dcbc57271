package com.lanviro.britneyspearsbestmusicoffline;

final class Audio472459$17 implements TrackInfoCallback
{
  final Audio472459 audio;
  final AudioItem item;
  
  Audio472459$17(Audio472459 audio, AudioItem localAudioItem)
  {
    this.audio = audio;
    this.item = localAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.updateStatusBar();
    this.audio.trackTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.audio.trackArtist = paramTrackInfo.artist;
      this.audio.trackAlbum = paramTrackInfo.album;
      this.audio.trackYear = paramTrackInfo.year;
    }
    else
    {
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackYear = "";
    }
    this.audio.trackLyrics = "";
    this.audio.trackFileName = this.item.fileName;
    this.audio.updateDetailsView();
    this.audio.trackInfoShown = true;
    this.audio.updateTrackLyrics();
    this.audio.showDialog(2);
  }
}
