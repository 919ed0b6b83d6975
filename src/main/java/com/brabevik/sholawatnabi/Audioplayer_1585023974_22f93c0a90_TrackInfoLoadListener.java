/*
 * Receives the lookup result for a local track. It closes the progress dialog, cancels the pending
 * time limit and fills the track fields, then rebuilds and shows dialog 2.
 */
package com.brabevik.sholawatnabi;

final class Audioplayer_1585023974_22f93c0a90_TrackInfoLoadListener implements TrackInfoCallback {
	final Audioplayer_1585023974_22f93c0a90 outer;
	final AudioItem item;

	Audioplayer_1585023974_22f93c0a90_TrackInfoLoadListener(Audioplayer_1585023974_22f93c0a90 outer, AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		// Closes the progress dialog before the result is shown.
		outer.removeDialog(3);
		// Cancels the pending time limit, so the failure toast does not follow a successful
		// result.
		outer.finishTrackInfoFetch();
		// The title and description always come from the item. Artist, album and year come from
		// the lookup when present.
		outer.trackTitle = item.title;
		if (info != null) {
			outer.trackArtist = info.artist;
			outer.trackAlbum = info.album;
			outer.trackYear = info.year;
		} else {
			// Cleared so values from a previous track are not shown.
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		// The comment line is always empty for this screen.
		outer.trackComment = "";
		outer.trackDescription = item.description;
		// Rebuilds trackInfoText from the fields just set.
		outer.applyTrackInfo();
		// Set before prepareTrackInfoDialog runs and before dialog 2 is shown.
		outer.trackInfoLoaded = true;
		// Removes the old dialog 2, so that showDialog(2) creates it with the new trackInfoText.
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
