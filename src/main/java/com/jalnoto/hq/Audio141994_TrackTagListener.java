/*
 * Tag-reading callback for one Audio141994 item. The title and description always come from the
 * item, and only artist, album and year come from the tags.
 */
package com.jalnoto.hq;

final class Audio141994_TrackTagListener
  implements TrackInfoTask.Callback
{
  final Audio141994 activity;
  final AudioItem item;

  Audio141994_TrackTagListener(Audio141994 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Removes the wait dialog, fills the track-info fields and shows the track info dialog. A null
   * trackInfo blanks artist, album and year so values from an earlier track never show.
   */
  @Override
  public final void onTrackInfo(TrackInfoTask.TrackInfo trackInfo)
  {
    // The wait dialog goes first, so it is never on screen together with the track info dialog.
    this.activity.removeDialog(Audio141994.DIALOG_GET_TRACK_INFO);
    this.activity.clearPendingTrackInfo();
    // The title comes from the item whatever trackInfo holds.
    this.activity.trackInfoTitle = this.item.title;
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
    // The shoutcast field is always cleared here.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Runs after every field is set, so the views read this call's values.
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    // Called after the fields are set and the flag is raised, unlike the blank runnable, which
    // calls it first.
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(Audio141994.DIALOG_TRACK_INFO);
  }
}
