/*
 * Replaces the track info progress dialog with the track info dialog, filling in only the item's
 * title and description and setting the artist, album, year and shoutcast fields to empty strings
 * before refreshing the views and showing it.
 */
package com.jalnoto.hq;

/**
 * Displays the track info dialog without any downloaded artist, album or year.
 *
 */
final class ShowBlankTrackInfoTask implements Runnable {

	final Audio141974 owner;
	final AudioItem item;

	ShowBlankTrackInfoTask(Audio141974 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio141974.DIALOG_GET_TRACK_INFO);
		owner.clearPendingTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio141974.DIALOG_TRACK_INFO);
	}
}
