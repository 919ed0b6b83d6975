/*
 * Reads artist, album, genre and year tags from an audio file with MediaMetadataRetriever on a new
 * thread, then delivers a TrackInfo to a TrackInfoCallback by posting through a Handler. load
 * returns at once, and the callback later runs on the handler's thread. describe turns label and
 * value pairs into display text.
 */
package com.brabevik.sholawatnabi;

import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Handler;

import java.io.IOException;

/**
 * The tags of a track's file; a tag the file lacks is null.
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String genre;
    final String year;

    /**
     * Must be called after setDataSource and before release, while the retriever still has the
     * file open.
     */
    private TrackInfo(MediaMetadataRetriever retriever) {
        this.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        this.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        this.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        this.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    /**
     * Reads the tags of the file at path on a worker thread and hands them to the callback
     * through handler. A file that can't be read gives no callback at all.
     */
    static void load(final String path, final Handler handler, final TrackInfoCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A fresh retriever is made for each call and released in finally, even when
                // setDataSource throws.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    // An unreadable path throws a RuntimeException here, which the catch prints.
                    // No callback is posted in that case.
                    retriever.setDataSource(path);
                    final TrackInfo info = new TrackInfo(retriever);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTrackInfoLoaded(info);
                        }
                    });
                } catch (RuntimeException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        retriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, "TrackInfo").start();
    }

    /**
     * One "label: value" line for each value that is set.
     */
    static String describe(Resources resources, int[] labels, String... values) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < labels.length; i++) {
            // labels and values are paired by index, and values must be at least as long as
            // labels. For example, labels for artist and year with values "X" and null give just
            // one line, "Artist: X". The trim drops the final newline, and the result is an empty
            // string when no value is set.
            if (values[i] != null && values[i].length() > 0) {
                text.append(resources.getString(labels[i])).append(": ").append(values[i]).append('\n');
            }
        }
        return text.toString().trim();
    }
}
