/*
 * Plays the tracks of a Playlist through one MediaPlayer at a time. onStartCommand turns each
 * action into play, pause, stop or a move. A PLAY for a list that is not loaded yet is parked in
 * the pending fields, and the list's load intent is fired. The static onPlaylistLoaded hook later
 * hands that list to the running instance on the main thread. startTrack releases the old player
 * and records the new current item, then preparePlayer builds a fresh player and prepares it
 * asynchronously. After that, onPrepared, onCompletion and onError carry on, and each ignores
 * callbacks from a player that is no longer current. Every state change goes through setState,
 * which mirrors the state into the playlist, switches the foreground notification on or off, and
 * broadcasts the change.
 */
package com.jalnoto.hq;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a Playlist with MediaPlayer. Screens bind to it (action START) to read its
 * state and start it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions. Every change is sent as
 * a local broadcast with category DEFAULT. While a track plays the service runs in the foreground,
 * and its notification opens the screen that owns the list.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Preparing, Stopped, Playing, Paused
	}

	private static final String ACTION_PLAY = "com.jalnoto.hq.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.jalnoto.hq.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.jalnoto.hq.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.jalnoto.hq.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.jalnoto.hq.audio.action.NEXT";

	private static final String BROADCAST_STATE_CHANGED = "com.jalnoto.hq.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.jalnoto.hq.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.jalnoto.hq.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.jalnoto.hq.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.jalnoto.hq.broadcast.ERROR";

	private static final String EXTRA_STATE = "com.jalnoto.hq.extra.STATE";
	private static final String EXTRA_PLAYER_TYPE = "com.jalnoto.hq.extra.PLAYER_TYPE";
	private static final String EXTRA_SEEK_POSITION = "com.jalnoto.hq.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.jalnoto.hq.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.jalnoto.hq.extra.ERROR_MESSAGE";
	private static final String EXTRA_TRACK_INDEX = "com.jalnoto.hq.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "com.jalnoto.hq.extra.PLAYLIST_ID";
	private static final String EXTRA_TITLE = "com.jalnoto.hq.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.jalnoto.hq.extra.PLAYLIST_LOAD_INTENT";

	/** The screens read this extra of the notification's intent. */
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/** The cache file the screens select in AudioCacheService. */
	private static final String CACHE_FILENAME = "audio_cache.dat";

	private static final String CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	/** How often a network track that the player reports an error for is prepared again. */
	private static final int MAX_RETRIES = 2;

	/**
	 * The running instance, for the static hand-over hooks. Set in onCreate, cleared in onDestroy,
	 * both on the main thread.
	 */
	private static volatile AudioService runningService;

	/** Offset in ms at which the next PLAY starts a track (not a paused track it resumes). */
	public int startPosition;

	/** Track index a PLAY without one (-1) starts at when the list has no current track. */
	public int startIndex;

	/** Times the current track has been prepared again after the player reported an error. */
	public int retryCount;

	/**
	 * Read and cleared at the start of the next play(), so it affects one PLAY only, whether or
	 * not that PLAY resumes.
	 */
	private boolean autoResume;
	/**
	 * Cleared by onPrepared, by stop, and by a PLAY of the track already being prepared.
	 */
	private boolean startPaused;
	/**
	 * Set true by a deferred PLAY and cleared when the awaited list is taken.
	 */
	private boolean shouldPlay;

	private Playlist playlist;
	/**
	 * Fallback for getRepeatMode when there is no playlist or the playlist has no mode;
	 * setRepeatMode writes both.
	 */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	/** The track in the player; null when stopped. */
	private AudioItem currentItem;
	/**
	 * True only for a non-asset track with no cached file, which plays from its uri; onError
	 * retries only such tracks.
	 */
	private boolean streaming;
	private String nowPlayingText;
	/** Position to seek to once the track being prepared is ready; 0 = none. */
	private int preparedPosition;

	/** A deferred PLAY waiting for the list with this id: the track index and the load intent. */
	private String pendingPlaylistId;
	/**
	 * -1 means the loaded list's current track, as for a PLAY without an index.
	 */
	private int pendingTrackIndex = -1;
	private PendingIntent pendingLoadIntent;

	private LocalBroadcastManager broadcastManager;

	/**
	 * A playlist manager has loaded a list (its worker thread). A deferred PLAY that waits for
	 * this list takes it and plays.
	 */
	public static void onPlaylistLoaded(final Playlist playlist)
	{
		// Posting to the main looper makes the hand-over run on the same thread as onStartCommand,
		// because the pending fields have no locking.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run()
			{
				// When no instance is running, the loaded list is dropped.
				AudioService service = runningService;
				if (service != null)
				{
					service.takeLoadedPlaylist(playlist);
				}
			}
		});
	}

	/**
	 * A playlist manager has expanded a list (its worker thread); the argument is the expanded
	 * list. A deferred PLAY that waits for this list takes it and plays, as after a load.
	 */
	public static void onPlaylistExpanded(final Playlist playlist)
	{
		onPlaylistLoaded(playlist);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.nowPlayingText = getString(R.string.no_track);

		// Notification channels exist only from Android O on; before that, the channel id passed
		// to the builder plays no part.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
					NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}

		runningService = this;
	}

	@Override
	public void onDestroy()
	{
		// Clears the hook only if it still points here, so a newer instance that has already
		// registered keeps its place.
		if (runningService == this)
		{
			runningService = null;
		}
		releasePlayer();
		stopForeground(true);
		super.onDestroy();
	}

	/**
	 * Binding hands out the service; it never starts playback.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// With a null intent no action matches, and only START_NOT_STICKY is returned.
		final String action = (intent != null) ? intent.getAction() : null;

		if (ACTION_PLAY.equals(action))
		{
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// A PLAY is deferred only when it carries both an id and a load intent and that id is
			// not the current list's. For example, with list "a" loaded, a PLAY for "b" waits,
			// while a PLAY for "a" plays at once.
			if (playlistId != null && loadIntent != null
					&& (this.playlist == null || !playlistId.equals(this.playlist.playlistId)))
			{
				// This list must be loaded first; the track plays when onPlaylistLoaded hands it
				// over. The title shows meanwhile.
				this.pendingPlaylistId = playlistId;
				this.pendingTrackIndex = index;
				this.pendingLoadIntent = loadIntent;
				this.shouldPlay = true;
				String title = intent.getStringExtra(EXTRA_TITLE);
				if (title != null && title.length() > 0)
				{
					setNowPlayingText(title);
				}
				sendLoadIntent();
			}
			else
			{
				play(index);
			}
		}
		else if (ACTION_PAUSE.equals(action))
		{
			pause();
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action))
		{
			// The list moves by its repeat and shuffle modes; at an end it may stay put, and then
			// nothing changes.
			if (this.playlist != null)
			{
				// The index before the move is kept so that a move that changes nothing can be
				// detected. When no track is loaded, the track is started even if the index stayed
				// the same.
				int index = this.playlist.getCurrentIndex();
				if (ACTION_NEXT.equals(action))
				{
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
				}
				else
				{
					this.playlist.previous();
				}
				if (this.playlist.getCurrentIndex() != index || this.currentItem == null)
				{
					startTrack(this.playlist.getCurrentIndex());
				}
			}
		}

		// The system does not restart the service after killing it.
		return START_NOT_STICKY;
	}

	/**
	 * With true, the next PLAY resumes the paused track whichever track it names. Without it only
	 * a PLAY of the paused track itself (or of -1) resumes it.
	 */
	public void setAutoResume(boolean autoResume)
	{
		this.autoResume = autoResume;
	}

	/**
	 * With true, the next track prepared is left paused at its start instead of playing.
	 */
	public void setStartPaused(boolean startPaused)
	{
		this.startPaused = startPaused;
	}

	/**
	 * Whether a PLAY that waits for its list to load may start once the list arrives. False
	 * drops that PLAY.
	 */
	public void setShouldPlay(boolean shouldPlay)
	{
		this.shouldPlay = shouldPlay;
	}

	public PlaybackState getPlaybackState()
	{
		return this.state;
	}

	public Playlist getPlaylist()
	{
		return this.playlist;
	}

	/**
	 * The service shares the instance. The track in the player plays on.
	 */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	/**
	 * Milliseconds, or -1 when no track is loaded.
	 */
	public int getCurrentPosition()
	{
		// While Preparing the player is not ready yet, so -1 is returned rather than asking it.
		if (this.player != null && (this.state == PlaybackState.Playing || this.state == PlaybackState.Paused))
		{
			return this.player.getCurrentPosition();
		}
		return -1;
	}

	/**
	 * Milliseconds, or -1 when unknown.
	 */
	public int getDuration()
	{
		if (this.player != null && (this.state == PlaybackState.Playing || this.state == PlaybackState.Paused))
		{
			return this.player.getDuration();
		}
		return -1;
	}

	public boolean isPlaying()
	{
		return this.state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return this.state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return this.state == PlaybackState.Stopped;
	}

	public boolean isPreparing()
	{
		return this.state == PlaybackState.Preparing;
	}

	/**
	 * The loaded track comes over the network, not from the assets or the audio cache.
	 */
	public boolean isStreaming()
	{
		return this.currentItem != null && this.streaming;
	}

	public boolean hasActiveTrack()
	{
		return this.currentItem != null;
	}

	public AudioItem getCurrentItem()
	{
		return this.currentItem;
	}

	public String getNowPlayingText()
	{
		return this.nowPlayingText;
	}

	/**
	 * Seeks the loaded track; a track still being prepared starts there.
	 */
	public void seekTo(int ms)
	{
		if (this.player != null && (this.state == PlaybackState.Playing || this.state == PlaybackState.Paused))
		{
			this.player.seekTo(ms);
			sendPositionChanged(ms);
		}
		else if (this.state == PlaybackState.Preparing)
		{
			// In Stopped the seek is dropped. A seek to 0 while preparing clears any earlier
			// target, since 0 means no seek.
			this.preparedPosition = ms;
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		this.repeatMode = mode;
		if (this.playlist != null)
		{
			this.playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		// The playlist's own mode takes precedence over the service's copy.
		return (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : this.repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return (this.playlist != null && this.playlist.shuffleMode != null) ? this.playlist.shuffleMode
				: Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	/**
	 * -1 picks the list's current track, else startIndex, else the first. The paused track
	 * resumes when it is the one asked for, or whichever is asked for after setAutoResume(true).
	 */
	private void play(int index)
	{
		// The flag is taken before any early return, so a PLAY that does nothing still uses it up.
		boolean resume = this.autoResume;
		this.autoResume = false;
		if (this.playlist == null || this.playlist.size() == 0)
		{
			return;
		}
		if (index < 0)
		{
			// Example: the current index is invalid and the list has 5 tracks. A startIndex of 3
			// gives 3; a startIndex of 7 gives 0.
			index = this.playlist.getCurrentIndex();
			if (!this.playlist.isValidIndex(index))
			{
				index = this.playlist.isValidIndex(this.startIndex) ? this.startIndex : 0;
			}
		}
		AudioItem item = this.playlist.getItem(index);
		if (item == null)
		{
			return;
		}
		boolean sameTrack = AudioItem.areSameTrack(item, this.currentItem);
		// This branch resumes a paused player. Under autoResume with a different track asked for,
		// the list's index is moved back to the paused track so the list matches what plays; if
		// that track is no longer in the list, the index stays as it is.
		if (this.state == PlaybackState.Paused && this.player != null && (resume || sameTrack))
		{
			int playerIndex = this.playlist.indexOfItem(this.currentItem);
			if (!sameTrack && playerIndex != -1)
			{
				this.playlist.setCurrentIndex(playerIndex);
			}
			this.player.start();
			setState(PlaybackState.Playing);
			return;
		}
		// The same track is already playing or being prepared, so it is not restarted.
		if (sameTrack && (this.state == PlaybackState.Playing || this.state == PlaybackState.Preparing))
		{
			// already on its way; a pause asked for while preparing is dropped
			this.startPaused = false;
			return;
		}
		startTrack(index);
	}

	/**
	 * Loads the track at index into a new player, from startPosition, and prepares it.
	 */
	private void startTrack(int index)
	{
		AudioItem item = (this.playlist != null) ? this.playlist.getItem(index) : null;
		if (item == null)
		{
			return;
		}
		// The old player is released before anything else, so only one player exists at a time and
		// its late callbacks fail the mp == player checks.
		releasePlayer();
		this.playlist.setCurrentIndex(index);
		this.currentItem = item;
		this.retryCount = 0;
		// startPosition is used once, by this track only.
		this.preparedPosition = this.startPosition;
		this.startPosition = 0;
		sendLocalBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
		setNowPlayingText((item.title != null && item.title.length() > 0) ? item.title : item.uri);
		// Preparing is set before preparing starts, so a seekTo or pause that comes during
		// preparation is stored and applied in onPrepared.
		setState(PlaybackState.Preparing);
		preparePlayer();
	}

	/**
	 * Assets open from the list's assets folder; a cached remote file plays from the cache, any
	 * other track from its uri.
	 */
	private void preparePlayer()
	{
		final AudioItem item = this.currentItem;
		this.player = new MediaPlayer();
		this.player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
		this.player.setOnPreparedListener(this);
		this.player.setOnCompletionListener(this);
		this.player.setOnErrorListener(this);
		try
		{
			this.streaming = false;
			if (item.isAsset())
			{
				String path = item.uri;
				String folder = this.playlist.assetsFolder;
				if (folder != null && folder.length() > 0)
				{
					// Example: folder "audio" and uri "a.mp3" give the asset path "audio/a.mp3".
					path = folder + "/" + path;
				}
				AssetFileDescriptor afd = getAssets().openFd(path);
				try
				{
					this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				finally
				{
					// Closed in finally, so the descriptor is released even when setDataSource
					// throws.
					afd.close();
				}
			}
			else
			{
				String cachedPath = getCachedPath(item);
				if (cachedPath != null)
				{
					this.player.setDataSource(cachedPath);
				}
				else
				{
					this.streaming = true;
					this.player.setDataSource(item.uri);
				}
			}
			// The outcome arrives later through onPrepared or onError.
			this.player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			// Covers openFd and setDataSource failures as well as player state errors; fail stops
			// playback and reports the error.
			fail();
		}
	}

	/**
	 * The file of a cacheable track the audio cache holds, or null.
	 */
	private static String getCachedPath(AudioItem item)
	{
		// A null map means no cache is registered under this name, and then every remote track
		// plays from its uri.
		AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
		if (item.isCacheable() && map != null && map.isCached(item.uri))
		{
			String path = map.getPath(item.uri);
			// A record that says "cached" is used only if its file really exists.
			if (path != null && new File(path).isFile())
			{
				return path;
			}
		}
		return null;
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// Callbacks from a player that has already been released or replaced are ignored.
		if (mp != this.player)
		{
			return;
		}
		if (this.preparedPosition > 0)
		{
			// The seek comes before start, so playback begins at the stored offset.
			mp.seekTo(this.preparedPosition);
			this.preparedPosition = 0;
		}
		if (this.startPaused)
		{
			this.startPaused = false;
			setState(PlaybackState.Paused);
		}
		else
		{
			mp.start();
			setState(PlaybackState.Playing);
		}
	}

	/**
	 * At a track's end ONE_TRACK plays it again; otherwise the list moves on by its repeat and
	 * shuffle modes, and playback stops at the end of a list that does not repeat.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (mp != this.player)
		{
			return;
		}
		if (this.playlist == null)
		{
			stop();
			return;
		}
		if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK)
		{
			// ONE_TRACK loops within the same player, without preparing it again.
			mp.seekTo(0);
			mp.start();
			sendPositionChanged(0);
			return;
		}
		int index = this.playlist.getCurrentIndex();
		this.playlist.advance(Playlist.AdvanceReason.MANUAL);
		int next = this.playlist.getCurrentIndex();
		// Playback stops only if the list did not move and repeat is OFF. For example, with repeat
		// ALL in a one-track list, the index stays 0 but startTrack plays the track again.
		if (next == index && getRepeatMode() == Playlist.RepeatMode.OFF)
		{
			stop();
		}
		else
		{
			startTrack(next);
		}
	}

	/**
	 * A network track is prepared again, up to MAX_RETRIES times; then the error is reported and
	 * playback stops.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		if (mp != this.player)
		{
			// Returning true marks the error as handled, so MediaPlayer does not go on to call
			// onCompletion.
			return true;
		}
		// With MAX_RETRIES at 2, the third error on the same track fails; startTrack resets the
		// count for each new track.
		if (this.streaming && this.retryCount < MAX_RETRIES)
		{
			this.retryCount++;
			// The position is read before the player is released. If the error comes while
			// Preparing, the position is -1 and becomes 0; an error at 30 s of playback resumes at
			// 30000.
			int position = getCurrentPosition();
			releasePlayer();
			this.preparedPosition = Math.max(position, 0);
			setState(PlaybackState.Preparing);
			preparePlayer();
		}
		else
		{
			fail();
		}
		return true;
	}

	/**
	 * Stops, then reports the error, so the message is the last title the screens show.
	 */
	private void fail()
	{
		this.retryCount = 0;
		stop();
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_get_audio_file));
		sendLocalBroadcast(intent);
	}

	private void pause()
	{
		if (this.state == PlaybackState.Playing)
		{
			// Only a playing track pauses; while preparing the pause waits for onPrepared, and in
			// Paused or Stopped nothing happens.
			this.player.pause();
			setState(PlaybackState.Paused);
		}
		else if (this.state == PlaybackState.Preparing)
		{
			this.startPaused = true;
		}
	}

	private void stop()
	{
		releasePlayer();
		// Clearing currentItem makes hasActiveTrack false and lets a later NEXT or PREVIOUS start
		// a track even when the index does not move.
		this.currentItem = null;
		this.streaming = false;
		this.startPaused = false;
		setNowPlayingText(getString(R.string.no_track));
		setState(PlaybackState.Stopped);
		// The service ends once no client is bound; a bound screen keeps it alive.
		stopSelf();
	}

	private void releasePlayer()
	{
		if (this.player != null)
		{
			this.player.release();
			this.player = null;
		}
	}

	private void setState(PlaybackState state)
	{
		this.state = state;
		if (this.playlist != null)
		{
			// Mirrored into the list so that screens holding the same Playlist read the current
			// state.
			this.playlist.playbackState = state;
		}
		if (state == PlaybackState.Playing)
		{
			// Every change to Playing rebuilds the notification from the current text and list;
			// any other state removes it.
			startForeground(NOTIFICATION_ID, buildNotification());
		}
		else
		{
			stopForeground(true);
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, 0);
		sendLocalBroadcast(intent);
	}

	private void setNowPlayingText(String text)
	{
		this.nowPlayingText = text;
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		sendLocalBroadcast(intent);
	}

	private void sendPositionChanged(int ms)
	{
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, ms);
		sendLocalBroadcast(intent);
	}

	/**
	 * Local broadcast with category DEFAULT, which the screens' filters add.
	 */
	private void sendLocalBroadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The tap opens the screen that owns the list, telling it that it comes from here.
	 */
	private Notification buildNotification()
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(this.nowPlayingText)
				.setCategory(Notification.CATEGORY_TRANSPORT).setOnlyAlertOnce(true).setOngoing(true)
				.setShowWhen(false);
		if (this.playlist != null && this.playlist.ownerClassName != null)
		{
			// ownerClassName must name an activity in this package for the tap to open it.
			Intent intent = new Intent().setClassName(getPackageName(), this.playlist.ownerClassName);
			intent.putExtra(EXTRA_FROM_NOTIFICATION, true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				flags |= PendingIntent.FLAG_IMMUTABLE;
			}
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
			// extras each time.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
			if (this.playlist.playlistName != null)
			{
				builder.setContentText(this.playlist.playlistName);
			}
		}
		return builder.build();
	}

	private boolean isWaitingFor(String playlistId)
	{
		return this.pendingPlaylistId != null && this.pendingPlaylistId.equals(playlistId);
	}

	private void sendLoadIntent()
	{
		try
		{
			// The loaded list comes back through onPlaylistLoaded, which ends the wait.
			this.pendingLoadIntent.send();
		}
		catch (PendingIntent.CanceledException e)
		{
			// If the load intent can no longer be sent, the wait is dropped, and fail stops
			// playback and reports an error.
			this.pendingPlaylistId = null;
			this.pendingLoadIntent = null;
			fail();
		}
	}

	private void takeLoadedPlaylist(Playlist loaded)
	{
		// A list with any other id is ignored, and the wait goes on.
		if (loaded != null && isWaitingFor(loaded.playlistId))
		{
			int index = this.pendingTrackIndex;
			this.pendingPlaylistId = null;
			this.pendingLoadIntent = null;
			// After setShouldPlay(false), the wait is cleared but the loaded list is not installed
			// and nothing plays.
			if (this.shouldPlay)
			{
				this.shouldPlay = false;
				setPlaylist(loaded);
				play(index);
			}
		}
	}
}
