/*
 * Classifies a track location by its URI scheme and reports to the listener synchronously, exactly
 * once per call. http or https counts as remote. A scheme-less path or a file: URI counts as local
 * only when the file exists. Any other case gets an error code together with the original
 * location.
 */
package com.brabevik.sholawatnabi;

import android.net.Uri;

import java.io.File;

/**
 * Tells where a track location leads: a local path or file: URI that exists, or an http(s) URL.
 */
final class TrackResolver {

    static final int ERROR_NOT_FOUND = -1;
    static final int ERROR_UNSUPPORTED = -3;

    interface ResolveListener {
        void onResolved(ResolvedTrack resolved);

        void onResolveError(String identifier, int errorCode);
    }

    private TrackResolver() {
    }

    static void resolve(String location, ResolveListener listener) {
        Uri uri = Uri.parse(location);
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            listener.onResolved(new ResolvedTrack(location, true));
        } else if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            File file = new File(scheme == null ? location : uri.getPath());
            if (file.exists()) {
                listener.onResolved(new ResolvedTrack(file.getPath(), false));
            } else {
                listener.onResolveError(location, ERROR_NOT_FOUND);
            }
        } else {
            // Any other scheme, such as content:, ends here.
            listener.onResolveError(location, ERROR_UNSUPPORTED);
        }
    }
}
