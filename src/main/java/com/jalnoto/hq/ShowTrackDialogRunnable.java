package com.jalnoto.hq;

/**
 * Shows track dialog.
 */
final class ShowTrackDialogRunnable implements Runnable {
	private final Audio141985 owner;
	private final AudioItem item;
    
    ShowTrackDialogRunnable(Audio141985 that, AudioItem item) {
    	this.owner = that;
    	this.item = item;
    }

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearPendingTrackInfo();
		// Here the dialog is prepared before the fields are set, the reverse of the order in
		// AudioInfoCallback.
		owner.prepareTrackInfoDialog();

		// Without track info, only the title and the description are shown.
		String artist = "";
		String album = "";
		String year = "";
		String shoutcast = "";
		// Construct the title
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = artist;
		owner.trackInfoAlbum = album;
		owner.trackInfoYear = year;
		owner.trackInfoShoutcast = shoutcast;
		owner.trackInfoDescription = item.description;
		// Update the views
		owner.updateTrackInfoViews();
		// Set before showDialog(2), so the flag is already true when the dialog appears.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
