/*
 * Failure callback for Audio141998: it closes wait dialog 3 and shows a long toast.
 */
package com.jalnoto.hq;

import android.widget.Toast;

final class Audio141998_TrackInfoErrorRunnable implements Runnable {
	final Audio141998 audio;
	
	Audio141998_TrackInfoErrorRunnable(final Audio141998 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		// Uses the screen as the toast's Context.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
