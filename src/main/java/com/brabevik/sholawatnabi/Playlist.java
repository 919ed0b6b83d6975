/*
 * Holds a playlist's own fields and four parallel per-track arrays, where index i in files,
 * titles, descriptions and trackTypes describes the same track. PlaylistLoader moves a whole
 * Playlist to and from a JSON file in app-private storage. PlaylistExpander gathers tracks through
 * repeated addTracks calls and turns them into a Playlist in build. Both helpers keep their
 * progress in volatile fields, so another thread can poll them or cancel them. A cancel is checked
 * only at fixed points, between lines read, before parsing, before writing, and before and after
 * building, so work already done is not undone.
 */
package com.brabevik.sholawatnabi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;

/**
 * A playlist: its own fields, and one entry a track in each of files, titles, descriptions and
 * trackTypes.
 */
final class Playlist {

    /**
     * Only id and title are fixed at construction; everything else is filled in afterwards by
     * fromJson or PlaylistExpander.build.
     */
    final String id;
    final String title;
    String description;
    String artist;
    String album;
    String artwork;
    /**
     * The arrays start empty, not null, so that toJson's Arrays.asList and TrackAdapter's length
     * read work on a fresh playlist. Nothing here keeps the four lengths equal; only
     * PlaylistExpander.build checks that.
     */
    String[] files = new String[0];
    String[] titles = new String[0];
    String[] descriptions = new String[0];
    String[] trackTypes = new String[0];

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Loads a playlist from, or saves one to, an app file in JSON. A cancel sets cancelReason to
     * CANCELLED: a running load then gives no playlist, and a running save writes nothing and
     * fails.
     */
    static final class PlaylistLoader {

        /**
         * The same enum serves both state and cancelReason, but cancelReason is only ever compared
         * with CANCELLED.
         */
        enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * This is volatile so that a cancel set from another thread is seen by load's read loop
         * and by save's check.
         */
        volatile LoaderState cancelReason;
        /** The loaded file's modification time, in milliseconds since the epoch. */
        long lastModified;
        /**
         * This is volatile so that isLoading, isSaving and isFailed give a current answer when
         * polled from another thread.
         */
        private volatile LoaderState state = LoaderState.IDLE;
        /**
         * For saving, it is supplied by the constructor. For loading, it is replaced only when a
         * load parses successfully, and otherwise stays null when the no-argument constructor was
         * used.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void load(Context context, String filename) throws IOException {
            // LOADING is set before any I/O, so isLoading is already true while openFileInput
            // runs.
            state = LoaderState.LOADING;
            // done turns true only after the whole try succeeds. Any exception, including
            // FileNotFoundException from openFileInput or the wrapped JSONException, therefore
            // leaves the state FAILED.
            boolean done = false;
            try {
                StringBuilder text = new StringBuilder();
                BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
                try {
                    String line;
                    // A cancel is checked after each line, so reading stops early with partial
                    // text. Each line gets a '\n' appended, which normalises whatever line endings
                    // the file had.
                    while ((line = in.readLine()) != null && !isCancelled()) {
                        text.append(line).append('\n');
                    }
                } finally {
                    in.close();
                }
                // The modification time is recorded even for a cancelled load. getFileStreamPath
                // names the same app-private file that openFileInput opened.
                lastModified = context.getFileStreamPath(filename).lastModified();
                // Partial text from a cancelled read is never parsed, which avoids a JSONException
                // on truncated input. The load still ends DONE, and build reports the cancel by
                // returning null.
                if (!isCancelled()) {
                    playlist = fromJson(new JSONObject(text.toString()));
                }
                done = true;
            } catch (JSONException e) {
                // Wrapping the JSON error lets callers handle one exception type; the finally
                // block records FAILED.
                throw new IOException(e);
            } finally {
                state = done ? LoaderState.DONE : LoaderState.FAILED;
            }
        }

        /**
         * The loaded playlist, or null when the load was cancelled.
         */
        Playlist build(Context context) {
            // The cancel flag is read at call time, so a cancel that arrives after a completed
            // load also makes this return null.
            return isCancelled() ? null : playlist;
        }

        void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            boolean done = false;
            try {
                // Serialising comes before openFileOutput, so a JSON error or a cancel leaves the
                // existing file untouched. Opening the output is the step that truncates the file.
                String text = toJson(playlist).toString();
                if (isCancelled()) {
                    // InterruptedIOException is an IOException, so a cancelled save reaches
                    // callers like any other write failure and ends FAILED.
                    throw new InterruptedIOException("Saving " + filename + " was cancelled");
                }
                // UTF-8 matches the decoding that load uses.
                Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
                try {
                    out.write(text);
                } finally {
                    // Closing flushes the writer. An error raised while closing still propagates
                    // and leaves the state FAILED.
                    out.close();
                }
                done = true;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                state = done ? LoaderState.DONE : LoaderState.FAILED;
            }
        }

