/*
 * Runnable that removes the owner's managed dialog with id 3 and then shows a long toast saying
 * the track info could not be retrieved.
 */
package com.brabevik.sholawatnabi;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

    final Audioplayer_1584939784_c67edc0f28 owner;

    TrackInfoErrorToast(
            Audioplayer_1584939784_c67edc0f28 owner
    ) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(
                owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
