/*
 * Checks that a CANCEL sent while AudioCacheLoader is reading a cache file ends that load with the
 * CANCELLED broadcast and leaves no cache map for the file. A named pipe makes the load block
 * after one line. That lets the test thread cancel while a worker thread runs onHandleIntent.
 * Afterwards, the queued CANCEL and an intent without extras go straight to onHandleIntent, and
 * the recorded broadcasts are compared. The test needs a host with the mkfifo command.
 */
package com.jalnoto.hq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheLoader job L2 (jobs.md §1.6): CANCEL stops a load in progress. The load of L1 runs in
 * AudioCacheServiceTest through AudioCacheService.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheLoaderTest {

	/**
	 * The prefix shared by the loader's action and broadcast names; the suffixes are appended
	 * below.
	 */
	private static final String LOADER = "com.jalnoto.hq.AudioCacheLoader.";

	@Test
	public void cancelStopsTheLoadInProgress() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		List<String> actions = new ArrayList<>();
		// All four outcome broadcasts are caught, so an unexpected LOADED or FILE_NOT_FOUND shows
		// up in the final assertion.
		IntentFilter filter = new IntentFilter(LOADER + "broadcast.LOADED");
		filter.addAction(LOADER + "broadcast.CANCELLED");
		filter.addAction(LOADER + "broadcast.FILE_NOT_FOUND");
		filter.addAction(LOADER + "broadcast.ERROR");
		// Lets broadcasts that carry CATEGORY_DEFAULT match this filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Records the action and the file name as one string, so the assertion also checks
				// which file each broadcast names; a missing extra shows as null.
				actions.add(intent.getAction() + " " + intent.getStringExtra("com.jalnoto.hq.extra.FILENAME"));
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// A pipe for a cache file: the load waits on it until the test has sent CANCEL.
		File pipe = app.getFileStreamPath("slow_cache.dat");
		pipe.getParentFile().mkdirs();
		// waitFor ensures the pipe exists before the loader tries to open it.
		new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
		// Only create() runs; the intents are then given directly to onHandleIntent and
		// onStartCommand rather than through the service's own queue.
		ServiceController<AudioCacheLoader> controller = Robolectric.buildService(AudioCacheLoader.class).create();
		AudioCacheLoader loader = controller.get();
		Intent load = new Intent(app, AudioCacheLoader.class).putExtra("com.jalnoto.hq.extra.FILENAME", "slow_cache.dat");
		Intent cancel = new Intent(LOADER + "action.CANCEL", null, app, AudioCacheLoader.class);
		// Opening a pipe for reading blocks until a writer opens it, so the worker waits until the
		// FileOutputStream below is created.
		Thread worker = new Thread(() -> loader.onHandleIntent(load));
		worker.start();

		try (FileOutputStream out = new FileOutputStream(pipe)) {
			// One tab-separated line; keeping the pipe open leaves the reader waiting for more
			// rather than reaching end of file.
			out.write("http://localhost/a.mp3\ta.mp3\ttrue\tDOWNLOADED\t0\n".getBytes(StandardCharsets.UTF_8));
			// The load reads that line and waits for the next one.
			Thread.sleep(200);
			// Called on the test thread while the worker is still busy with the load.
			loader.onStartCommand(cancel, 0, 1);
			// As Android does after stopSelf(), while the load still runs.
			controller.destroy();
		}
		// The end of the try closed the writer, so the reader is no longer blocked; join gives up
		// after 10 seconds rather than hanging the test.
		worker.join(10000);
		// The CANCEL stays queued and reaches onHandleIntent after the load: it loads nothing.
		loader.onHandleIntent(cancel);
		// A request that carries no extras at all ends in the ERROR broadcast.
		loader.onHandleIntent(new Intent(app, AudioCacheLoader.class));
		// Local broadcasts are posted to the main looper, so it is drained before the list is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();

		// Exactly two broadcasts are expected: CANCELLED for the pipe load, then ERROR with no
		// file name; the CANCEL handled afterwards sends none.
		assertEquals(List.of(LOADER + "broadcast.CANCELLED slow_cache.dat", LOADER + "broadcast.ERROR null"), actions);
		// The one line already read is not kept as a cache map for the cancelled file.
		assertNull(AudioCacheService.getCacheMap("slow_cache.dat"));
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}
}
