/*
 * Closes dialog 3 on the given Audio472461 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.lanviro.britneyspearsbestmusicoffline;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable {
    final Audio472461 audio;

    AudioTrackInfoErrorRunnable(Audio472461 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
