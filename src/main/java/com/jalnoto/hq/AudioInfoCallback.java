/*
 * When a track info lookup finishes, closes the progress dialog, clears the owner's pending
 * lookup, fills the owner's track info fields from the item and any returned info, refreshes the
 * views and shows the track info dialog.
 */
package com.jalnoto.hq;

/**
 * Shows the track info dialog once the track info has been retrieved.
 */
final class AudioInfoCallback implements TrackInfoTask.Callback {
	private final Audio141985 owner;
	private final AudioItem item;
    
    AudioInfoCallback(Audio141985 owner, AudioItem item) {
    	this.owner = owner;
    	this.item = item;
    }
	
	@Override
	public final void onTrackInfo(TrackInfoTask.TrackInfo info) {
		owner.removeDialog(Audio141985.DIALOG_GET_TRACK_INFO);
		owner.clearPendingTrackInfo();
		
		// A null info leaves artist, album and year as empty strings rather than null.
		String artist = "";
		String album = "";
		String year = "";
		owner.trackInfoTitle = item.title;
		if (info != null) {
			artist = info.artist;
			album = info.album;
			year = info.year;
		}

		owner.trackInfoArtist = artist;
		owner.trackInfoAlbum = album;
		owner.trackInfoYear = year;
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(Audio141985.DIALOG_TRACK_INFO);
	}
}
