package com.jalnoto.hq;

/**
* Fills in the track info from a TrackInfo and shows it.
*/
final class TrackInfoCallback implements InfoCallback {
   
   /** The outer class. */
   final Audio142003 owner;
   
   /** The AudioItem used to show the track info. */
   final AudioItem item;
   
   /**
    * Constructs a TrackInfoCallback.
    * 
    * @param fragment the Audio142003 that owns this object
    * @param item the track whose info is shown
    */
   TrackInfoCallback(Audio142003 fragment, AudioItem item) {
       super();
       owner = fragment;
       this.item = item;
   }
   
   /** Fills in the track info, using empty artist, album and year when trackInfo is null, and shows it. */
   @Override
   public final void bindTrackInfo(TrackInfo trackInfo) {
       // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
       owner.removeDialog(3);
       owner.prepareTrackInfo();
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
       owner.bindTrackInfoViews();
       // Show the dialog containing the track info.
       owner.showingTrackInfo = true;
       owner.resetTrackInfoState();
       owner.showDialog(2);
   }
}
