/*
 * Runnable bound to one Audio141994 screen and one item. Running it replaces the wait dialog with
 * the track info dialog without using any fetched tags.
 */
package com.jalnoto.hq;

final class Audio141994_BlankTrackInfoRunnable
  implements Runnable
{
  final Audio141994 activity;
  final AudioItem item;

  Audio141994_BlankTrackInfoRunnable(Audio141994 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Used without fetched info: title and description come from the item, and the other fields are
   * blanked before the track info dialog is shown.
   */
  @Override
  public final void run()
  {
    // removeDialog does not throw when the dialog was never shown, so this is safe even if the
    // wait dialog is already gone.
    this.activity.removeDialog(Audio141994.DIALOG_GET_TRACK_INFO);
    this.activity.clearPendingTrackInfo();
    // Runs before the fields are set, the reverse of Audio141994_TrackTagListener, which calls it
    // after.
    this.activity.prepareTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoViews();
    // Raised before showDialog, so the flag is already true while the dialog is created and
    // prepared.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio141994.DIALOG_TRACK_INFO);
  }
}
