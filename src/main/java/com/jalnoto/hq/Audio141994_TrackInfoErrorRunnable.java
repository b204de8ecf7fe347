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
    this.activity.removeDialog(3);
    // Closes dialog 3 first; a duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
