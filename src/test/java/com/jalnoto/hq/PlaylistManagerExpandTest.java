/*
 * Runs the EXPAND job against each of the eight per-screen playlist manager classes, loaded by
 * name, and checks what they broadcast and store. Before each test the stub media host starts, a
 * receiver collects the manager's ERROR and PLAYLIST_EXPANDED broadcasts into one list, and the
 * manager is given an empty playlist with the screen's id by writing it to the screen's file and
 * running LOAD on it. Jobs go straight into onHandleIntent on the test thread. The main looper is
 * then idled, so the local broadcasts have reached the list before any assertion reads it.
 */
package com.jalnoto.hq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.jalnoto.hq.stubs.MediaHostServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * EXPAND as each of the eight playlist managers runs it on its own code: the expanded list reaches
 * the player, and a CANCEL that came first is reported once. The stub media host serves the feeds.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerExpandTest {

	/**
	 * The {0} name pattern labels each run with its screen, so a failure names the manager class
	 * it came from.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] { { "Audio141955" }, { "Audio141974" }, { "Audio141985" }, { "Audio141994" },
				{ "Audio141995" }, { "Audio141998" }, { "Audio142002" }, { "Audio142003" } });
	}

	/**
	 * Extra names are the same for every manager, while action and broadcast names carry the
	 * screen inside prefix.
	 */
	private static final String EXTRA = "com.jalnoto.hq.PlaylistManager.extra.";

	private final String screen;
	private final String prefix;
	private final String file;
	/**
	 * Filled on the main looper by the receiver from setUp, so it holds only what an idle of that
	 * looper has delivered.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private Application app;
	private IntentService manager;
	private MediaHostServer server;

	public PlaylistManagerExpandTest(String screen) {
		this.screen = screen;
		// For Audio141955 this is com.jalnoto.hq.Audio141955.PlaylistManager., to which action. or
		// broadcast. and a name are appended.
		this.prefix = "com.jalnoto.hq." + screen + ".PlaylistManager.";
		this.file = screen + "_playlist.json";
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Started before the manager so EXPAND can fetch the screen's feed; tearDown closes it so
		// the next run can bind the same port.
		server = MediaHostServer.start(MediaHostServer.defaultFolder(), MediaHostServer.PORT);
		IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// Each screen has its own manager class, so it is found by name; create() runs onCreate
		// but handles no intent yet.
		manager = Robolectric.buildIntentService(Class.forName("com.jalnoto.hq." + screen + "_PlaylistManager")
				.asSubclass(IntentService.class)).create().get();
		// The list the manager expands: its LOAD reads it from the screen's file.
		Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
		// The same id is sent as PLAYLIST_ID in the player's play intent below, which ties the
		// player's request to this list.
		shell.playlistId = screen + "/playlist_1";
		new Playlist.PlaylistLoader(shell.getPlaylist()).writeFile(app, file);
		handle(intent("LOAD").putExtra(EXTRA + "FILENAME", file));
	}

	@After
	public void tearDown() {
		server.close();
	}

	@Test
	public void theExpandedListReachesThePlayerWaitingForIt() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		AudioService player = Robolectric.buildService(AudioService.class).create().get();
		Intent play = new Intent(player.getPlayAction(), null, app, AudioService.class)
				.putExtra("com.jalnoto.hq.extra.TRACK_INDEX", 0)
				.putExtra("com.jalnoto.hq.extra.PLAYLIST_ID", screen + "/playlist_1")
				.putExtra("com.jalnoto.hq.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0,
						intent("LOAD").putExtra(EXTRA + "FILENAME", file), PendingIntent.FLAG_IMMUTABLE));
		player.onStartCommand(play, 0, 1);

		handle(expandIntent());
		assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 1).getAction());
		// SAVE_AFTER_EXPANDING made the manager write the expanded list to file, so reading the
		// file back gives the size the player must match.
		Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
		saved.readFile(app, file);
		assertTrue(saved.getPlaylist(app).size() > 0);
		assertEquals(saved.getPlaylist(app).size(), player.getPlaylist().size());
		// Index 0 is the TRACK_INDEX the play intent asked for.
		assertSame(player.getPlaylist().getItem(0), player.getCurrentItem());
		player.onDestroy();
	}

	@Test
	public void aCancelBeforeTheExpansionIsReportedOnce() throws Exception {
		// CANCEL arrives through onStartCommand, as it would while a job runs, and it comes before
		// EXPAND here.
		manager.onStartCommand(intent("CANCEL"), 0, 1);
		handle(expandIntent());

		// Only ERROR broadcasts count, mapped to their STATUS, so a one-element list shows the
		// cancel was reported once and not again for the EXPAND after it.
		List<String> errors = broadcasts.stream().filter(i -> i.getAction().endsWith("ERROR"))
				.map(i -> i.getStringExtra(EXTRA + "STATUS")).collect(Collectors.toList());
		assertEquals(Arrays.asList("CANCELLED_EXPANDING"), errors);
		// The status is also kept in the manager's preferences file, named after the screen, under
		// the key STATUS.
		assertEquals("CANCELLED_EXPANDING", app.getSharedPreferences("com.jalnoto.hq." + screen + ".PlaylistManager",
				Context.MODE_PRIVATE).getString("STATUS", null));
	}

	private Intent intent(String action) {
		// For EXPAND the action is prefix + action.EXPAND, and the explicit class name sends it to
		// this screen's manager.
		return new Intent(prefix + "action." + action).setClassName(app, "com.jalnoto.hq." + screen + "_PlaylistManager");
	}

	private Intent expandIntent() {
		Intent expand = intent("EXPAND").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		for (String array : new String[] { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" }) {
			// For TRACK_TYPES: lower case gives track_types, dropping track_ gives types, so the
			// array looked up is the screen name + _track_types.
			String name = screen + "_track_" + array.toLowerCase().replace("track_", "");
			// getIdentifier gives 0 when the screen has no such array, and that 0 is passed on as
			// the resource id.
			expand.putExtra(EXTRA + array + "_RES_ID", app.getResources().getIdentifier(name, "array", app.getPackageName()));
		}
		return expand;
	}

	/** Runs the intent on the manager's onHandleIntent, as its worker thread does. */
	private void handle(Intent intent) throws Exception {
		// onHandleIntent is protected and the subclass is known only by name, so reflection is
		// used to call it on the test thread.
		Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(manager, intent);
		// Idling the main looper delivers the broadcasts the job posted before the caller reads
		// broadcasts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
