package com.lanviro.britneyspearsbestmusicoffline;

import android.widget.Toast;

final class Audio472459$19 implements Runnable
{
  final Audio472459 audio;

  Audio472459$19(Audio472459 paramAudio)
  {
    this.audio = paramAudio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
