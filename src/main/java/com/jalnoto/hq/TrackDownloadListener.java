package com.jalnoto.hq;

/**
 * Passes a live stream's server status on to the activity.
 * 
 */
final class TrackDownloadListener implements HtmlFetchTask.DownloadListener {
	
	final Audio141974 owner;
	final AudioItem item;

	TrackDownloadListener(Audio141974 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onDownloadFinished(DownloadResult result) {
		owner.showTrackInfoDialog(item, result);
	}
	
	@Override
	public final void onDownloadStatus(String uri, int errorCode) {
		// Only a failed fetch or an unparseable page keeps the stream's uri as lastBadHtml;
		// other errors are ignored.
		if (errorCode == HtmlFetchTask.UNPARSEABLE || errorCode == HtmlFetchTask.FETCH_FAILED) {
			owner.lastBadHtml = uri;
		}
	}

/**
 * A download listener that shows the downloaded track info, and keeps the uri
 * of a stream whose status page failed.
 */

static final class Audio142003Listener implements HtmlFetchTask.DownloadListener {

    /** The outer class. */
    final Audio142003 owner;

    /** The AudioItem of the track to display. */
    final AudioItem item;

    /**
     * Constructs the object.
     * 
     * @param owner the Audio142003 that owns this object.
     * @param item the track to display.
     */
    Audio142003Listener(Audio142003 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows the downloaded track info.
     */
    @Override
    public final void onDownloadFinished(DownloadResult result) {
        // The result is passed on together with the item this listener was created for.
        owner.showTrackInfo(item, result);
    }

    /**
     * Keeps the stream's uri when its status page could not be fetched or parsed.
     */
    @Override
    public final void onDownloadStatus(String uri, int errorCode) {
        // Only these two errors keep the uri. Any other code leaves lastBadHtml as it was.
        if (errorCode == HtmlFetchTask.UNPARSEABLE ||
                errorCode == HtmlFetchTask.FETCH_FAILED) {
            owner.lastBadHtml = uri;
        }
    }
}
}