        boolean isCancelled() {
            return cancelReason == LoaderState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        /**
         * A null string field makes JSONObject.put drop that key, and fromJson's optString with a
         * null fallback turns the missing key back into null, so null fields round-trip.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            return new JSONObject()
                    .put("id", playlist.id)
                    .put("title", playlist.title)
                    .put("description", playlist.description)
                    .put("artist", playlist.artist)
                    .put("album", playlist.album)
                    .put("artwork", playlist.artwork)
                    .put("files", new JSONArray(Arrays.asList(playlist.files)))
                    .put("titles", new JSONArray(Arrays.asList(playlist.titles)))
                    .put("descriptions", new JSONArray(Arrays.asList(playlist.descriptions)))
                    .put("trackTypes", new JSONArray(Arrays.asList(playlist.trackTypes)));
        }

        /**
         * The scalar fields are optional, but getJSONArray throws when an array is missing, so a
         * file lacking any of the four track arrays fails to load.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null));
            playlist.description = json.optString("description", null);
            playlist.artist = json.optString("artist", null);
            playlist.album = json.optString("album", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.files = strings(json.getJSONArray("files"));
            playlist.titles = strings(json.getJSONArray("titles"));
            playlist.descriptions = strings(json.getJSONArray("descriptions"));
            playlist.trackTypes = strings(json.getJSONArray("trackTypes"));
            return playlist;
        }

        /**
         * The result has the JSON array's length, and each element is read through getString. The
         * JSON arrays are not compared with each other in length.
         */
        private static String[] strings(JSONArray array) throws JSONException {
            String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = array.getString(i);
            }
            return strings;
        }
    }

    /**
     * Builds a playlist from its fields and the tracks added to it. A cancel makes build give
     * null.
     */
    static final class PlaylistExpander {

        private final String id;
        private final String title;
        String description;
        String artist;
        String album;
        String artwork;
        String[] files = new String[0];
        String[] titles = new String[0];
        String[] descriptions = new String[0];
        String[] trackTypes = new String[0];
        /**
         * All three flags are volatile so that another thread can cancel or poll while build runs.
         */
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean finished;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Appends the tracks to those already held.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Each array is extended on its own, with no length check, so mismatched calls surface
            // only in build. For example, two files with three titles make build return null. A
            // null argument throws NullPointerException inside append.
            this.files = append(this.files, files);
            this.titles = append(this.titles, titles);
            this.descriptions = append(this.descriptions, descriptions);
            this.trackTypes = append(this.trackTypes, trackTypes);
            return this;
        }

        /**
         * Null when cancelled, or when the four track arrays differ in length.
         */
        Playlist build() {
            // started is set before the checks, so isPending turns false even when build returns
            // null.
            started = true;
            try {
                int count = files.length;
                // The four track arrays must match files.length. The cancel is checked again at
                // the end to catch one that arrives while fields are being copied.
                if (cancelled || titles.length != count || descriptions.length != count || trackTypes.length != count) {
                    return null;
                }
                Playlist playlist = new Playlist(id, title);
                playlist.description = description;
                playlist.artist = artist;
                playlist.album = album;
                playlist.artwork = artwork;
                // The arrays are shared, not copied. A later addTracks swaps in new arrays,
                // because append allocates a new one, so the built playlist keeps the old
                // contents. A direct write to an element would show in both.
                playlist.files = files;
                playlist.titles = titles;
                playlist.descriptions = descriptions;
                playlist.trackTypes = trackTypes;
                return cancelled ? null : playlist;
            } finally {
                // This runs in finally, so isRunning turns false whatever build returns.
                finished = true;
            }
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * This stays true until build is first called, whether or not a cancel came first.
         */
        boolean isPending() {
            return !started;
        }

        boolean isRunning() {
            return started && !finished;
        }

        /**
         * Builds a new array and leaves both inputs unchanged. For example, a head of 2 and a tail
         * of 3 give copyOf a length of 5, with slots 2 to 4 null, and arraycopy then fills those
         * slots from the tail.
         */
        private static String[] append(String[] head, String[] tail) {
            String[] all = Arrays.copyOf(head, head.length + tail.length);
            System.arraycopy(tail, 0, all, head.length, tail.length);
            return all;
        }
    }
}
