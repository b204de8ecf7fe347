package com.jalnoto.hq;

/**
 * Passes the result of a track download on to the activity.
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
	public final void onDownloadStatus(String message, int errorCode) {
		// Only error codes -3 and -1 keep the message as the last bad HTML; other errors are
		// ignored.
		if (errorCode == HtmlFetchTask.UNPARSEABLE || errorCode == HtmlFetchTask.FETCH_FAILED) {
			owner.lastBadHtml = message;
		}
	}

/**
 * A download listener that shows the downloaded track info, and keeps the HTML
 * of some failed downloads.
 */

static final class Audio142003Listener implements HtmlFetchTask.DownloadListener {

    /** The outer class. */
    final Audio142003 owner;

    /** The AudioItem of the track to display. */
    final AudioItem item;

    /**
     * Constructs the object.
     * 
     * @param fragment the Audio142003 that owns this object.
     * @param item the track to display.
     */
    Audio142003Listener(Audio142003 fragment, AudioItem item) {
        super();
        owner = fragment;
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
     * Keeps the HTML of the failed download when the error code is -3 or -1.
     */
    @Override
    public final void onDownloadStatus(String html, int errorCode) {
        // Only errors -3 and -1 keep the HTML. Any other code leaves lastBadHtml as it was.
        if (errorCode == HtmlFetchTask.UNPARSEABLE ||
                errorCode == HtmlFetchTask.FETCH_FAILED) {
            owner.lastBadHtml = html;
        }
    }
}
}
