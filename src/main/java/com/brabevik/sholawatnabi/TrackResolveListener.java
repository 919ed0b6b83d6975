/*
 * Resolver callback tied to one AudioItem. On success it passes both the item and the resolved
 * track to the owner. On some errors it records the failed identifier on the owner.
 */
package com.brabevik.sholawatnabi;

final class TrackResolveListener implements TrackResolver.ResolveListener {

    final Audioplayer_1584939784_c67edc0f28 owner;
    final AudioItem item;

    TrackResolveListener(
            Audioplayer_1584939784_c67edc0f28 owner,
            AudioItem item
    ) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResolved(ResolvedTrack resolvedTrack) {
        owner.onTrackResolved(item, resolvedTrack);
    }

    @Override
    public final void onResolveError(String identifier, int errorCode) {
        // only these two error codes record the failed identifier
        if (errorCode == TrackResolver.ERROR_UNSUPPORTED
                || errorCode == TrackResolver.ERROR_NOT_FOUND) {
            // Other error codes leave failedTrackId unchanged.
            owner.failedTrackId = identifier;
        }
    }
}
