/*
 * Carries one Audio141998 screen and item into the download's callbacks, so the result and any
 * kept HTML reach that screen.
 */
package com.jalnoto.hq;

/**
 * Download callback for one item. A loaded track is shown through showTrackInfo.
 */
final class Audio141998_ShoutcastInfoListener implements HtmlFetchTask.DownloadListener {
	final Audio141998 audio;
	final AudioItem item;
	
	Audio141998_ShoutcastInfoListener(final Audio141998 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onDownloadFinished(final DownloadResult result) {
		// No null check: the result goes to showTrackInfo as delivered.
		audio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onDownloadStatus(final String html, final int code) {
		// Only codes -3 and -1 keep the returned html. Other codes are ignored.
		if (code == -3 || code == -1) {
			// Overwrites any earlier value, so the newest matching status wins.
			audio.lastBadHtml = html;
		}
	}
}
