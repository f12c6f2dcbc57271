package com.lanviro.britneyspearsbestmusicoffline;

import android.widget.Toast;

final class Audio472457$19 implements Runnable {
	final Audio472457 activity;

	Audio472457$19(final Audio472457 audio472457) {
		this.activity = audio472457;
	}

	@Override
	public final void run() {
        // Dialog 3 is dismissed so it does not stay up after the failure.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
