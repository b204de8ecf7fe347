package com.jalnoto.hq;

final class Audio142002_ShoutcastInfoListener implements HtmlFetchTask.DownloadListener {

    @Override
    public final void onDownloadFinished(DownloadResult result) {
        outer.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onDownloadStatus(String downloadThreadId, int result) {
        // Only results -3 and -1 record the thread id in lastBadHtml; all other results are
        // ignored.
        if (result == -3 || 
            result == -1) {
            outer.lastBadHtml = downloadThreadId;
        }
    }

    final Audio142002 outer;

    Audio142002_ShoutcastInfoListener(Audio142002 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    final AudioItem item;

}
