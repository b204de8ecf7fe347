/*
 * Exercises AudioCacheService end to end: each test calls a public method on the service, lets
 * ServiceHost deliver the services it starts against files served by MediaHostServer, and then
 * checks the collected local broadcasts, the cache item states and the files on disk. setUp moves
 * java.io.tmpdir into a temporary folder, writes two identical 20000-byte tracks and an HTML page,
 * and registers one receiver for every cache action. tearDown destroys all five services and
 * clears the static cache-map registry, so no test sees another's state. A broadcast is only
 * visible after the main looper is idled or a settle wait returns, so each check follows one of
 * those.
 */
package com.jalnoto.hq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.jalnoto.hq.stubs.MediaHostServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService jobs C1-C9 (jobs.md §1.5) through the real services: ServiceHost delivers the
 * started intents (FileDownloader, AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater), and the
 * stub media host on loopback serves the downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix of every cache broadcast action; the receiver's filter and received() both append a
	 * suffix to it, so it must match the actions the service sends.
	 */
	private static final String BROADCAST = "com.jalnoto.hq.AudioCache.broadcast.";
	private static final String FROM_URI = "com.jalnoto.hq.extra.FROM_URI";
	private static final String TO_PATH = "com.jalnoto.hq.extra.TO_PATH";
	private static final String FILENAME = "com.jalnoto.hq.extra.FILENAME";
	private static final String FILE = "com.jalnoto.hq.extra.FILE";
	/**
	 * Every cache file name a test registers or writes; tearDown registers null under each one so
	 * a map left in the static registry cannot leak into the next test.
	 */
	private static final String[] NAMES = { "audio_cache.dat", "other_cache.dat", "Audio141955_cache.dat", "Audio141974_cache.dat" };

	/**
	 * JUnit creates this folder before each test and deletes it afterwards, so the cache and media
	 * directories always start empty.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private MediaHostServer server;
	private ServiceHost host;
	private AudioCacheService cache;
	private String tmpdir;
	/**
	 * Body of both a.mp3 and b.mp3; downloaded and cached files are compared byte for byte against
	 * it.
	 */
	private byte[] audio;
	/**
	 * Filled by the receiver in arrival order; received() filters it by action, so index 0 of its
	 * result is always the earliest broadcast of that action.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Saved so tearDown can restore this JVM-wide property; without that, later tests would
		// keep writing into a folder that has been deleted.
		tmpdir = System.getProperty("java.io.tmpdir");
		// From here on, any code that places files under java.io.tmpdir writes inside this test's
		// temporary folder.
		System.setProperty("java.io.tmpdir", tmp.newFolder("cache").getPath());
		File media = tmp.newFolder("media");
		audio = new byte[20000];
		for (int i = 0; i < audio.length; i++) {
			// The cast wraps, so each byte holds i mod 256: index 300 holds 44. A truncated or
			// shifted copy therefore fails assertArrayEquals.
			audio[i] = (byte) i;
		}
		Files.write(new File(media, "a.mp3").toPath(), audio);
		Files.write(new File(media, "b.mp3").toPath(), audio);
		// A non-audio file; the wrong-type test expects its error message to name text/html.
		Files.write(new File(media, "page.html").toPath(), "<html></html>".getBytes());
		// Port 0 is passed here, so every address is built through server.url instead of from a
		// fixed port.
		server = MediaHostServer.start(media, 0);
		IntentFilter filter = new IntentFilter();
		// The nine actions the tests wait on; an action left out here never reaches received(),
		// and a settle on it times out.
		for (String action : new String[] { "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE",
				"LOADED", "CANCELLED", "SAVED", "ERROR" }) {
			filter.addAction(BROADCAST + action);
		}
		// An intent must carry only categories the filter lists, so adding DEFAULT lets broadcasts
		// that carry it match, while intents with no category match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		host = new ServiceHost(app);
		// The service is obtained from the same host that delivers its started intents, so the
		// workers it starts run against this instance.
		cache = host.service(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		for (Class<? extends Service> cls : List.of(AudioCacheService.class, FileDownloader.class, AudioCacheLoader.class,
				AudioCacheSaver.class, AudioCacheUpdater.class)) {
			// Destroys the service and all four workers so nothing started in one test keeps
			// running into the next.
			host.service(cls).onDestroy();
		}
		for (String name : NAMES) {
			// Registering null empties the registry entry for each name.
			AudioCacheService.registerCacheMap(name, null);
		}
		server.close();
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	/**
	 * Returns, in arrival order, the broadcasts whose action is BROADCAST plus the suffix; the
	 * list is empty when none arrived.
	 */
	private List<Intent> received(String action) {
		List<Intent> found = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if ((BROADCAST + action).equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	private boolean settleUntil(String action, int count) {
		// Runs pending work until at least count broadcasts of that action have arrived, for up to
		// 10000 ms; false means the wait timed out, which every caller asserts against.
		return host.settleUntil(() -> received(action).size() >= count, 10000);
	}

	/**
	 * Pops started-service intents off Robolectric's queue until one targets cls. The intents
	 * skipped on the way are consumed, so a later call cannot see them, and null means the queue
	 * ran out.
	 */
	private Intent nextStarted(Class<?> cls) {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(cls.getName())) {
				return intent;
			}
		}
		return null;
	}

	/** C8 set-up: a record flagged cached with its file in the cache directory. */
	private String cachedFile(String uri) throws Exception {
		// The flag goes on first so getItemPath resolves the path for a known item; the file is
		// then written there to match the flag.
		cache.setItemFlag(uri, true);
		File file = new File(cache.getItemPath(uri));
		// The cache directory may not exist yet in a fresh temporary folder.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), audio);
		return file.getPath();
	}

	@Test
	public void downloadPutsTrackInCacheAndShowsProgress() throws Exception {
		String uri = server.url("a.mp3");
		assertTrue(cache.downloadFile(uri));
		// A second download is queued so that finishing the first does not end the batch.
		assertTrue(cache.downloadFile(server.url("b.mp3")));
		// Nothing has run yet, so the item is still only queued.
		assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(uri).state);
		// Takes the first FileDownloader intent; the ACCEPT_HEADER extra asks the server for audio
		// only.
		Intent request = nextStarted(FileDownloader.class);
		assertEquals("audio/*", request.getStringExtra("com.jalnoto.hq.extra.ACCEPT_HEADER"));

		// Only the first download runs: the second keeps the notification up.
		host.service(FileDownloader.class).onHandleIntent(request);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(uri, received("DOWNLOADING").get(0).getStringExtra(FROM_URI));
		Intent downloaded = received("DOWNLOADED").get(0);
		assertEquals(cache.getItemPath(uri), downloaded.getStringExtra(TO_PATH));
		assertArrayEquals(audio, Files.readAllBytes(new File(downloaded.getStringExtra(TO_PATH)).toPath()));
		assertTrue(cache.isCached(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
		// The progress maximum equals the 20000-byte body, so it comes from the downloaded size.
		assertEquals(audio.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("a.mp3"));
	}

	@Test
	public void downloadOfWrongTypeOrMissingFileEndsInError() {
		String page = server.url("page.html");
		String missing = server.url("missing.mp3");
		cache.downloadFile(page);
		cache.downloadFile(missing);

		// Waits for both errors; the order checked below shows the page's error arrives before the
		// missing file's.
		assertTrue(settleUntil("ERROR", 2));
		for (String uri : new String[] { page, missing }) {
			assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
			assertFalse(cache.isCached(uri));
		}
		assertEquals(page, received("ERROR").get(0).getStringExtra(FILE));
		assertTrue(received("ERROR").get(0).getStringExtra("com.jalnoto.hq.extra.ERROR_MESSAGE").contains("text/html"));
		assertEquals(missing, received("ERROR").get(1).getStringExtra(FILE));
	}

	@Test
	public void downloadOfCachedTrackIsAlreadyInCache() throws Exception {
		// Setting the current file starts a load; with no audio_cache.dat yet it ends in one
		// ERROR, which is waited out so it cannot mix with later broadcasts.
		cache.setCurrentFilename("audio_cache.dat");
		assertTrue(settleUntil("ERROR", 1));
		String uri = server.url("a.mp3");
		String path = cachedFile(uri);

		// Already cached: the call still returns true, but it answers with ALREADY_IN_CACHE,
		// leaves the state at NONE and starts no FileDownloader.
		assertTrue(cache.downloadFile(uri));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(path, received("ALREADY_IN_CACHE").get(0).getStringExtra(TO_PATH));
		assertEquals(CacheItem.CacheState.NONE, cache.getCacheItem(uri).state);
		assertNull(nextStarted(FileDownloader.class));

		// That request counted no download: the next one, once done, saves the map and takes the
		// notification down.
		assertTrue(cache.downloadFile(server.url("b.mp3")));
		// SAVED arrives only once b.mp3 finishes, proving the earlier request was not counted as a
		// running download.
		assertTrue(settleUntil("SAVED", 1));
		assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
		assertTrue(shadowOf(cache).isForegroundStopped());
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
	}

	@Test
	public void downloadThenPlaySendsTheAutoplayIntent() {
		List<Intent> played = new ArrayList<>();
		// A plain context receiver is needed because the PendingIntent sends a global broadcast,
		// not a local one.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				played.add(intent);
			}
		}, new IntentFilter("com.jalnoto.hq.test.PLAY"));
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("com.jalnoto.hq.test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

		// The service is expected to send the play intent itself once the download completes; the
		// test waits up to 10000 ms for it to arrive.
		assertTrue(cache.requestDownload(server.url("a.mp3"), false, true, play));

		assertTrue(host.settleUntil(() -> !played.isEmpty(), 10000));
		assertTrue(cache.isCached(server.url("a.mp3")));
	}

	@Test
	public void cancelledDownloadIsReportedCancelled() {
		String uri = server.url("a.mp3");
		cache.downloadFile(uri);
		cache.cancelDownload(uri);
		Intent download = nextStarted(FileDownloader.class);
		Intent cancel = nextStarted(FileDownloader.class);
		assertEquals("com.jalnoto.hq.FileDownloader.action.CANCEL", cancel.getAction());

		FileDownloader downloader = host.service(FileDownloader.class);
		// The cancel is delivered with start id 1 before the download with id 2, so the URI is
		// already cancelled when the download intent is handled.
		downloader.onStartCommand(cancel, 0, 1);
		downloader.onStartCommand(download, 0, 2);

		assertTrue(host.settleUntil(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED, 10000));
		// Only the newest STATUS_CHANGE counts; earlier ones report the states the item passed
		// through.
		Intent change = received("STATUS_CHANGE").get(received("STATUS_CHANGE").size() - 1);
		assertEquals("CANCELLED", change.getStringExtra("com.jalnoto.hq.extra.STATUS"));
		assertEquals(uri, change.getStringExtra(FILE));
		// A cancelled download leaves no file at the item's path.
		assertFalse(new File(cache.getItemPath(uri)).exists());
	}

	@Test
	public void deleteRemovesCachedFile() throws Exception {
		String uri = server.url("a.mp3");
		String path = cachedFile(uri);

		assertTrue(cache.deleteFile(uri));

		// DELETED names both the URI and the path, and the file and its cached flag are gone once
		// it arrives.
		assertTrue(settleUntil("DELETED", 1));
		assertEquals(uri, received("DELETED").get(0).getStringExtra(FROM_URI));
		assertEquals(path, received("DELETED").get(0).getStringExtra(TO_PATH));
		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(uri));
	}

	@Test
	public void cacheFileIsSavedAndLoaded() {
		String uri = server.url("a.mp3");
		cache.setCurrentFilename("audio_cache.dat");
		// No file yet: the load ends in a generic error.
		assertTrue(settleUntil("ERROR", 1));
		// A load failure has no item to name, so its FILE extra is empty rather than a URI.
		assertEquals("", received("ERROR").get(0).getStringExtra(FILE));

		// A non-default state gives the saved map an entry whose survival can be checked after the
		// reload.
		cache.setItemStatus(uri, CacheItem.CacheState.QUEUED);
		// SAVE_CACHE goes through startService, so it reaches the service by the same route as any
		// other started intent.
		app.startService(new Intent("com.jalnoto.hq.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
		assertTrue(settleUntil("SAVED", 1));
		assertEquals("audio_cache.dat", received("SAVED").get(0).getStringExtra(FILENAME));
		assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

		// A fresh service with nothing registered reads the file back.
		cache.onDestroy();
		// Destroying the service and clearing the registry forces the fresh service to read the
		// file from disk instead of reusing the map still held in the static registry.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		fresh.setCurrentFilename("audio_cache.dat");
		assertTrue(settleUntil("LOADED", 1));
		assertEquals("audio_cache.dat", received("LOADED").get(0).getStringExtra(FILENAME));
		// QUEUED survived the save and load round trip.
		assertEquals(CacheItem.CacheState.QUEUED, fresh.getCacheItem(uri).state);
		fresh.onDestroy();
	}

	@Test
	public void mergeAndDeleteTakesInOldFileAndSkipsMissingOnes() throws Exception {
		String oldUri = server.url("a.mp3");
		String newUri = server.url("b.mp3");
		AudioCacheMap old = new AudioCacheMap(16, null);
		old.setState(oldUri, CacheItem.CacheState.DOWNLOADED);
		// The old map is written to the app's files directory, where the merge looks for it.
		old.save(app, "Audio141955_cache.dat");
		// This entry exists only in the current map, so the merge must keep entries from both
		// sides.
		cache.setItemStatus(newUri, CacheItem.CacheState.QUEUED);

		cache.requestMergeAndDelete("Audio141955_cache.dat");

		assertTrue(settleUntil("LOADED", 1));
		assertEquals("Audio141955_cache.dat", received("LOADED").get(0).getStringExtra(FILENAME));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(oldUri).state);
		assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(newUri).state);
		// The merged file is deleted only after its entries are taken in.
		assertTrue(host.settleUntil(() -> !app.getFileStreamPath("Audio141955_cache.dat").exists(), 10000));

		// A missing file is marked, so the next request for it, like one for the merged file, starts nothing.
		cache.requestMergeAndDelete("Audio141974_cache.dat");
		// A missing file is recorded in shared preferences under notfound_ plus its name.
		assertTrue(host.settleUntil(() -> app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
				.getBoolean("notfound_Audio141974_cache.dat", false), 10000));
		cache.requestMergeAndDelete("Audio141974_cache.dat");
		cache.requestMergeAndDelete("Audio141955_cache.dat");
		// Neither repeat request starts any service, not even the loader.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void itemStatusIsBroadcastAndFileNameResolvesToItsPath() {
		String uri = server.url("a.mp3");

		cache.setItemStatus(uri, CacheItem.CacheState.PLAYING);
		// The status broadcast is posted, so it appears only after the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();

		Intent change = received("STATUS_CHANGE").get(0);
		assertEquals("PLAYING", change.getStringExtra("com.jalnoto.hq.extra.STATUS"));
		assertEquals(uri, change.getStringExtra(FILE));
		CacheItem item = cache.getCacheItem(uri);
		assertEquals(CacheItem.CacheState.PLAYING, item.state);
		// getItemPath accepts either the URI or the item's bare file name and gives the same path.
		assertEquals(cache.getItemPath(uri), cache.getItemPath(item.fileName));
		// The path is the cache directory joined with the item's file name.
		assertEquals(new File(cache.getCacheDirectory(), item.fileName).getPath(), cache.getItemPath(uri));
	}

	@Test
	public void downloadForAnotherCacheFileIsHandedToTheUpdater() {
		String uri = server.url("a.mp3");
		cache.setCurrentFilename("other_cache.dat");
		// The request is made while other_cache.dat is current and the file is switched right
		// after, so the result goes through the updater into that map while audio_cache.dat never
		// gets the item.
		cache.downloadFile(uri);
		cache.setCurrentFilename("audio_cache.dat");

		assertTrue(host.settleUntil(() -> !received("DOWNLOADED").isEmpty(), 10000));

		assertEquals(uri, received("DOWNLOADED").get(0).getStringExtra(FROM_URI));
		assertTrue(AudioCacheService.getCacheMap("other_cache.dat").isCached(uri));
		assertFalse(cache.containsItem(uri));
	}
}
