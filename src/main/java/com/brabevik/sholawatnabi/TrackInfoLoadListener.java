/*
 * Callback for a track info request that fills the owner's track fields and shows dialog 2. It
 * first removes dialog 3 and marks the fetch finished.
 */
package com.brabevik.sholawatnabi;

final class TrackInfoLoadListener implements TrackInfoCallback {

    final Audioplayer_1584939784_c67edc0f28 owner;
    final AudioItem item;

    TrackInfoLoadListener(
            Audioplayer_1584939784_c67edc0f28 owner,
            AudioItem item
    ) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        owner.removeDialog(3);
        owner.finishTrackInfoFetch();
        owner.trackTitle = item.title; // Get title from item, not info
        // A null info is allowed: it gives empty artist, album and genre, and the dialog still
        // opens with the title and location.
        if (info != null) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackGenre = info.genre;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";

        }
        // The comment is set empty whichever branch ran, because TrackInfo is not read for it.
        owner.trackComment = "";
        owner.trackLocation = item.location;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
