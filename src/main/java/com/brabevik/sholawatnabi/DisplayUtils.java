/*
 * Reads two layout values from resources, so they can differ by configuration qualifier.
 */
package com.brabevik.sholawatnabi;

import android.content.Context;

final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Returns the R.bool.adapt_columns value for the current configuration.
     */
    static boolean shouldAdaptColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adapt_columns);
    }

    /**
     * The screen width, in pixels, at which the grid has its default number of columns.
     */
    static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
