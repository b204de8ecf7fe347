/*
 * Drives AudioService as a Robolectric-built service: each test sets a playlist, sends action
 * intents through the ServiceController and idles the main looper, then checks the playback state,
 * the current item and the local broadcasts. ShadowMediaPlayer backs every player; its media info
 * provider makes each source last 2000 ms, and its create listener records every player so tests
 * can count them and read their data sources. The receiver keeps every broadcast and, separately,
 * every STATE extra in order, which is what the state sequences are compared against. Time-based
 * checks advance the paused looper past the 2000 ms track end.
 */
package com.jalnoto.hq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService jobs A1-A12 (jobs.md §1.4), driven through its intents and binder. ShadowMediaPlayer
 * is the device's decoder: every track lasts two seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String PLAY = "com.jalnoto.hq.audio.action.PLAY";
	private static final String TRACK_INDEX = "com.jalnoto.hq.extra.TRACK_INDEX";
	/**
	 * Serves both as the cache key in a10 and as the uncached file that must stream in
	 * remoteFileOutsideTheCacheStreams.
	 */
	private static final String REMOTE = "http://localhost:8765/podcast/audio141955_episode1.wav";

	private Application app;
	private ServiceController<AudioService> controller;
	private AudioService service;
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Only broadcasts carrying a STATE extra add to this list, so it holds exactly the state
	 * transitions in order.
	 */
	private final List<String> states = new ArrayList<>();
	/**
	 * One shadow per MediaPlayer the service creates; its size shows whether an action reused or
	 * replaced the player.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// MediaInfo takes the duration and the preparation delay: 2000 ms long, prepared at once,
		// so a single idle carries a track from Preparing to Playing.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		IntentFilter filter = new IntentFilter("com.jalnoto.hq.broadcast.STATE_CHANGED");
		filter.addAction("com.jalnoto.hq.broadcast.POSITION_CHANGED");
		filter.addAction("com.jalnoto.hq.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.jalnoto.hq.broadcast.TRACK_CHANGED");
		filter.addAction("com.jalnoto.hq.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
				String state = intent.getStringExtra("com.jalnoto.hq.extra.STATE");
				if (state != null) {
					states.add(state);
				}
			}
		}, filter);
		// Only create() runs here; nothing plays until start() sends a start command.
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		// a10 registers a cache map under this name; clearing it keeps the static registry empty
		// for the next test.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
	}

	/**
	 * Builds a playlist whose titles are Track 0, Track 1 and so on, with null descriptions and
	 * the given types; the owner class name is what the notification's tap intent later targets.
	 */
	private static Playlist list(String id, String[] files, String[] types) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Test list");
		expander.ownerClassName = "com.jalnoto.hq.Audio141955";
		String[] titles = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			titles[i] = "Track " + i;
		}
		return expander.withTrackData(files, titles, new String[files.length], types).getPlaylist();
	}

	private static Playlist assets() {
		return list("AudioTest/playlist_1", new String[] { "audio141955_chime.wav", "audio141955_bell.wav", "audio141955_chime.wav" },
				new String[] { "asset", "asset", "asset" });
	}

	/**
	 * Integer.MIN_VALUE means no TRACK_INDEX extra at all. Every command uses flags 0 and start id
	 * 1, and the idle afterwards runs the posted work so states and broadcasts are in place when
	 * this returns.
	 */
	private void start(String action, int index) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		if (index != Integer.MIN_VALUE) {
			intent.putExtra(TRACK_INDEX, index);
		}
		controller.withIntent(intent).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * startPosition and auto-resume are reset before every PLAY so the track starts at 0 and no
	 * check depends on auto-resume.
	 */
	private void play(Playlist playlist, int index) {
		service.setPlaylist(playlist);
		service.startPosition = 0;
		service.setAutoResume(false);
		start(PLAY, index);
	}

	/**
	 * Returns the extra from the newest broadcast with that action, or null when there is none.
	 */
	private String last(String action, String extra) {
		String value = null;
		for (Intent intent : broadcasts) {
			if (action.equals(intent.getAction())) {
				value = intent.getStringExtra(extra);
			}
		}
		return value;
	}

	@Test
	public void a1_bindingHandsOutTheServiceWithoutPlaying() {
		ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(
				new Intent("com.jalnoto.hq.audio.action.START", null, app, AudioService.class));
		shadowOf(Looper.getMainLooper()).idle();

		// The binder holds a reference to this very service instance.
		assertSame(service, binder.serviceReference.get());
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		// Binding alone sends no broadcast and creates no player.
		assertTrue(broadcasts.isEmpty());
		assertTrue(players.isEmpty());
	}

	@Test
	public void a2_playStartsTheTrackAndReportsIt() {
		Playlist playlist = assets();
		play(playlist, 1);

		assertEquals(List.of("Preparing", "Playing"), states);
		assertTrue(service.isPlaying());
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("Track 1", last("com.jalnoto.hq.broadcast.NOW_PLAYING_TEXT_CHANGED", "com.jalnoto.hq.extra.NOW_PLAYING_TEXT"));
		assertEquals(2000, service.getDuration());
		assertFalse(service.isStreaming());
	}

	@Test
	public void a3_pauseThenPlayResumesTheSameTrack() {
		Playlist playlist = assets();
		play(playlist, 0);
		service.seekTo(700);
		// Pause comes after a seek to 700 so the resume below can show the position was kept.
		start(service.getPauseAction(), Integer.MIN_VALUE);

		assertTrue(service.isPaused());
		// Index -1 resumes the current track: the position stays at 700 and no second player is
		// created.
		start(PLAY, -1);

		assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states);
		assertEquals(700, service.getCurrentPosition());
		assertEquals(1, players.size());
	}

	@Test
	public void a4_stopReleasesTheTrack() {
		play(assets(), 0);
		start(service.getStopAction(), Integer.MIN_VALUE);

		assertTrue(service.isStopped());
		assertEquals("Stopped", states.get(states.size() - 1));
		assertFalse(service.hasActiveTrack());
		// With no active track, the position reads -1.
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void a5_nextAndPreviousMoveTheCurrentTrack() {
		Playlist playlist = assets();
		play(playlist, 0);
		// Cleared so index 0 is the first broadcast caused by the next action.
		broadcasts.clear();
		start(service.getNextAction(), Integer.MIN_VALUE);

		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertEquals("com.jalnoto.hq.broadcast.TRACK_CHANGED", broadcasts.get(0).getAction());
		assertEquals("Track 1", service.getNowPlayingText());
		start(service.getPreviousAction(), Integer.MIN_VALUE);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void a6_seekMovesThePositionAndBroadcastsIt() {
		play(assets(), 0);
		service.seekTo(1500);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1500, service.getCurrentPosition());
		Intent changed = broadcasts.get(broadcasts.size() - 1);
		assertEquals("com.jalnoto.hq.broadcast.POSITION_CHANGED", changed.getAction());
		assertEquals(1500, changed.getIntExtra("com.jalnoto.hq.extra.SEEK_POSITION", 0));
	}

	@Test
	public void a7_trackEndFollowsTheRepeatMode() {
		Playlist playlist = assets();
		play(playlist, 1);
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// 2100 ms passes the 2000 ms end of the track, and ONE_TRACK restarts the same item.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// With OFF, track 1 ends into track 2; track 2 is the last, so its end stops playback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertSame(playlist.getItem(2), service.getCurrentItem());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertTrue(service.isStopped());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		start(PLAY, 2);
		// With ALL_TRACKS, the end of the last track wraps to index 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertSame(playlist.getItem(0), service.getCurrentItem());
	}

	@Test
	public void a10_deferredPlayLoadsTheListThenPlaysFromTheCache() throws Exception {
		Intent load = new Intent("com.jalnoto.hq.Audio141955.PlaylistManager.action.LOAD").setClassName(app, "com.jalnoto.hq.Audio141955_PlaylistManager");
		// A map with REMOTE flagged cached and an empty file at its path, registered as
		// audio_cache.dat, makes the service find the track in the cache.
		AudioCacheMap map = new AudioCacheMap(8, null);
		map.setFlag(REMOTE, true);
		File cached = new File(map.getPath(REMOTE));
		cached.getParentFile().mkdirs();
		new FileOutputStream(cached).close();
		AudioCacheService.registerCacheMap("audio_cache.dat", map);
		Intent intent = new Intent(PLAY, null, app, AudioService.class);
		intent.putExtra(TRACK_INDEX, 1);
		intent.putExtra("com.jalnoto.hq.extra.PLAYLIST_ID", "AudioTest/playlist_2");
		intent.putExtra("com.jalnoto.hq.extra.PLAYLIST_MANAGER_PREFIX", "com.jalnoto.hq.Audio141955.PlaylistManager.");
		intent.putExtra("com.jalnoto.hq.extra.TITLE", "Episode 1");
		intent.putExtra("com.jalnoto.hq.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
		// A different playlist is already set, so a PLAY naming AudioTest/playlist_2 cannot play
		// yet and must load that list first.
		service.setPlaylist(assets());
		controller.withIntent(intent).startCommand(0, 1);

		// The first thing the command does is start the load intent it was given.
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
		// While the list loads, the TITLE extra is shown as the now-playing text.
		assertEquals("Episode 1", service.getNowPlayingText());
		Playlist loaded = list("AudioTest/playlist_2", new String[] { "audio141955_chime.wav", REMOTE }, new String[] { "asset", "file" });
		// the manager's worker hands the loaded list over
		Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(loaded));
		worker.start();
		worker.join();
		shadowOf(Looper.getMainLooper()).idle();

		assertSame(loaded, service.getPlaylist());
		assertSame(loaded.getItem(1), service.getCurrentItem());
		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());
		// The player reads the cached file's path, not REMOTE, so playback comes from the cache.
		assertEquals(DataSource.toDataSource(cached.getPath()), players.get(players.size() - 1).getDataSource());
	}

	@Test
	public void remoteFileOutsideTheCacheStreams() {
		// No cache map is registered here, so REMOTE is not cached and must stream.
		play(list("AudioTest/playlist_3", new String[] { REMOTE }, new String[] { "file" }), 0);

		assertTrue(service.isPlaying());
		assertTrue(service.isStreaming());
	}

	@Test
	public void a11_notificationOpensTheOwnerScreenWhilePlaying() {
		play(assets(), 0);

		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertNotNull(notification);
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("com.jalnoto.hq.Audio141955", tap.getComponent().getClassName());
		// The tap intent opens the owner class with fromNotification set.
		assertTrue(tap.getBooleanExtra("fromNotification", false));
		start(service.getPauseAction(), Integer.MIN_VALUE);
		// Pausing takes the service out of the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void a12_unplayableTrackReportsAnError() {
		play(list("AudioTest/playlist_4", new String[] { "missing.wav" }, new String[] { "asset" }), 0);

		Intent error = broadcasts.get(broadcasts.size() - 1);
		assertEquals("com.jalnoto.hq.broadcast.ERROR", error.getAction());
		// A missing asset is reported with the unable_to_get_audio_file text and leaves the player
		// stopped.
		assertEquals(app.getString(R.string.unable_to_get_audio_file), error.getStringExtra("com.jalnoto.hq.extra.ERROR_MESSAGE"));
		assertTrue(service.isStopped());
	}

	@Test
	public void streamErrorsAreRetriedBeforeTheyAreReported() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
			// scheduleErrorAtOffset takes the offset, what and extra: every player fails 100 ms
			// into playback.
			info.scheduleErrorAtOffset(100, 1, 0);
			return info;
		});
		play(list("AudioTest/playlist_5", new String[] { "http://localhost:8765/stream" }, new String[] { "stream" }), 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

		// Within 1000 ms three players were created, the first plus two retries, and only one
		// ERROR is broadcast, after the retries are used up.
		assertEquals(3, players.size());
		assertEquals(1, broadcasts.stream().filter(i -> "com.jalnoto.hq.broadcast.ERROR".equals(i.getAction())).count());
		assertTrue(service.isStopped());
	}
}
