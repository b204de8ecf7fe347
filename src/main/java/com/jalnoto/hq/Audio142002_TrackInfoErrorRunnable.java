package com.jalnoto.hq;

import android.widget.Toast;

final class Audio142002_TrackInfoErrorRunnable implements Runnable {

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is removed first; a duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio142002 outer;

    Audio142002_TrackInfoErrorRunnable(Audio142002 audio) {
        outer = audio;
    }
}
