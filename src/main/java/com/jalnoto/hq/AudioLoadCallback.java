package com.jalnoto.hq;

/**
 * An object for callback methods from HtmlFetchTask.
 */
final class AudioLoadCallback implements HtmlFetchTask.DownloadListener {
	private final Audio141985 owner;
	private final AudioItem item;

	AudioLoadCallback(Audio141985 owner, AudioItem item) {
    	this.owner = owner;
    	this.item = item;
	}

	@Override
	public final void onDownloadFinished(DownloadResult result) {
        // Only a finished download reaches showTrackInfo. Errors never show the dialog.
        owner.showTrackInfo(item, result);
	}
    
	@Override
    public final void onDownloadStatus(String uri, int errorCode) {
		// Keep the stream's uri when its status page could not be fetched or parsed.
    	if (errorCode == HtmlFetchTask.UNPARSEABLE || errorCode == HtmlFetchTask.FETCH_FAILED) {
    		// Other error codes leave lastBadHtml unchanged.
    		owner.lastBadHtml = uri;
    	}
	}
}
