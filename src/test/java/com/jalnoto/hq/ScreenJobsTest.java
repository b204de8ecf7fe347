/*
 * Drives each of the eight screens end to end: the activity is built from its launcher intent, its
 * RecyclerView rows are clicked or given context menus, and the test waits through ServiceHost
 * until AudioService, AudioCacheService and the playlist managers have done their part. The
 * parameter table gives each screen's feed flag and differences, and the tests branch on feed and
 * differs. Each run starts the stub media host, gives every asset the same tags, launches the
 * screen and waits for all its rows. closeScreen tears all of it down so nothing registered in one
 * run hears the next.
 */
package com.jalnoto.hq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalnoto.hq.stubs.MediaHostServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The jobs of jobs.md §1.1 that the eight screens run through their own code, each started from
 * the screen's launcher intent with the stand-in media host on port 8765 and a ServiceHost playing
 * Android's part. Static screens hold asset, file and stream rows; feed screens hold the file rows
 * their playlist manager expands from the feed. Where a screen differs (jobs.md §1.2 and the
 * names decisions.md §1 keeps), the table says so and the test asserts the screen's own way.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ScreenJobsTest {

	/**
	 * Screen, feed list (else a static list: assets, files, a stream), and where it differs:
	 * noTags - its track info shows no file tags (jobs.md §1.2); tagTitle - the track info title
	 * is the file's title tag; assetErrorText - an asset that can't be opened says
	 * unable_to_get_audio_file (§1.2); streamErrorKeepsProgress - a stream page that can't be
	 * fetched leaves the progress dialog up (AudioLoadCallback: "Errors never show the dialog");
	 * shareNoWebLink - the share text adds the uri of local tracks only (isLocal, decisions.md
	 * §1); noAutoPlayAfterLoad - AutoPlayTrack waits for a preparing player once the feed has
	 * loaded (isPreparing, decisions.md §1).
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// The third column is split on spaces, so Audio141998 carries both tagTitle and
		// shareNoWebLink.
		return Arrays.asList(new Object[][] {
			{ "Audio141955", false, "assetErrorText" },
			{ "Audio141974", true, "tagTitle" },
			{ "Audio141985", false, "streamErrorKeepsProgress" },
			{ "Audio141994", true, "noAutoPlayAfterLoad" },
			{ "Audio141995", false, "noTags" },
			{ "Audio141998", true, "tagTitle shareNoWebLink" },
			{ "Audio142002", false, "noTags" },
			{ "Audio142003", true, "noTags" },
		});
	}

	/**
	 * The tags the shadow tag reader returns for every source passed to addTags; the track info
	 * dialog is checked against them.
	 */
	private static final String TITLE = "HQ Song";
	private static final String ARTIST = "HQ Band";
	private static final String ALBUM = "HQ Album";
	private static final String YEAR = "2019";

	private final String screen;
	private final boolean feed;
	private final List<String> differences;

	private Application app;
	private MediaHostServer server;
	private ServiceHost host;
	private AudioService player;
	private AudioCacheService cache;
	/**
	 * launch replaces it, destroying the previous screen first, when a test relaunches with
	 * another intent.
	 */
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	/** Rows the list held as soon as the screen was up, before any service ran. */
	private int rowsAtOnce;

	public ScreenJobsTest(String screen, boolean feed, String differences) {
		this.screen = screen;
		this.feed = feed;
		this.differences = Arrays.asList(differences.split(" "));
	}

	@Before
	public void startScreen() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Up before the screen launches, since a feed screen starts loading from it as soon as it
		// appears.
		server = startServer();
		// player and cache are the services the host runs for the screen, so tests read their
		// state directly.
		host = new ServiceHost(app);
		player = host.service(AudioService.class);
		cache = host.service(AudioCacheService.class);
		// The device's tag reader: every asset file and every remote file carries these tags.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// Every file descriptor source maps to the one data source asset, so this single call tags
		// every asset the screen opens.
		addTags(DataSource.toDataSource("asset"));
		launch(launcherIntent());
	}

	@After
	public void closeScreen() {
		if (controller != null) {
			// Lifecycle in device order, so the screen tears down its registrations as it would on
			// a device.
			controller.pause().stop().destroy();
		}
		// The services and the cache map end with the test, as with the app's process: what
		// they registered must not hear the next test's broadcasts.
		player.onDestroy();
		cache.onDestroy();
		// The cache map is registered on the class, so it is cleared or its items would carry into
		// the next run.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		// Null only if setUp failed before the host started.
		if (server != null) {
			server.close();
		}
		// Drops the file descriptor transform and the data sources set up for this run.
		DataSource.reset();
	}

	// S1 (+ S12, S19, S21): the list shows at once or through the playlist manager (LOAD, else
	// EXPAND from the feed, then SAVE); only feed lists offer refresh, and they survive a restart.
	@Test
	public void listShowsTheTracks() throws Exception {
		// Feed screens show no rows until the manager has loaded or expanded, so rowsAtOnce is 0
		// for them; static screens show every title at once.
		assertEquals(feed ? 0 : expectedTitles().size(), rowsAtOnce);
		assertEquals(expectedTitles(), rowTitles());
		assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		assertEquals(feed, toolbar.getMenu().findItem(R.id.refresh) != null);
		if (feed) {
			File saved = new File(app.getFilesDir(), screen + "_playlist.json");
			SharedPreferences manager = app.getSharedPreferences("com.jalnoto.hq." + screen + ".PlaylistManager", Context.MODE_PRIVATE);
			// The manager stores SAVED in its preferences after saving; waiting for both the file
			// and the status means the restart below loads that copy.
			settle(() -> saved.isFile() && "SAVED".equals(manager.getString("STATUS", null)));

			List<String> heard = new ArrayList<>();
			String prefix = "com.jalnoto.hq." + screen + ".PlaylistManager.broadcast.";
			BroadcastReceiver ear = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Strips the prefix, so heard holds plain names such as PLAYLIST_SAVED.
					heard.add(intent.getAction().substring(prefix.length()));
				}
			};
			IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
			filter.addAction(prefix + "PLAYLIST_EXPANDED");
			filter.addAction(prefix + "PLAYLIST_SAVED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(app).registerReceiver(ear, filter);

			// Kept for an identity check: a list loaded after the restart holds new item objects.
			AudioItem shown = item(0);
			// Stopping the screen makes the manager save again; the restart waits for that save.
			controller.pause().stop();
			settle(() -> heard.contains("PLAYLIST_SAVED"));
			controller.restart().start().resume();
			// item(0) != shown proves the rows now come from the reloaded list rather than the one
			// kept in memory.
			settle(() -> heard.contains("PLAYLIST_LOADED") && item(0) != shown);
			assertEquals(expectedTitles(), rowTitles());

			heard.clear();
			shadowOf(activity).clickMenuItem(R.id.refresh);
			// Refresh runs EXPAND again with a save after it, so the last PLAYLIST_SAVED must come
			// after PLAYLIST_EXPANDED.
			settle(() -> heard.contains("PLAYLIST_EXPANDED") && heard.lastIndexOf("PLAYLIST_SAVED") > heard.indexOf("PLAYLIST_EXPANDED"));
			assertEquals(expectedTitles(), rowTitles());
			// Unregistered here so it never hears broadcasts from other tests.
			LocalBroadcastManager.getInstance(app).unregisterReceiver(ear);
		}
	}

	// S2 (+ S8): a tap on a row plays it; the player's broadcasts show it on screen.
	@Test
	public void tappingARowPlaysIt() {
		// Row 1 rather than 0, so the check shows the tapped row played and not just the first
		// one.
		row(1).performClick();
		settle(() -> player.isPlaying());
		assertEquals(item(1).uri, player.getCurrentItem().uri);
		assertEquals(item(1).title, text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		assertEquals("2:00", text(R.id.time_total));
		// The playing row is drawn activated.
		assertTrue(row(1).isActivated());
	}

	// S3-S7: play, pause, previous, next, seek and stop (the music_controls button, J5, and the
	// options item).
	@Test
	public void controlsDriveThePlayer() {
		row(0).performClick();
		settle(() -> player.isPlaying());

		view(R.id.pause).performClick();
		settle(() -> player.isPaused());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		// Paused for 600 ms, the current-time label has been hidden; it shows again once play
		// resumes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
		view(R.id.play).performClick();
		settle(() -> player.isPlaying() && view(R.id.pause).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

		view(R.id.next).performClick();
		settle(() -> player.isPlaying() && item(1).uri.equals(player.getCurrentItem().uri));
		assertEquals(item(1).title, text(R.id.track_title));
		view(R.id.prev).performClick();
		settle(() -> player.isPlaying() && item(0).uri.equals(player.getCurrentItem().uri));
		assertEquals(item(0).title, text(R.id.track_title));

		SeekBar seekBar = (SeekBar) view(R.id.seekbar);
		// Calls the listener as though the user dragged to 30000 ms (fromUser true); the player
		// must land within the next second.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		idle();
		assertTrue(player.getCurrentPosition() >= 30000 && player.getCurrentPosition() < 31000);
		// 30000 ms shows as 0:30.
		assertEquals("0:30", text(R.id.time_current));

		view(R.id.stop).performClick();
		settle(() -> player.isStopped());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals("0:00", text(R.id.time_current));
		// After stop, the title is empty or shows the no_track text.
		assertNoTrackTitle();

		view(R.id.play).performClick();
		settle(() -> player.isPlaying());
		// The options item stop does what the button does.
		shadowOf(activity).clickMenuItem(R.id.stop);
		settle(() -> player.isStopped());
	}

	// S9, S10: shuffle and repeat, from the indicators and the options menu, are kept in the
	// preferences, reach the player, and the icons follow.
	@Test
	public void shuffleAndRepeatAreKept() {
		// Modes live in AudioActivity's preferences, a file name no screen varies.
		SharedPreferences prefs = app.getSharedPreferences("com.jalnoto.hq.AudioActivity", Context.MODE_PRIVATE);
		ImageView shuffle = (ImageView) view(R.id.indicator_shuffle);
		ImageView repeat = (ImageView) view(R.id.indicator_repeat);
		// The tint with shuffle off, read before any click, to compare against after each toggle.
		Object shuffleOffTint = shuffle.getColorFilter();

		shuffle.performClick();
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		assertFalse(shuffleOffTint.equals(shuffle.getColorFilter()));
		shuffle.performClick();
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(shuffleOffTint, shuffle.getColorFilter());

		// Each click moves repeat on: OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with
		// its own toast each time.
		repeat.performClick();
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		// getCreatedFromResId names the drawable the icon was made from, so the icon is checked
		// along with the mode.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		repeat.performClick();
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		repeat.performClick();
		assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
		assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

		// The menu items set a mode directly instead of stepping through them.
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
	}

	// S11, S16: share what's playing (options) and share a row (context menu).
	@Test
	public void sharesWhatIsPlayingAndARow() {
		// A remote file row, so the shared text can carry a web uri.
		int row = fileRow();
		row(row).performClick();
		settle(() -> player.isPlaying());
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// With shareNoWebLink the link is empty; otherwise a space and the uri follow the text.
		String link = differs("shareNoWebLink") ? "" : " " + item(row).uri;
		assertEquals(app.getString(R.string.listening_to, item(row).title) + link, send.getStringExtra(Intent.EXTRA_TEXT));

		// Group 4 is the row menu's share item.
		choose(rowMenu(row, 4));
		send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// Here title and link go into listening_to together as its argument, unlike the options
		// share above, which appends the link after the formatted text.
		assertEquals(app.getString(R.string.listening_to, item(row).title + link), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	// S14: track info for an asset, a remote file and a live stream: the progress dialog (3),
	// then the info dialog (2) with the tags the device's tag reader gives, or the stream's
	// Shoutcast status.
	@Test
	public void showsTrackInfo() {
		// Only assets got tags in setUp, so the remote file's uri gets them here.
		addTags(DataSource.toDataSource(item(fileRow()).uri));
		// Feed lists hold only remote files, so only that row is checked; static lists check an
		// asset, a file and the stream.
		List<Integer> rows = feed ? Arrays.asList(fileRow()) : Arrays.asList(0, fileRow(), streamRow());
		for (int row : rows) {
			AudioItem item = item(row);
			Dialog info = trackInfo(row);
			boolean stream = item.trackType.isLiveStream();
			// With tagTitle a file shows the title tag, while a stream keeps its item title.
			assertTrue(text(info, R.id.title_text).startsWith(differs("tagTitle") && !stream ? TITLE : item.title));
			assertEquals(item.description, text(info, R.id.description_text));
			if (item.trackType.isLiveStream()) {
				assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
				assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_text).getVisibility());
				assertTrue(text(info, R.id.shoutcast_text).contains(app.getString(R.string.metadata_status_online)));
				assertTrue(text(info, R.id.shoutcast_text).contains(
						app.getString(R.string.metadata_max_listeners, MediaHostServer.MAX_LISTENERS)));
			} else if (!differs("noTags")) {
				assertEquals(ARTIST, text(info, R.id.artist_text));
				assertEquals(ALBUM, text(info, R.id.album_text));
				assertEquals(YEAR, text(info, R.id.year_text));
				assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
			} else {
				assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
				assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
			}
			// The positive button closes the info dialog.
			press(info, DialogInterface.BUTTON_POSITIVE);
			assertFalse(info.isShowing());
		}
	}

	// S14 error paths: a cancelled progress dialog shows nothing; a file the tag reader can't read
	// shows title and description only; a stream whose server is down shows no status, and that
	// page is not asked for again; an asset that can't be opened still gets its dialog.
	@Test
	public void trackInfoErrorPaths() throws Exception {
		// A paused executor holds the tag reader's task until runAll, so the cancel lands while it
		// is still pending.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		choose(rowMenu(fileRow(), 6));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		progress.cancel();
		idle();
		// The task finishes after the cancel; its result must open no info dialog.
		background.runAll();
		host.settle(300);
		assertFalse(progress.isShowing());
		// The progress dialog, id 3, is gone, and no info dialog followed.
		assertNull(shadowOf(activity).getDialogById(3));
		assertSame(progress, ShadowDialog.getLatestDialog());
		// Back to the default executor for the rest of the test.
		ShadowPausedAsyncTask.overrideExecutor(null);

		AudioItem file = item(fileRow());
		// The tag reader throws for this uri, so the dialog falls back to title and description.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.uri),
				new IllegalArgumentException("not an audio file"));
		Dialog info = trackInfo(fileRow());
		assertEquals(file.title, text(info, R.id.title_text));
		assertEquals(file.description, text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		info.dismiss();

		if (!feed) {
			AudioItem stream = item(streamRow());
			// With the host closed, the stream's status page cannot be fetched.
			server.close();
			if (!differs("streamErrorKeepsProgress")) {
				info = trackInfo(streamRow());
				assertEquals(stream.title, text(info, R.id.title_text));
				assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
				info.dismiss();
			} else {
				choose(rowMenu(streamRow(), 6));
				progress = ShadowDialog.getLatestDialog();
				// Two seconds with no change: the progress dialog is still the latest one and
				// still showing.
				host.settle(2000);
				assertSame(progress, ShadowDialog.getLatestDialog());
				assertTrue(progress.isShowing());
				progress.cancel();
				idle();
			}
			// With the host up again the status stays hidden, because a page that failed once is
			// not asked for again.
			server = startServer();
			info = trackInfo(streamRow());
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
			info.dismiss();

			// An asset missing from the package.
			AudioItem asset = item(0);
			// The prefix changes the item in the adapter, so the row now names an asset the
			// package lacks.
			asset.uri = "missing_" + asset.uri;
			info = trackInfo(0);
			assertEquals(asset.title, text(info, R.id.title_text));
			assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
			// With assetErrorText the description becomes unable_to_get_audio_file; otherwise the
			// item's description stays.
			String expected = differs("assetErrorText") ? app.getString(R.string.unable_to_get_audio_file) : asset.description;
			assertEquals(expected, text(info, R.id.description_text));
		}
	}

	// S15: notification, alarm and ringtone through the write-settings screen and the storage
	// permission (asked for with the sound's request code 1-3), then SetRingtoneService with the
	// row's item and the RingtoneManager type.
	@Test
	public void setsRingtoneNotificationAndAlarm() {
		// Mounted storage and a GSM phone, so every sound item is offered.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		// Write settings not allowed, so the first choice goes through the write-settings dialog.
		setWriteSettings(false);
		// Group 2 is the notification sound; 3 is alarm and 1 is ringtone, and that group number
		// also becomes the storage request code.
		choose(rowMenu(0, 2));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.write_settings_permission_request), text(ask, android.R.id.message));
		press(ask, DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:com.jalnoto.hq", settings.intent.getDataString());
		// 50 is the request code for the write-settings screen.
		assertEquals(50, settings.requestCode);

		setWriteSettings(true);
		// Back from the settings screen with write settings allowed, the screen asks for storage
		// next.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
		assertEquals(2, request.requestCode);
		// No service yet, because storage has not been granted.
		assertNull(startedService(SetRingtoneService.class));
		grantStorage(request, true);
		assertRingtoneRequest(startedService(SetRingtoneService.class), 0, RingtoneManager.TYPE_NOTIFICATION);

		// With both grants held, alarm and ringtone start the service at once.
		choose(rowMenu(0, 3));
		assertRingtoneRequest(startedService(SetRingtoneService.class), 0, RingtoneManager.TYPE_ALARM);
		choose(rowMenu(0, 1));
		assertRingtoneRequest(startedService(SetRingtoneService.class), 0, RingtoneManager.TYPE_RINGTONE);
	}

	// S15 refusals: write settings declined; storage denied, then declined after the rationale;
	// no phone radio (no ringtone item); no external storage; a live stream.
	@Test
	public void refusesRingtoneWhenItCannot() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setWriteSettings(false);
		// Declining the write-settings dialog opens no settings screen.
		choose(rowMenu(0, 3));
		press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		setWriteSettings(true);
		choose(rowMenu(0, 3));
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(3, request.requestCode);
		// Storage denied once; with the rationale flag set, the next choice shows the explanation
		// dialog instead of asking again.
		grantStorage(request, false);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		choose(rowMenu(0, 3));
		Dialog rationale = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.file_save_permission_request), text(rationale, android.R.id.message));
		press(rationale, DialogInterface.BUTTON_NEGATIVE);
		// Declining the rationale asks for nothing more: the last request is still the first one.
		assertSame(request, shadowOf(activity).getLastRequestedPermission());
		assertNull(startedService(SetRingtoneService.class));

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With no phone radio the ringtone item, group 1, is not offered.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(rowMenu(0, 1));

		// Without external storage a toast names the notification sound and no service starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		choose(rowMenu(0, 2));
		assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// Only static lists have a stream row.
		if (!feed) {
			choose(rowMenu(streamRow(), 3));
			assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
					ShadowToast.getTextOfLatestToast());
		}
		assertNull(startedService(SetRingtoneService.class));
	}

	// S17: the launch intent's AutoPlayTrack plays that row once the screen is up, and not again
	// when the screen is recreated (a rotation) after the user has stopped it.
	@Test
	public void autoPlaysTheTrackOfTheLaunchIntent() throws Exception {
		// Relaunches with AutoPlayTrack 1; launch first destroys the screen setUp built.
		launch(launcherIntent().putExtra("AutoPlayTrack", 1));
		if (differs("noAutoPlayAfterLoad")) {
			// This screen leaves a preparing player alone once its feed has loaded, so the player
			// stays stopped and there is nothing more to check.
			host.settle(500);
			assertTrue(player.isStopped());
			return;
		}
		settle(() -> player.isPlaying());
		assertEquals(item(1).uri, player.getCurrentItem().uri);
		assertEquals(item(1).title, text(R.id.track_title));

		view(R.id.stop).performClick();
		settle(() -> player.isStopped());
		// recreate stands for a rotation; the new activity starts from the same intent with
		// AutoPlayTrack still set and must not play again.
		controller.recreate();
		activity = controller.get();
		int rows = expectedTitles().size();
		settle(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == rows);
		host.settle(500);
		assertTrue(player.isStopped());
	}

	// S2, S4, S5, S27 from the row menu: play, restart from 0, pause and stop the current row;
	// restart on another row resets only its cached size.
	@Test
	public void rowMenuDrivesThePlayer() {
		// Pause, group 16, is offered only while the row plays.
		assertNull(rowMenu(0, 16));
		// A cached size of 1234, so restart (group 18) can be seen resetting it to 0.
		cache.setItemSize(item(0).uri, 1234);
		choose(rowMenu(0, 18));
		assertEquals(0, cache.getCacheItem(item(0).uri).size);
		// Group 14 plays the row.
		choose(rowMenu(0, 14));
		settle(() -> player.isPlaying() && item(0).uri.equals(player.getCurrentItem().uri));

		SeekBar seekBar = (SeekBar) view(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		idle();
		assertTrue(player.getCurrentPosition() >= 30000);
		// Restart on the playing row takes it back to under a second.
		choose(rowMenu(0, 18));
		idle();
		assertTrue(player.getCurrentPosition() < 1000);

		// Group 16 pauses, 14 plays again, and 17 stops.
		choose(rowMenu(0, 16));
		settle(() -> player.isPaused());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		choose(rowMenu(0, 14));
		settle(() -> player.isPlaying());
		choose(rowMenu(0, 17));
		settle(() -> player.isStopped());
		assertNoTrackTitle();
	}

	// S24-S26, S28 from the row menu: download, cancel a queued download, delete the cached file,
	// download then play from the cache, also while the player holds another list.
	@Test
	public void rowMenuDownloadsCancelsDeletesAndPlays() {
		int row = fileRow();
		String uri = item(row).uri;
		// Delete, group 19, needs a cached file, so it is not offered yet.
		assertNull(rowMenu(row, 19));
		// Group 12 queues a download.
		choose(rowMenu(row, 12));
		assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(uri).state);
		// The downloader is still busy when the cancel comes: the queued download goes back in
		// the queue behind it.
		Intent queued = startedService(FileDownloader.class);
		assertNotNull(queued);
		choose(rowMenu(row, 13));
		// The captured intent is started after the cancel, as the busy downloader would reach it;
		// the item must end CANCELLED and not be downloaded.
		app.startService(queued);
		settle(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
		assertFalse(cache.isCached(uri));

		choose(rowMenu(row, 12));
		settle(() -> cache.isCached(uri));
		File file = new File(cache.getItemPath(uri));
		assertTrue(file.isFile());
		// Download is not offered once the file is cached.
		assertNull(rowMenu(row, 12));

		choose(rowMenu(row, 19));
		settle(() -> !cache.isCached(uri) && !file.exists());

		// The player now holds a different list than the screen shows.
		player.setPlaylist(new Playlist.PlaylistExpander("another list", "Another list").getPlaylist());
		// Group 11 downloads the file and then plays it.
		choose(rowMenu(row, 11));
		// The screen is left while the file downloads: the player loads this list on its own.
		controller.pause().stop();
		settle(() -> player.isPlaying() && uri.equals(player.getCurrentItem().uri));
		controller.restart().start().resume();
		idle();
		assertTrue(cache.isCached(uri));
		// Played from the cache, not streamed.
		assertFalse(player.isStreaming());
		assertEquals(item(row).title, text(R.id.track_title));
	}

	// S8: the player's broadcasts show on screen (here its error) while it holds this list, and
	// are ignored while it plays another one.
	@Test
	public void mirrorsThePlayersBroadcasts() {
		int row = fileRow();
		// The shadow player throws for this uri, so playback fails and the player broadcasts its
		// error.
		ShadowMediaPlayer.addException(DataSource.toDataSource(item(row).uri), new IOException("unreadable"));
		row(row).performClick();
		settle(() -> player.isStopped() && app.getString(R.string.unable_to_get_audio_file).equals(text(R.id.track_title)));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals("0:00", text(R.id.time_current));

		row(1).performClick();
		settle(() -> player.isPlaying() && item(1).title.equals(text(R.id.track_title)));
		// Once the player holds another list, its stop must leave this screen alone: the title and
		// pause button stay.
		player.setPlaylist(new Playlist.PlaylistExpander("another list", "Another list").getPlaylist());
		app.startService(new Intent(player.getStopAction(), null, app, AudioService.class));
		settle(() -> player.isStopped());
		assertEquals(item(1).title, text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
	}

	// ---------------------------------------------------------------------------------------

	private boolean differs(String difference) {
		return differences.contains(difference);
	}

	private static MediaHostServer startServer() throws Exception {
		// Other test runs on this machine may hold the port for a while.
		for (int attempt = 0; ; attempt++) {
			try {
				return MediaHostServer.start(MediaHostServer.defaultFolder(), MediaHostServer.PORT);
			} catch (BindException busy) {
				// attempt runs 0 to 120: up to 121 tries, one second apart, about two minutes,
				// before the BindException is rethrown.
				if (attempt == 120) {
					throw busy;
				}
				Thread.sleep(1000);
			}
		}
	}

	private Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, "com.jalnoto.hq." + screen);
	}

	/** Starts the screen from intent, as the launcher does, and waits for its list. */
	private void launch(Intent intent) throws Exception {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		Class<? extends Activity> cls = Class.forName("com.jalnoto.hq." + screen).asSubclass(Activity.class);
		// setup() runs create, start, postCreate, resume and visible, as the launcher path does.
		controller = Robolectric.buildActivity(cls, intent).setup();
		activity = controller.get();
		// Read before settling, so it counts only the rows present the moment the screen came up.
		rowsAtOnce = list().getAdapter() != null ? list().getAdapter().getItemCount() : 0;
		int rows = expectedTitles().size();
		settle(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == rows);
	}

	private List<String> expectedTitles() throws Exception {
		List<String> titles = new ArrayList<>();
		// Feed titles come from the feed file the host serves, taking the title right after each
		// item tag; static titles come from the screen's titles array.
		if (feed) {
			String xml = new String(Files.readAllBytes(new File(MediaHostServer.defaultFolder(), "feeds/" + screen + ".xml").toPath()),
					StandardCharsets.UTF_8);
			Matcher m = Pattern.compile("<item>\\s*<title>([^<]*)</title>").matcher(xml);
			while (m.find()) {
				titles.add(m.group(1));
			}
		} else {
			int id = app.getResources().getIdentifier(screen + "_track_titles", "array", app.getPackageName());
			titles.addAll(Arrays.asList(app.getResources().getStringArray(id)));
		}
		return titles;
	}

	private List<String> rowTitles() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
			titles.add(((TextView) row(i).findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	/** Static lists: 0 and 1 are assets, then remote files, the last row is the live stream. */
	private int fileRow() {
		// Feed lists hold only remote files, so row 0 is one.
		return feed ? 0 : 2;
	}

	private int streamRow() {
		// The last row, which for static lists is the live stream.
		return list().getAdapter().getItemCount() - 1;
	}

	private static void addTags(DataSource source) {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, TITLE);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, ARTIST);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, ALBUM);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, YEAR);
	}

	private RecyclerView list() {
		return activity.findViewById(R.id.recycler);
	}

	private AudioItem item(int position) {
		return ((PlaylistAdapter) list().getAdapter()).getItem(position);
	}

	private View row(int position) {
		RecyclerView list = list();
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
		// An unbound row or a pending layout forces a measure and layout at 360 by 1600, the size
		// the Config qualifiers give, so the holder exists.
		if (holder == null || list.isLayoutRequested()) {
			list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 360, 1600);
			holder = list.findViewHolderForAdapterPosition(position);
		}
		return holder.itemView;
	}

	/** The row's context menu item of group (the screen's own items, then PlaylistAdapter's), or null. */
	private MenuItem rowMenu(int position, int group) {
		try {
			// ContextMenuBuilder is internal, so it is built by reflection; the row then fills it
			// as a long press would.
			ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
					.getConstructor(Context.class).newInstance(activity);
			row(position).createContextMenu(menu);
			for (int i = 0; i < menu.size(); i++) {
				// Items are matched by group id, the number the tests use for each action; the
				// first match wins.
				if (menu.getItem(i).getGroupId() == group) {
					return menu.getItem(i);
				}
			}
			return null;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private void choose(MenuItem item) {
		assertNotNull("menu item not offered", item);
		// Sent straight to the activity, as if the user had picked it from the menu.
		activity.onContextItemSelected(item);
	}

	/**
	 * Group 6 opens the progress dialog (3); the info dialog (2) follows and dialog 3 is removed.
	 * Robolectric's showDialog prepares a managed dialog only when it creates it (a device
	 * prepares it on every show), and its removeDialog only forgets the dialog: so an earlier
	 * dialog 2 is removed first, and dialog 3's removal is read from the activity.
	 */
	private Dialog trackInfo(int row) {
		activity.removeDialog(2);
		choose(rowMenu(row, 6));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		assertTrue(progress.isShowing());
		assertEquals(app.getString(R.string.getting_track_info), shadowOf((ProgressDialog) progress).getMessage());
		// Until the info dialog appears the latest dialog is still the progress dialog, which has
		// no title_text view.
		settle(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
				&& ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(activity).getDialogById(3));
		return ShadowDialog.getLatestDialog();
	}

	private void press(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		idle();
	}

	/** The user's choice on the system write-settings screen. */
	private void setWriteSettings(boolean allowed) {
		// MODE_ERRORED makes canWrite false; the assert confirms the shadow honours the mode.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
		assertEquals(allowed, Settings.System.canWrite(app));
	}

	/** The user's answer to the system's storage permission request. */
	private void grantStorage(ShadowActivity.PermissionsRequest request, boolean granted) {
		if (granted) {
			shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		// Delivers the answer as the system would; a denial leaves the permission ungranted.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
	}

	/** The next started intent for cls (others queued before it are dropped), or null. */
	private Intent startedService(Class<?> cls) {
		Intent intent;
		// Each call takes one intent off the started-services queue, so intents skipped here are
		// gone.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}

	private void assertRingtoneRequest(Intent intent, int row, int type) {
		assertNotNull("SetRingtoneService not started", intent);
		AudioItem sent = intent.getParcelableExtra("com.jalnoto.hq.SetRingtoneService.AUDIO_ITEM");
		assertEquals(item(row).uri, sent.uri);
		assertEquals(type, intent.getIntExtra("com.jalnoto.hq.SetRingtoneService.RINGTONE_TYPE", -1));
	}

	private void assertNoTrackTitle() {
		String title = text(R.id.track_title);
		assertTrue(title, title.isEmpty() || title.equals(app.getString(R.string.no_track)));
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void settle(BooleanSupplier done) {
		// Ten seconds of settling before the test fails with "timed out".
		assertTrue("timed out", host.settleUntil(done, 10000));
	}
}
