/*
 * Tag-reading callback for one Audio141995 item. The item supplies title and description, and the
 * tags supply only artist, album and year.
 */
package com.jalnoto.hq;

/**
 * Fills the activity's track info fields from the lookup result and shows dialog 2.
 */
final class Audio141995_TrackTagListener
  implements TrackInfoTask.Callback
{
  final Audio141995 activity;
  final AudioItem item;

  Audio141995_TrackTagListener(Audio141995 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfoTask.TrackInfo trackInfo)
  {
    // Closes wait dialog 3 before anything else, so it never overlaps dialog 2.
    this.activity.removeDialog(3);
    this.activity.clearPendingTrackInfo();
    // The title always comes from the item, with or without trackInfo.
    this.activity.trackInfoTitle = this.item.title;
    // With no result, the fields are cleared so the dialog does not show the previous track's
    // artist, album or year.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Cleared on this path whether or not tags were found.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The fields must be set before parsing and preparing the dialog, which read them.
    this.activity.updateTrackInfoViews();
    // Raised before prepareTrackInfoDialog and showDialog, so both see the dialog as showing.
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
