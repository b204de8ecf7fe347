package com.jalnoto.hq;

/**
 * Tag-reading callback for one Audio141998 item: it fills the track info fields, then swaps wait
 * dialog 3 for dialog 2.
 */
final class Audio141998_TrackTagListener implements TrackInfoTask.Callback {
	final Audio141998 audio;
	final AudioItem item;
	
	Audio141998_TrackTagListener(final Audio141998 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfoTask.TrackInfo info) {
		// A null info clears artist, album and year instead of keeping the previous track's
		// values.
		audio.removeDialog(3);
		audio.clearPendingTrackInfo();
		// The title always comes from the item.
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always cleared on this path. The views are cleared after the update, before dialog 2
		// opens.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Runs after every field is set, so the views get this call's values.
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		// Called after the fields are set, unlike the blank runnable, which calls it first.
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
