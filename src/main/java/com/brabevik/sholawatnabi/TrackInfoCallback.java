/*
 * Single-method callback that TrackInfo.load invokes through the caller's Handler once the tags
 * have been read.
 */
package com.brabevik.sholawatnabi;

/**
 * Receives, on the main thread, the tags read from a track's file.
 */
interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo info);
}
