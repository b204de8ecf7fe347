package com.jalnoto.hq;

/**
 * Download listener that shows the track info for one item.
 */
final class Audio141995_ShoutcastInfoListener
  implements HtmlFetchTask.DownloadListener
{
  final Audio141995 activity;
  final AudioItem item;

  Audio141995_ShoutcastInfoListener(Audio141995 paramAudio141995, AudioItem paramAudioItem)
  {
    this.activity = paramAudio141995;
    this.item = paramAudioItem;
  }

  @Override
  public final void onDownloadFinished(DownloadResult paramDownloadResult)
  {
    this.activity.showTrackInfo(this.item, paramDownloadResult);
  }

  @Override
  public final void onDownloadStatus(String paramString, int paramInt)
  {
    // Only status codes -3 and -1 keep the text as lastBadHtml; other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadHtml = paramString;
  }
}
