/*
 * Reads the tags of one asset off the UI thread. doInBackground opens the descriptor's byte range
 * in a MediaMetadataRetriever and stores the tags in info. onPostExecute then hands the retriever
 * and the tags to deliverTags on the UI thread, which passes them to whichever of the two
 * receivers was set.
 */
package com.jalnoto.hq;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads title, artist, album and year of an asset audio file, executed with the asset's
 * AssetFileDescriptor. A TrackInfoTask.Callback gets the tags; a
 * HtmlFetchTask.DownloadListener gets DownloadResult.empty().
 */
public class AssetFetchTask extends TrackInfoTask<AssetFileDescriptor> {

    private final TrackInfoTask.Callback callback;
    private final HtmlFetchTask.DownloadListener listener;
    /**
     * Written in the background and read in onPostExecute. Because a task executes only once, it
     * stays null when reading fails.
     */
    private TrackInfoTask.TrackInfo info;

    public AssetFetchTask(TrackInfoTask.Callback callback) {
        this.callback = callback;
        this.listener = null;
    }

    public AssetFetchTask(HtmlFetchTask.DownloadListener listener) {
        this.callback = null;
        this.listener = listener;
    }

    /**
     * Returns the retriever holding the file's tags, or null when the file could not be read.
     */
    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length pick out the asset's bytes inside the larger file the descriptor
            // points into.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            info = readTags(retriever);
            return retriever;
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Released here because only null reaches onPostExecute, so nothing else holds the
            // retriever.
            release(retriever);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object retriever) {
        deliverTags(callback, listener, (MediaMetadataRetriever) retriever, info);
    }
}
