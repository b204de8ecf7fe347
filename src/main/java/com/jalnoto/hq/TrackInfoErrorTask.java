package com.jalnoto.hq;

import android.widget.Toast;

/**
 * Dismisses the track info progress dialog and tells the user that the track info
 * could not be retrieved.
 *
 */
final class TrackInfoErrorTask implements Runnable {

	final Audio141974 owner;

	TrackInfoErrorTask(Audio141974 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// The progress dialog is removed first so it does not stay over the toast.
		owner.removeDialog(Audio141974.DIALOG_GET_TRACK_INFO);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
