package com.jalnoto.hq;

/**
 * Fills the activity's track info fields from the lookup result and shows dialog 2.
 */
final class Audio141995_TrackTagListener
  implements TrackInfoTask.Callback
{
  final Audio141995 activity;
  final AudioItem item;

  Audio141995_TrackTagListener(Audio141995 paramAudio141995, AudioItem paramAudioItem)
  {
    this.activity = paramAudio141995;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfoTask.TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.cancelMoveFromStreamingToPodcast();
    this.activity.trackInfoTitle = this.item.title;
    // With no result, the fields are cleared so the dialog does not show the previous track's
    // artist, album or year.
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The fields must be set before parsing and preparing the dialog, which read them.
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
