/*
 * Runs the HTML, asset and remote track-info tasks under Robolectric against a loopback media
 * server and shadowed metadata. Every listener call is appended to one list, so each test checks
 * which methods ran, in what order and with what. Metadata is registered on
 * ShadowMediaMetadataRetriever beforehand, so no real audio is decoded. Failures show up as nulls
 * and shared empty results, not exceptions.
 */
package com.jalnoto.hq;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.jalnoto.hq.stubs.MediaHostServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The track-info tasks as the screens and helper classes use them: each delivers its result or
 * its failure to the listener it was given, on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** What the listeners received, in order. */
    private final List<Object> calls = new ArrayList<>();

    /**
     * Records the page text (null when nothing was read), the parsed result, and for errors the
     * URI and code joined by a space, so one string checks both.
     */
    private final HtmlFetchTask.DownloadListener downloadListener = new HtmlFetchTask.DownloadListener() {
        @Override
        public void onHtmlFetchTaskCompleted(String html) {
            calls.add(html);
        }

        @Override
        public void onDownloadFinished(DownloadResult result) {
            calls.add(result);
        }

        @Override
        public void onDownloadStatus(String uri, int code) {
            calls.add(uri + " " + code);
        }
    };

    /**
     * Records the three Callback deliveries of the metadata tasks in order: string tags, the
     * parsed TrackFileInfo, then the retriever.
     */
    private final TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
        @Override
        public void onTrackInfo(TrackInfoTask.TrackInfo info) {
            calls.add(info);
        }

        @Override
        public void handleResult(TrackFileInfo info) {
            calls.add(info);
        }

        @Override
        public void onMetadataLoaded(MediaMetadataRetriever retriever) {
            calls.add(retriever);
        }
    };

    /** Idles the main looper until the task has delivered its result. */
    private static void await(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // A ten-second cap makes a task that never finishes fail the test instead of hanging it.
        long deadline = System.currentTimeMillis() + 10000;
        // AsyncTask reports FINISHED only after onPostExecute has run on the main thread, so
        // leaving this loop means the listener has already been called.
        while (task.getStatus() != AsyncTask.Status.FINISHED) {
            assertTrue("task still running", System.currentTimeMillis() < deadline);
            // The result is posted to the main looper, which runs queued messages only when idled
            // here; without this the loop would time out.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void htmlFetchTaskReadsTheStreamServerStatusPage() throws Exception {
        // A WAV stream file at 16000 bytes/s: the stub reports 128 kbit/s and the title "stream".
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The byte rate 16000 lands at offset 28 (4+4+4+4+4+2+2+4 bytes precede it), which the
        // server reads, giving 16000*8/1000 = 128 kbit/s.
        header.put("RIFF".getBytes()).putInt(36).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(0);
        try (FileOutputStream out = new FileOutputStream(temp.newFile("stream.wav"))) {
            out.write(header.array());
        }
        try (MediaHostServer server = MediaHostServer.start(temp.getRoot(), 0)) {
            HtmlFetchTask task = new HtmlFetchTask(downloadListener);
            task.execute(server.url("/stream"));
            await(task);
        }

        assertEquals(2, calls.size());
        // The fields are current, status, peak, max, unique, bitrate and title. Nobody opened
        // /stream, so the counts are 0, and status is 1 because stream.wav exists.
        assertEquals("<html><body>0,1,0,32,0,128,stream</body></html>", calls.get(0));
        DownloadResult result = (DownloadResult) calls.get(1);
        assertEquals(0, result.currentListeners);
        assertEquals(1, result.streamStatus);
        assertEquals(MediaHostServer.MAX_LISTENERS, result.maxListeners);
        assertEquals(128, result.bitrate);
        assertEquals("stream", result.getSongTitle());
    }

    @Test
    public void htmlFetchTaskHandsTheStreamUriAndACodeToTheErrorMethod() throws Exception {
        // Nothing listens on the port of a closed server: the fetch fails (-1).
        MediaHostServer closed = MediaHostServer.start(temp.getRoot(), 0);
        // The URL is taken before closing, so its port is known but nothing accepts connections
        // there.
        String refused = closed.url("/stream");
        closed.close();
        HtmlFetchTask task = new HtmlFetchTask(downloadListener);
        task.execute(refused);
        await(task);

        // A server whose /7.html is not a status page: unparseable (-3).
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        byte[] page = "<html><body>Server offline</body></html>".getBytes(StandardCharsets.UTF_8);
        other.createContext("/7.html", exchange -> {
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        other.start();
        // Only /7.html is answered, yet its page reaches the listener, so the task fetches the
        // host's status page rather than the given path.
        String unparseable = "http://localhost:" + other.getAddress().getPort() + "/live";
        try {
            task = new HtmlFetchTask(downloadListener);
            task.execute(unparseable);
            await(task);
        } finally {
            other.stop(0);
        }

        // Each failure still delivers the page text first (null when nothing was read), then the
        // URI with -1 for a failed connection or -3 for a page that does not parse.
        assertNull(calls.get(0));
        assertEquals(refused + " -1", calls.get(1));
        assertEquals("<html><body>Server offline</body></html>", calls.get(2));
        assertEquals(unparseable + " -3", calls.get(3));
        assertEquals(4, calls.size());

        // A listener without an error method of its own is still answered, with the empty result.
        new HtmlFetchTask.DownloadListener() {
            @Override
            public void onDownloadFinished(DownloadResult result) {
                calls.add(result);
            }
        }.onDownloadStatus(unparseable, -3);
        // Only onDownloadFinished is overridden, so the interface's status method is a default;
        // assertSame shows it forwards the very instance DownloadResult.empty() returns.
        assertSame(DownloadResult.empty(), calls.get(4));
    }

    @Test
    public void assetFetchTaskReadsTheAssetTagsForEitherListener() throws Exception {
        AssetFileDescriptor asset = openAsset("tagged.wav");
        // The shadow looks metadata up by data source, so only a task that opens this descriptor
        // at offset 0 with the full length gets these tags.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        AssetFetchTask task = new AssetFetchTask(callback);
        task.execute(asset);
        await(task);

        // The string year "1999" reaches TrackFileInfo parsed as the int 1999; the third call
        // hands over the retriever, whose title is read back.
        TrackInfoTask.TrackInfo info = (TrackInfoTask.TrackInfo) calls.get(0);
        assertEquals("Song", info.title);
        assertEquals("Band", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);
        TrackFileInfo fileInfo = (TrackFileInfo) calls.get(1);
        assertEquals("Album", fileInfo.album);
        assertEquals("Band", fileInfo.artist);
        assertEquals(1999, fileInfo.year);
        assertEquals("Song", ((MediaMetadataRetriever) calls.get(2))
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));

        // A DownloadListener (the screens that show no tags) gets the empty result.
        calls.clear();
        // With a DownloadListener the task makes one call, the shared empty DownloadResult. It
        // arrives through onDownloadFinished, since this listener's onDownloadStatus would have
        // added a string.
        task = new AssetFetchTask(downloadListener);
        task.execute(openAsset("other.wav"));
        await(task);
        assertEquals(1, calls.size());
        assertSame(DownloadResult.empty(), calls.get(0));
    }

    @Test
    public void assetFetchTaskReportsAnAssetItCannotRead() throws Exception {
        AssetFileDescriptor asset = openAsset("broken.wav");
        // The registered exception makes the shadow retriever throw when the task sets this
        // source.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(asset.getFileDescriptor(), 0, asset.getLength()),
                new IllegalArgumentException("not an audio file"));
        AssetFetchTask task = new AssetFetchTask(callback);
        task.execute(asset);
        await(task);

        // A failed read still makes all three calls: null tags, the shared empty TrackFileInfo and
        // a null retriever.
        assertEquals(3, calls.size());
        assertNull(calls.get(0));
        assertSame(TrackFileInfo.empty(), calls.get(1));
        assertNull(calls.get(2));
    }

    @Test
    public void remoteInfoTaskReadsTheTagsOfARemoteFile() throws Exception {
        // The tags come from the shadow, registered under this URL with an empty header map.
        try (MediaHostServer server = MediaHostServer.start(temp.getRoot(), 0)) {
            String url = server.url("/episode.mp3");
            DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
            RemoteInfoTask task = new RemoteInfoTask(callback);
            task.execute(url);
            await(task);
        }

        TrackInfoTask.TrackInfo info = (TrackInfoTask.TrackInfo) calls.get(0);
        assertEquals("Host", info.artist);
        assertEquals("2020", info.year);
        // A tag the file lacks is empty, never null.
        assertEquals("", info.album);
        assertEquals(2020, ((TrackFileInfo) calls.get(1)).year);
        assertNotNull(calls.get(2));
    }

    private AssetFileDescriptor openAsset(String name) throws Exception {
        // newFile fails on a name that already exists, so the names within one test must differ.
        // The 64 zero bytes only give the descriptor a length.
        File file = temp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        return new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
    }
}
