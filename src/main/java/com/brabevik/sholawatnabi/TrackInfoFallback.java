/*
 * Runnable that shows dialog 2 with basic track details when full track info is unavailable. It
 * takes the title and location from the item and sets artist, album, genre and comment to empty
 * strings.
 */
package com.brabevik.sholawatnabi;

final class TrackInfoFallback implements Runnable {

    final Audioplayer_1584939784_c67edc0f28 owner;
    final AudioItem item;

    TrackInfoFallback(
            Audioplayer_1584939784_c67edc0f28 owner,
            AudioItem item
    ) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the fetch is marked finished before the details are filled in.
        owner.removeDialog(3);
        owner.finishTrackInfoFetch();
        owner.prepareTrackInfoDialog();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackLocation = item.location;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
