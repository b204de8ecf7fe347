/*
 * Runnable bound to one Audio141995 screen and one item. Running it swaps wait dialog 3 for track
 * info dialog 2.
 */
package com.jalnoto.hq;

/**
 * Fallback that shows only the item's title and description, with the other fields empty.
 */
final class Audio141995_BlankTrackInfoRunnable
  implements Runnable
{
  final Audio141995 activity;
  final AudioItem item;

  Audio141995_BlankTrackInfoRunnable(Audio141995 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is the same wait dialog the error runnable closes. removeDialog does not throw if
    // it is not showing.
    this.activity.removeDialog(3);
    this.activity.clearPendingTrackInfo();
    // Called here before the fields are set, unlike the callback that shows a found result.
    this.activity.prepareTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoViews();
    // Raised before dialog 2 is shown, as in the tag listener.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
