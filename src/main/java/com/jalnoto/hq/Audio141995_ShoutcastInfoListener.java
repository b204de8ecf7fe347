/*
 * Holds one Audio141995 screen and one item. onDownloadFinished hands the result to showTrackInfo,
 * and onDownloadStatus keeps the HTML only for two codes.
 */
package com.jalnoto.hq;

/**
 * Download listener that shows the track info for one item.
 */
final class Audio141995_ShoutcastInfoListener
  implements HtmlFetchTask.DownloadListener
{
  final Audio141995 activity;
  final AudioItem item;

  Audio141995_ShoutcastInfoListener(Audio141995 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onDownloadFinished(DownloadResult result)
  {
    // No null check: the result goes to showTrackInfo as delivered.
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onDownloadStatus(String html, int code)
  {
    // Only status codes -3 and -1 keep the text as lastBadHtml; other codes are ignored.
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = html;
  }
}
