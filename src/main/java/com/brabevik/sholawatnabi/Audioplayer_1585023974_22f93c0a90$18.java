package com.brabevik.sholawatnabi;

final class Audioplayer_1585023974_22f93c0a90$18 implements Runnable {
	final Audioplayer_1585023974_22f93c0a90 outer;
	final AudioItem item;

	Audioplayer_1585023974_22f93c0a90$18(Audioplayer_1585023974_22f93c0a90 outer, AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Unlike the lookup callback, this calls access$5500 before setting trackInfoLoaded.
		Audioplayer_1585023974_22f93c0a90.access$5300(outer);
		Audioplayer_1585023974_22f93c0a90.access$5500(outer);
		outer.trackTitle = item.title;
		// The artist, album and year are always cleared here, with no lookup.
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackComment = "";
		outer.trackDescription = item.description;
		Audioplayer_1585023974_22f93c0a90.access$5100(outer);
		outer.trackInfoLoaded = true;
		outer.showDialog(2);
	}
}
