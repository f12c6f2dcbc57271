package com.lanviro.britneyspearsbestmusicoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a long toast (duration 1).
 */
final class Audio471013$19
	implements Runnable
{

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	Audio471013$19(final Audio471013 outer)
	{
		super();
		this.outer = outer;
	}

	private final Audio471013 outer;
}
