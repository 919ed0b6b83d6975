/*
 * Copies one track's title, location and description from a playlist's parallel arrays, all at the
 * same index.
 */
package com.brabevik.sholawatnabi;

/**
 * One track of a playlist, as a player screen shows it.
 */
final class AudioItem {

    final String title;
    final String location;
    final String description;

    /**
     * The track index must be valid in all three arrays, or the array access throws.
     */
    AudioItem(Playlist playlist, int track) {
        this.title = playlist.titles[track];
        this.location = playlist.files[track];
        this.description = playlist.descriptions[track];
    }
}
