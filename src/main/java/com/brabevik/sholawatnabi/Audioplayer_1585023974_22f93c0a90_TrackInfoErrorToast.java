/*
 * Posted by PlayerActivity when a track is tapped. It runs only if no lookup or fallback removed
 * it within the time limit, and then replaces the progress dialog with a failure toast.
 */
package com.brabevik.sholawatnabi;

import android.widget.Toast;

final class Audioplayer_1585023974_22f93c0a90_TrackInfoErrorToast implements Runnable {
	final Audioplayer_1585023974_22f93c0a90 outer;

	Audioplayer_1585023974_22f93c0a90_TrackInfoErrorToast(Audioplayer_1585023974_22f93c0a90 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public final void run() {
		// The track fields are left unchanged. Only dialog 3 is removed and a message is shown.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
