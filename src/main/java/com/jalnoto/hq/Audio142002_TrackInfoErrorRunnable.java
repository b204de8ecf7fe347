/*
 * Failure callback for Audio142002: it closes wait dialog 3 and shows a long toast.
 */
package com.jalnoto.hq;

import android.widget.Toast;

final class Audio142002_TrackInfoErrorRunnable implements Runnable {

    @Override
    public final void run() {
        outer.removeDialog(3);
        // removeDialog has run first, so the toast appears without the wait dialog.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio142002 outer;

    Audio142002_TrackInfoErrorRunnable(Audio142002 audio) {
        outer = audio;
    }
}
