package com.jalnoto.hq;

import android.widget.Toast;

/**
 * Displays error notification.
 */
final class TrackInfoErrorRunnable implements Runnable {
	private final Audio141985 owner;
    
    TrackInfoErrorRunnable(Audio141985 that) {
    	this.owner = that;
    }

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Only dialog 3 is removed here. The loading dialog is not dismissed, unlike on the
		// success paths.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
