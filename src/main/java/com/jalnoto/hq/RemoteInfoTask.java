/*
 * Reads a remote audio file's tags in the background and hands them to whichever listener the
 * constructor received. doInBackground stores the tags in info and returns the retriever, or null
 * after a failure. onPostExecute passes both to TrackInfoTask.deliverTags on the UI thread, which
 * chooses between the callback and the download listener.
 */
package com.jalnoto.hq;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads title, artist, album and year of a remote audio file, executed with its URL. A
 * TrackInfoTask.Callback gets the tags; a HtmlFetchTask.DownloadListener gets
 * DownloadResult.empty().
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

    private final TrackInfoTask.Callback callback;
    private final HtmlFetchTask.DownloadListener listener;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs in that order; it
     * stays null when the read fails.
     */
    private TrackInfoTask.TrackInfo info;

    public RemoteInfoTask(TrackInfoTask.Callback callback) {
        this.callback = callback;
        this.listener = null;
    }

    public RemoteInfoTask(HtmlFetchTask.DownloadListener listener) {
        this.callback = null;
        this.listener = listener;
    }

    /**
     * Returns the retriever holding the file's tags, or null when the file could not be read.
     */
    @Override
    protected Object doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Passes an empty header map, so the URL is opened with no extra request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            info = readTags(retriever);
            return retriever;
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Released here because only null goes on to onPostExecute, and nothing else could
            // release this retriever.
            release(retriever);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object retriever) {
        deliverTags(callback, listener, (MediaMetadataRetriever) retriever, info);
    }
}
