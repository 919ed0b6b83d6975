/*
 * Posted through the handler for a remote track. It fills dialog 2 from the item alone and shows
 * it without reading the track's file.
 */
package com.brabevik.sholawatnabi;

final class Audioplayer_1585023974_22f93c0a90_TrackInfoFallback implements Runnable {
	final Audioplayer_1585023974_22f93c0a90 outer;
	final AudioItem item;

	Audioplayer_1585023974_22f93c0a90_TrackInfoFallback(Audioplayer_1585023974_22f93c0a90 outer, AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Closes the progress dialog opened by the tap.
		outer.removeDialog(3);
		// Unlike the lookup callback, this calls prepareTrackInfoDialog before setting trackInfoLoaded.
		outer.finishTrackInfoFetch();
		// Dialog 2 is dropped before its text is rebuilt. Because onCreateDialog reads
		// trackInfoText only when it builds the dialog, the showDialog(2) below still gets the new
		// text.
		outer.prepareTrackInfoDialog();
		outer.trackTitle = item.title;
		// The artist, album and year are always cleared here, with no lookup.
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackComment = "";
		outer.trackDescription = item.description;
		// Must run after all six fields are set, since it reads them into trackInfoText.
		outer.applyTrackInfo();
		outer.trackInfoLoaded = true;
		// Builds dialog 2 anew from trackInfoText, because prepareTrackInfoDialog removed the old
		// one.
		outer.showDialog(2);
	}
}
