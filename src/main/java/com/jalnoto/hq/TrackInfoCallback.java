package com.jalnoto.hq;

/**
 * Reports the results of an attempt to get the track info from a stream.
 */
final class TrackInfoCallback implements TrackInfoListener {

	final Audio141974 owner;
	final AudioItem item;

	TrackInfoCallback(Audio141974 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.cancelMoveFromStreamingToPodcast();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared for tracks.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfoName();
		owner.showingTrackInfo = true;
		owner.notifyTrackInfoReady();
		owner.showDialog(2);
	}
}
