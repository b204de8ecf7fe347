/*
 * Fallback for an Audio141998 item: it closes wait dialog 3 and opens dialog 2 showing only the
 * item's title and description.
 */
package com.jalnoto.hq;

final class Audio141998_BlankTrackInfoRunnable implements Runnable {
	final Audio141998 audio;
	final AudioItem item;
	
	Audio141998_BlankTrackInfoRunnable(final Audio141998 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearPendingTrackInfo();
		// Called before the fields are filled, the reverse of Audio141998_TrackTagListener.
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		// Raised before dialog 2 is shown.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
