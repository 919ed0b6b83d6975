/*
 * Gets the resolver's outcome for one tapped item. A success goes to
 * PlayerActivity.onTrackResolved. An error records only the failed identifier, so the progress
 * dialog stays until the time limit's toast replaces it.
 */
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
		// onTrackResolved chooses the fallback for a remote track and the info lookup for any
		// other track.
		outer.onTrackResolved(item, resolved);
	}

	@Override
	public final void onResolveError(String identifier, int errorCode) {
		// Only these two codes record the failed identifier. Any other code is dropped.
		if (errorCode == TrackResolver.ERROR_UNSUPPORTED
				|| errorCode == TrackResolver.ERROR_NOT_FOUND) {
			outer.failedTrackId = identifier;
		}
	}
}
