package com.jalnoto.hq;

/**
 * A download listener that shows the downloaded track info, and keeps the HTML
 * of some failed downloads.
 */

final class TrackDownloadListener implements TrackInfoFetcher.DownloadListener {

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
    TrackDownloadListener(Audio142003 fragment, AudioItem item) {
        super();
        owner = fragment;
        this.item = item;
    }

    /**
     * Shows the downloaded track info.
     */
    @Override
    public final void downloadCompleted(DownloadResult result) {
        // The result is passed on together with the item this listener was created for.
        owner.showTrackInfo(item, result);
    }

    /**
     * Keeps the HTML of the failed download when the error code is -3 or -1.
     */
    @Override
    public final void downloadFailed(String html, int errorCode) {
        // Only errors -3 and -1 keep the HTML. Any other code leaves lastBadHtml as it was.
        if (errorCode == -3 ||
                errorCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
