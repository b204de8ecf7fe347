/*
 * Failure callback for one Audio141995 screen. It holds only the screen, since no item data is
 * shown.
 */
package com.jalnoto.hq;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio141995_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio141995 activity;

  Audio141995_TrackInfoErrorRunnable(Audio141995 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // The screen serves as the toast's Context, and the message comes from a string resource.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
