/*
 * Tag-reading callback for one Audio142002 item: the item supplies title and description, and the
 * tags supply artist, album and year.
 */
package com.jalnoto.hq;

final class Audio142002_TrackTagListener implements TrackInfoTask.Callback {

    @Override
    public final void onTrackInfo(TrackInfoTask.TrackInfo trackInfo) {
        // Closes the wait dialog first, so it never overlaps dialog 2.
        outer.removeDialog(3);
        outer.clearPendingTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year. Title and description always come from
        // the item.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The track info fields are filled before updateTrackInfoViews, then dialog 3 is replaced by
        // dialog 2.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        // Raised before prepareTrackInfoDialog and showDialog, so both see the dialog as showing.
        outer.showingTrackInfo = true;
        // Called after the fields are set, the reverse of the blank runnable's order.
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

    final Audio142002 outer;
    final AudioItem item;
    
    Audio142002_TrackTagListener(Audio142002 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }
}
