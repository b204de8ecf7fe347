/*
 * A TrackInfoTask that fetches the status page in the background and hands the outcome to a
 * DownloadListener. doInBackground stores the uri and page text in fields and returns either a
 * DownloadResult or one of the int codes. onPostExecute reads those fields and branches on the
 * result's type. The fields are overwritten on each run, so one instance serves one execution.
 */
package com.jalnoto.hq;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from its Shoutcast v1 server page /7.html, e.g.
 * {@code <html><body>12,1,40,100,9,128,Artist - Song</body></html>} (current listeners, stream
 * status, peak, max and unique listeners, bitrate, song title). Executed with the stream's URL;
 * the page is read from the same scheme, host and port.
 */
public class HtmlFetchTask extends TrackInfoTask<String> {

    /** Fetching the page failed. */
    static final int FETCH_FAILED = -1;
    /** The page is not a Shoutcast status page. */
    static final int UNPARSEABLE = -3;

    /**
     * The lazy group with DOTALL takes the text of the first body element, even across line
     * breaks.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Receives the outcome on the UI thread: first onHtmlFetchTaskCompleted, then either
     * onDownloadFinished or onDownloadStatus.
     */
    public interface DownloadListener {

        default void onDownloadFinished(DownloadResult result) {
        }

        /**
         * The page could not be used. uri is the stream's uri the task was executed with, code -1
         * (fetch failed) or -3 (page not parseable). Without an override the listener gets
         * DownloadResult.empty(), so it still closes its wait dialog.
         */
        default void onDownloadStatus(String uri, int code) {
            onDownloadFinished(DownloadResult.empty());
        }

        /**
         * The page's text, or null when it could not be fetched.
         */
        default void onHtmlFetchTaskCompleted(String html) {
        }
    }

    private final DownloadListener listener;
    private String uri;
    /**
     * Both fields are written by doInBackground and read in onPostExecute. html stays null when
     * the fetch fails.
     */
    private String html;

    public HtmlFetchTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        uri = urls[0];
        try {
            html = fetch(new URL(new URL(uri), "/7.html"));
        } catch (IOException e) {
            e.printStackTrace();
            return FETCH_FAILED;
        }
        DownloadResult result = parse(html);
        // A page without a body element, or without seven fields whose first six are integers,
        // becomes UNPARSEABLE.
        return result != null ? result : UNPARSEABLE;
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onHtmlFetchTaskCompleted(html);
        if (result instanceof DownloadResult) {
            listener.onDownloadFinished((DownloadResult) result);
        } else {
            // The cast holds because doInBackground returns only a DownloadResult or an int code.
            listener.onDownloadStatus(uri, (Integer) result);
        }
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Shoutcast v1 servers send the status page only to browsers; other clients get the
        // stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            // Any final status other than 200 is treated as a failed fetch.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The body's seven comma-separated fields; the song title may itself hold commas. Null when
     * the page has no such body.
     */
    static DownloadResult parse(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return null;
        }
        // Limit 7 keeps further commas inside the title: "12,1,40,100,9,128,Artist, Band - Song"
        // gives the title "Artist, Band - Song". Only the numeric fields are trimmed.
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new DownloadResult(Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            // A non-integer in any of the first six fields rejects the whole page.
            return null;
        }
    }
}
