/*
 * Exercises Audio142003_PlaylistManager's LOAD, SAVE, EXPAND and CANCEL by calling onHandleIntent
 * on the test thread, idling the main looper and reading the broadcasts a receiver recorded. setUp
 * registers for every broadcast the manager sends and seeds the manager's static loaded playlist
 * with an empty list under ID, which SAVE and EXPAND then act on. After each job the status is
 * read back through readStatus or the STATUS extra. The feed tests bind a local host on
 * MediaHostServer.PORT: the stub media host with or without feeds, or a raw socket that stops
 * partway through a feed.
 */
package com.jalnoto.hq;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.jalnoto.hq.stubs.MediaHostServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The playlist manager's jobs (LOAD, EXPAND, SAVE, CANCEL, status) run through one of the eight
 * near-identical managers, Audio142003_PlaylistManager, whose screen holds a feed. The stub media
 * host stands in for the feed's server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Actions and broadcasts are this prefix plus action. or broadcast. and a name; extras use
	 * EXTRA, which every manager shares.
	 */
	private static final String PREFIX = "com.jalnoto.hq.Audio142003.PlaylistManager.";
	private static final String EXTRA = "com.jalnoto.hq.PlaylistManager.extra.";
	private static final String FILE = "Audio142003_playlist.json";
	private static final String ID = "Audio142003/playlist_1";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final List<Intent> broadcasts = new ArrayList<>();
	private Application app;
	private Audio142003_PlaylistManager manager;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		manager = Robolectric.buildIntentService(Audio142003_PlaylistManager.class).create().get();
		Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
		shell.playlistId = ID;
		// The loaded playlist is static on the manager class, so it is reset here before every
		// test.
		Audio142003_PlaylistManager.setLoadedPlaylist(shell.getPlaylist());
	}

	@Test
	public void saveThenLoadRoundTripsEveryField() throws Exception {
		// UNKNOWN, because no job has written a status yet.
		assertEquals(PlaylistStatus.UNKNOWN, Audio142003_PlaylistManager.readStatus(app));
		// Audio141955's arrays only supply real items to carry through the file; the list keeps
		// the id ID.
		Playlist saved = new Playlist.PlaylistExpander(ID, "name").fromResources(app, R.array.Audio141955_track_files,
				R.array.Audio141955_track_titles, R.array.Audio141955_track_descriptions, R.array.Audio141955_track_types).getPlaylist();
		// Every public non-static String field gets its own name plus an exclamation mark, so a
		// field dropped or swapped on the way through the file fails the field loop below under
		// its own name.
		for (Field field : Playlist.class.getFields()) {
			if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers())) {
				field.set(saved, field.getName() + "!");
			}
		}
		// Values other than the defaults for the numeric and enum fields, so the round trip cannot
		// pass on defaults alone.
		saved.trackIndex = 1;
		saved.trackPosition = 2;
		saved.count = 3;
		saved.source = Playlist.PlaylistSource.AUTOMATIC;
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		saved.playbackState = AudioService.PlaybackState.Paused;
		saved.getItem(0).album = "album";
		saved.getItem(0).year = "2019";
		// The index is set before shuffle(), so the saved shuffle order starts from track 2 and
		// must come back the same.
		saved.setCurrentIndex(2);
		saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		saved.shuffle();
		Audio142003_PlaylistManager.setLoadedPlaylist(saved);

		Intent done = handle(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", done.getAction());
		assertEquals(PlaylistStatus.SAVED, Audio142003_PlaylistManager.readStatus(app));

		// With the static playlist cleared, LOAD must build a new list from the file rather than
		// hand back the saved object.
		Audio142003_PlaylistManager.setLoadedPlaylist(null);
		done = handle(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE));
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", done.getAction());
		assertEquals(saved.playlistId, done.getStringExtra(EXTRA + "PLAYLIST_ID"));
		// A successful load replaces SAVED with FRESH.
		assertEquals(PlaylistStatus.FRESH, Audio142003_PlaylistManager.readStatus(app));
		Playlist loaded = Audio142003_PlaylistManager.getLoadedPlaylist();
		// A different object, yet every public field and isEqualTo match.
		assertNotSame(saved, loaded);
		for (Field field : Playlist.class.getFields()) {
			assertEquals(field.getName(), field.get(saved), field.get(loaded));
		}
		assertTrue(loaded.isEqualTo(saved));
	}

	@Test
	public void loadReportsMissingStaleAndBadFiles() throws Exception {
		// Nothing has been saved yet, so LOAD answers NOT_FOUND in its STATUS extra.
		assertEquals("NOT_FOUND", handle(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE)).getStringExtra(EXTRA + "STATUS"));

		// Saves the empty list from setUp, only so there is a file to age.
		handle(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
		File file = app.getFileStreamPath(FILE);
		// Two days back is 2 × 86400000 = 172800000 ms, past the age a plain LOAD accepts, so it
		// answers PLAYLIST_NOT_LOADED with STALE.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
		Intent notLoaded = handle(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE));
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
		assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
		// the reload intent for AudioService accepts any age
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", handle(Audio142003_PlaylistManager.createLoadIntent(app, FILE)).getAction());

		// The file becomes an unfinished JSON object, so parsing fails and LOAD answers
		// ERROR_LOADING instead of NOT_FOUND or STALE.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("{\"playlistId\":".getBytes("UTF-8"));
		}
		assertEquals("ERROR_LOADING", handle(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE)).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandTurnsTheFeedIntoTracksThenSaves() throws Exception {
		// The host runs for this one job only; finally frees the port even when the expansion
		// throws.
		MediaHostServer server = MediaHostServer.start(MediaHostServer.defaultFolder(), MediaHostServer.PORT);
		try {
			handle(expandIntent());
		} finally {
			server.close();
		}
		// EXPANDED comes first and SAVED second, because SAVE_AFTER_EXPANDING asks for a save once
		// the list is built.
		assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		assertEquals(ID, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
		assertTrue(app.getFileStreamPath(FILE).exists());

		Playlist list = Audio142003_PlaylistManager.getLoadedPlaylist();
		// The feed this host serves for Audio142003 yields three tracks.
		assertEquals(3, list.size());
		AudioItem first = list.getItem(0);
		assertEquals("http://localhost:8765/podcast/audio142003_episode1.wav", first.uri);
		assertEquals("Story 1: The lighthouse", first.title);
		assertEquals("A keeper and a storm.", first.description);
		// An episode downloaded from the feed is cacheable, unlike the live stream of a static
		// list.
		assertTrue(first.isCacheable());
		assertEquals("Short stories read aloud.", list.description);
		assertEquals("Jalnoto HQ Readers", list.author);
		assertEquals("Arts", list.category);
		assertEquals("http://localhost:8765/images/audio142003.png", list.coverArt);
	}

	@Test
	public void expandFailsWhenTheFeedCannotBeFetched() throws Exception {
		// An empty temporary folder: the host runs on the port but has no feed to serve, so the
		// fetch fails.
		MediaHostServer server = MediaHostServer.start(temp.newFolder(), MediaHostServer.PORT);
		try {
			Intent error = handle(expandIntent());
			assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
			assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
			// Even on failure the error names the playlist the expansion was for.
			assertEquals(ID, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
		} finally {
			server.close();
		}
	}

	/**
	 * The timeout covers the 5 s wait for the connection, the 500 ms pause and the 20 s join.
	 */
	@Test(timeout = 30000)
	public void cancelStopsARunningExpansion() throws Exception {
		// a feed host that sends the start of a feed and then never goes on
		CountDownLatch connected = new CountDownLatch(1);
		List<Socket> held = new ArrayList<>();
		try (ServerSocket host = new ServerSocket()) {
			// Reuse lets bind succeed while an earlier connection on this port is still closing.
			host.setReuseAddress(true);
			host.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), MediaHostServer.PORT));
			Thread acceptor = new Thread(() -> {
				try {
					Socket socket = host.accept();
					// Kept so finally can close it; the socket stays open meanwhile, so the reader
					// keeps waiting.
					held.add(socket);
					// The header promises 100000 bytes, but only the opening of the channel is
					// sent, so the reader blocks waiting for the rest.
					socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Type: application/rss+xml\r\n"
							+ "Content-Length: 100000\r\n\r\n<rss><channel><title>t</title>").getBytes("UTF-8"));
					socket.getOutputStream().flush();
					// Counted down only after the partial body is flushed, so the test knows the
					// worker has started reading the feed.
					connected.countDown();
				} catch (Exception closed) {
					// the test is over
				}
			});
			acceptor.start();
			// EXPAND runs on its own thread because it will block on the stalled feed, leaving the
			// test thread free to send CANCEL.
			Thread worker = new Thread(() -> manager.onHandleIntent(expandIntent()));
			worker.start();
			assertTrue(connected.await(5, TimeUnit.SECONDS));
			Thread.sleep(500); // the worker is reading the feed's body now

			// CANCEL goes through onStartCommand while onHandleIntent is still busy on the worker
			// thread.
			manager.onStartCommand(intent("CANCEL"), 0, 1);
			// the JVM's HttpURLConnection may only give up at the read timeout (Android's breaks off)
			worker.join(20000);
			// Whether the read broke off or timed out, the worker must have ended within the 20 s
			// join.
			assertFalse(worker.isAlive());
		} finally {
			// Closing the held socket ends the connection even if the worker were still reading.
			for (Socket socket : held) {
				socket.close();
			}
		}
		// The worker's broadcasts reach the list only now, and the last one must be the cancel
		// error.
		shadowOf(getMainLooper()).idle();
		Intent error = broadcasts.get(broadcasts.size() - 1);
		assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
		assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
	}

	private Intent intent(String action) {
		return new Intent(PREFIX + "action." + action, null, app, Audio142003_PlaylistManager.class);
	}

	private Intent expandIntent() {
		// The Audio142003 arrays and the save flag make EXPAND build the list from the feed and
		// then save it to FILE.
		return intent("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio142003_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio142003_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio142003_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio142003_track_types)
				.putExtra(EXTRA + "FILENAME", FILE)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** Runs the intent on the manager and returns the last broadcast it sent. */
	private Intent handle(Intent intent) {
		// Called on the test thread, so the job has finished when it returns.
		manager.onHandleIntent(intent);
		shadowOf(getMainLooper()).idle();
		// An empty list makes get(-1) throw, failing the test when the job sent nothing the filter
		// matches.
		return broadcasts.get(broadcasts.size() - 1);
	}
}
