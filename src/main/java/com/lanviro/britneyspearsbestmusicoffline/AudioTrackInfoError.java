/*
 * Dismisses dialog 3 on the activity and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.lanviro.britneyspearsbestmusicoffline;

import android.widget.Toast;

/**
 * Runnable to display track info error.
 */
final class AudioTrackInfoError implements Runnable {

    /**
     * The containing activity.
     */
    final Audio472455 outer;

    AudioTrackInfoError(final Audio472455 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
