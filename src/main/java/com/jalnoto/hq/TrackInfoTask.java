/*
 * Shares the tag-reading and delivery steps of its subclasses. A subclass calls readTags in
 * doInBackground and returns the retriever, or null. It then calls deliverTags in onPostExecute on
 * the UI thread. With a callback, deliverTags calls the Callback's three methods in order. Without
 * one, it releases the retriever and reports an empty DownloadResult to the listener.
 */
package com.jalnoto.hq;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that look up a track's info in the background for the track info dialog:
 * HtmlFetchTask (a live stream's server status), AssetFetchTask and RemoteInfoTask (the tags of an
 * asset or a remote audio file). The screens keep the running task in one field so they can
 * cancel it.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /**
     * Receives the tags read by AssetFetchTask or RemoteInfoTask, on the UI thread. The task calls
     * all three methods in this order; each listener overrides the one it needs.
     */
    public interface Callback {

        /**
         * The tags of the file, or null when the file could not be read.
         */
        default void onTrackInfo(TrackInfo info) {
        }

        /**
         * The tags with the year as a number, or TrackFileInfo.empty() when the file could not be
         * read.
         */
        default void handleResult(TrackFileInfo info) {
        }

        /**
         * The tag reader itself, or null when the file could not be read. The receiver releases
         * it.
         */
        default void onMetadataLoaded(MediaMetadataRetriever retriever) throws IOException {
            // Because the default releases the retriever, a callback that ignores it does not hold
            // it open; an override that keeps the retriever must release it itself.
            if (retriever != null) {
                retriever.release();
            }
        }
    }

    /**
     * Tags of an audio file. A tag the file does not have is an empty string.
     */
    public static class TrackInfo {
        public String title;
        public String artist;
        public String album;
        public String year;
    }

    /**
     * Reads the four tags from a retriever whose data source is set. Runs in the background.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = readTag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = readTag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = readTag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = readTag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String readTag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A null result for an absent key becomes "" here.
        return value != null ? value : "";
    }

    /**
     * Hands the outcome of a tag read to the task's listener on the UI thread. A null retriever
     * means the file could not be read. A DownloadListener gets no tags, only the empty result.
     */
    static void deliverTags(Callback callback, HtmlFetchTask.DownloadListener listener,
            MediaMetadataRetriever retriever, TrackInfo info) {
        if (callback != null) {
            // A failed read is signalled only by the null retriever, so info is withheld then,
            // whatever it holds.
            callback.onTrackInfo(retriever != null ? info : null);
            // For example, a year tag "2004" gives 2004, while a missing year, read as "", gives
            // -1.
            callback.handleResult(retriever != null
                    ? new TrackFileInfo(info.album, info.artist, TrackFileInfo.parseYear(info.year))
                    : TrackFileInfo.empty());
            try {
                // Called last, after the two tag callbacks; an IOException from it is only
                // printed, so delivery still completes.
                callback.onMetadataLoaded(retriever);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // The retriever goes no further in this branch, so it is released before the listener
            // is told.
            release(retriever);
            listener.onDownloadFinished(DownloadResult.empty());
        }
    }

    /**
     * Tolerates null and prints failures, so callers may pass the result of a failed read.
     */
    static void release(MediaMetadataRetriever retriever) {
        if (retriever != null) {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
