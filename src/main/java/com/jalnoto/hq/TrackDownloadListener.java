package com.jalnoto.hq;

/**
 * Passes the result of a track download on to the activity.
 * 
 */
final class TrackDownloadListener implements Downloader.DownloadListener {
	
	final Audio141974 owner;
	final AudioItem item;

	TrackDownloadListener(Audio141974 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(DownloadResult result) {
		owner.notifyTrackInfoResult(item, result);
	}
	
	@Override
	public final void onError(String message, int errorCode) {
		// Only error codes -3 and -1 keep the message as the last bad HTML; other errors are
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = message;
		}
	}
}
