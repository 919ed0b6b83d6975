/*
 * Immutable result from TrackResolver: remote is true for http(s) URLs and false for an existing
 * local file path.
 */
package com.brabevik.sholawatnabi;

/**
 * Where a track's audio is: a file on this device, or a remote URL.
 */
final class ResolvedTrack {

    final String location;
    final boolean remote;

    ResolvedTrack(String location, boolean remote) {
        this.location = location;
        this.remote = remote;
    }
}
