package com.jalnoto.hq;

/**
 * Fallback track info path for Audio142002: run() closes wait dialog 3 and opens dialog 2 with
 * only the item's title and description.
 */
final class Audio142002_BlankTrackInfoRunnable implements Runnable {

    @Override
    public final void run() {
        // The same as the null-info path in Audio142002_TrackTagListener, except that
        // prepareTrackInfoDialog runs before the fields are filled.
        outer.removeDialog(3);
        outer.clearPendingTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        // Raised before dialog 2 is shown.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    /**
     * Set once in the constructor, and every run() writes its fields.
     */
    final Audio142002 outer;
    final AudioItem item;

    Audio142002_BlankTrackInfoRunnable(Audio142002 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }
}
