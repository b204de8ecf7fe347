package com.jalnoto.hq;

import android.widget.Toast;

/**
 * Displays error notification.
 */
final class TrackInfoErrorRunnable implements Runnable {
	private final Audio141985 owner;
    
    TrackInfoErrorRunnable(Audio141985 owner) {
    	this.owner = owner;
    }

	@Override
	public final void run() {
		owner.removeDialog(Audio141985.DIALOG_GET_TRACK_INFO);
		// Only the progress dialog is removed here. Unlike on the success paths, no track info
		// dialog is shown.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
