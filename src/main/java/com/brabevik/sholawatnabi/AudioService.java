/*
 * Keeps a single static playlist that both notifications overwrite, so the last loaded or expanded
 * playlist wins.
 */
package com.brabevik.sholawatnabi;

/**
 * The playback side as far as the playlist managers reach it: it is told of each playlist that is
 * loaded or expanded and keeps the last one. Playback itself is not part of this code.
 */
final class AudioService {

    /**
     * Volatile, so a playlist set on one thread is seen by reads on another.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
