package com.jalnoto.hq;

/**
 * Binds one Audio142002 screen and item to a download. The finished result goes to the screen's
 * showTrackInfoDialog, and status HTML is kept for two codes.
 */
final class Audio142002_ShoutcastInfoListener implements HtmlFetchTask.DownloadListener {

    @Override
    public final void onDownloadFinished(DownloadResult result) {
        // Calls showTrackInfoDialog, not showTrackInfo as the other screens' listeners do.
        outer.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onDownloadStatus(String html, int code) {
        // Only codes -3 and -1 record the html in lastBadHtml; all other codes are ignored.
        if (code == -3 || 
            code == -1) {
            // Later matching statuses overwrite earlier ones.
            outer.lastBadHtml = html;
        }
    }

    final Audio142002 outer;

    Audio142002_ShoutcastInfoListener(Audio142002 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    final AudioItem item;

}
