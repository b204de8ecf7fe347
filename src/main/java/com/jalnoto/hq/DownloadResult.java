/*
 * Holds the seven values parsed from one Shoutcast status page as final fields.
 * HtmlFetchTask.parse builds instances through the package-private constructor, and one shared
 * instance of all zeros with an empty title stands for "no data".
 */
package com.jalnoto.hq;

/**
 * The status of a live stream's Shoutcast server, read by HtmlFetchTask. empty() is the shared
 * "no stream data" value, compared by identity.
 */
public class DownloadResult {

    /**
     * Built only once, so callers can test a result against empty() with ==. Its zero streamStatus
     * also reads as offline.
     */
    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 0 when the stream is offline. */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    DownloadResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static DownloadResult empty() {
        return EMPTY;
    }

    /**
     * The song the stream is playing; never null, empty when unknown.
     */
    public String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
