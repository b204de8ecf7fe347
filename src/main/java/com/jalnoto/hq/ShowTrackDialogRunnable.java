package com.jalnoto.hq;

/**
 * Shows track dialog.
 */
final class ShowTrackDialogRunnable implements Runnable {
	private final Audio141985 owner;
	private final AudioItem item;
    
    ShowTrackDialogRunnable(Audio141985 owner, AudioItem item) {
    	this.owner = owner;
    	this.item = item;
    }

	@Override
	public final void run() {
		owner.removeDialog(Audio141985.DIALOG_GET_TRACK_INFO);
		owner.clearPendingTrackInfo();
		// Here the dialog is prepared before the fields are set, the reverse of the order in
		// AudioInfoCallback.
		owner.prepareTrackInfoDialog();

		// Without track info, only the title and the description are shown.
		// Construct the title
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Update the views
		owner.updateTrackInfoViews();
		// Set before showDialog, so the flag is already true when the dialog appears.
		owner.showingTrackInfo = true;
		owner.showDialog(Audio141985.DIALOG_TRACK_INFO);
	}
}
