package com.brabevik.sholawatnabi;

final class Audioplayer_1585023974_22f93c0a90_TrackResolveListener implements
		TrackResolver.ResolveListener {
	final Audioplayer_1585023974_22f93c0a90 outer;
	final AudioItem item;

	Audioplayer_1585023974_22f93c0a90_TrackResolveListener(Audioplayer_1585023974_22f93c0a90 outer, AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResolved(ResolvedTrack resolved) {
		outer.onTrackResolved(item, resolved);
	}

	@Override
	public final void onResolveError(String error, int errcode) {
		// Only codes -3 and -1 record the message on the outer object. Any other code is dropped.
		if (errcode == -3
				|| errcode == -1) {
			outer.resolveErrorMessage = error;
		}
	}
}
