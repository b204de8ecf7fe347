package com.jalnoto.hq;

/**
 * Shows the track info dialog with the tags read from a track's audio file.
 */
final class TrackInfoCallback implements TrackInfoTask.Callback {

	final Audio141974 owner;
	final AudioItem item;

	TrackInfoCallback(Audio141974 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfoTask.TrackInfo info) {
		// The progress dialog is removed before the track info dialog is shown.
		owner.removeDialog(Audio141974.DIALOG_GET_TRACK_INFO);
		owner.clearPendingTrackInfo();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared for tracks.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(Audio141974.DIALOG_TRACK_INFO);
	}

/**
* Fills in the track info from a TrackInfo and shows it.
*/
static final class Audio142003Callback implements TrackInfoTask.Callback {
   
   /** The outer class. */
   final Audio142003 owner;
   
   /** The AudioItem used to show the track info. */
   final AudioItem item;
   
   /**
    * Constructs the object.
    * 
    * @param owner the Audio142003 that owns this object
    * @param item the track whose info is shown
    */
   Audio142003Callback(Audio142003 owner, AudioItem item) {
       super();
       this.owner = owner;
       this.item = item;
   }
   
   /** Fills in the track info, using empty artist, album and year when trackInfo is null, and shows it. */
   @Override
   public final void onTrackInfo(TrackInfoTask.TrackInfo trackInfo) {
       // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
       owner.removeDialog(3);
       owner.clearPendingTrackInfo();
       owner.trackInfoTitle = item.title;
       // A null trackInfo gives empty strings, so the views never receive null for artist, album
       // or year.
       if (trackInfo == null) {
           owner.trackInfoArtist = "";
           owner.trackInfoAlbum = "";
           owner.trackInfoYear = "";
       } else {
           owner.trackInfoArtist = trackInfo.artist;
           owner.trackInfoAlbum = trackInfo.album;
           owner.trackInfoYear = trackInfo.year;
       }
       // The Shoutcast field is always cleared on this path.
       owner.trackInfoShoutcast = "";
       owner.trackInfoDescription = item.description;
       owner.updateTrackInfoViews();
       // Show the dialog containing the track info.
       owner.showingTrackInfo = true;
       owner.prepareTrackInfoDialog();
       owner.showDialog(2);
   }
}
}
