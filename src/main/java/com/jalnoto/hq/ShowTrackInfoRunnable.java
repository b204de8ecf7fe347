package com.jalnoto.hq;

/**
 * A Runnable that shows the track info of an AudioItem, with empty artist,
 * album and year.
 */
final class ShowTrackInfoRunnable implements Runnable {

    /** The owner. */
    final Audio142003 owner;

    /** The AudioItem of the track to display. */
    final AudioItem item;
    
    /**
     * Constructs the object.
     * 
     * @param owner the Audio142003 that owns this object
     * @param item the track to display
     */
    ShowTrackInfoRunnable(Audio142003 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    /** @see java.lang.Runnable#run() */
    @Override
    public final void run() {
        // This is the same sequence as TrackInfoCallback.Audio142003Callback with null track info,
        // except that prepareTrackInfoDialog() runs before the fields are set.
        owner.removeDialog(3);
        owner.clearPendingTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        // The fields are bound before showingTrackInfo is set and dialog 2 is shown.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
