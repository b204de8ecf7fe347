/*
 * Error path of the track info fetch: it closes the wait dialog and shows a long toast.
 */
package com.jalnoto.hq;

import android.widget.Toast;

final class Audio141994_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio141994 activity;

  Audio141994_TrackInfoErrorRunnable(Audio141994 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // removeDialog does not throw when the dialog was never shown.
    this.activity.removeDialog(Audio141994.DIALOG_GET_TRACK_INFO);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
