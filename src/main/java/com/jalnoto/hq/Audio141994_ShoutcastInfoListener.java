/*
 * Binds one Audio141994 screen and one item to a download. The finished result goes to the
 * screen's showTrackInfo, and status HTML is kept for two codes.
 */
package com.jalnoto.hq;

final class Audio141994_ShoutcastInfoListener
  implements HtmlFetchTask.DownloadListener
{
  final Audio141994 activity;
  final AudioItem item;

  Audio141994_ShoutcastInfoListener(Audio141994 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onDownloadFinished(DownloadResult result)
  {
    // No null check: the result goes to showTrackInfo exactly as delivered.
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onDownloadStatus(String html, int code)
  {
    // Only codes -3 and -1 keep the returned HTML on the activity; other codes are ignored.
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = html;
  }
}
