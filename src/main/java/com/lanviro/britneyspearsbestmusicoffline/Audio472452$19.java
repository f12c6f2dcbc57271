package com.lanviro.britneyspearsbestmusicoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a long toast (duration 1).
 */
final class Audio472452$19
	implements Runnable
{

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	Audio472452$19(final Audio472452 outer)
	{
		super();
		this.outer = outer;
	}

	private final Audio472452 outer;
}
