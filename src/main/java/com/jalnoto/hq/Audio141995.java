/*
 * Shows one audio playlist in a RecyclerView under a player bar (play, pause, previous, next, seek
 * bar, shuffle and repeat indicators) and drives playback through a bound AudioService. It also
 * binds AudioCacheService for downloads and listens for local broadcasts from both services and
 * from Audio141995_PlaylistManager. The playlist is either built straight from resource arrays or,
 * when Playlist.isExpandable says so, loaded from and expanded into a JSON file by the playlist
 * manager, which answers with broadcasts that replace the list. Services are bound and receivers
 * registered in onStart, and released in onStop, so that pair must stay balanced. Shuffle and
 * repeat modes are kept in shared preferences and copied onto both the local playlist and the
 * service's playlist. Context-menu actions set a track as a ringtone, notification or alarm sound
 * after write-settings and storage permission checks, and share, download or control single
 * tracks.
 */
package com.jalnoto.hq;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every player-bar button, and as the item-click and context-menu
 * listener that PlaylistAdapter calls back for list rows.
 */
public class Audio141995 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean sAutoResume = true;
	/**
	 * Shared by all instances; isParentReachable asks it with the fixed key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private Playlist playlist;
	private boolean resumingFromConfig;
	/**
	 * Whether the refresh menu item is kept; it is only set true for expandable playlists, and it
	 * survives rotation through the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a refresh-progress request made before refreshMenuItem existed, so
	 * onCreateOptionsMenu can start the animation once the item is inflated.
	 */
	private boolean startProgressWhenReady;
	private boolean playlistExpandable;
	private AudioService audioService;
	/**
	 * bindRequested covers the gap between bindService and onServiceConnected, so onStart does not
	 * bind twice; onStop unbinds when either flag is set.
	 */
	private boolean bindRequested = false;
	private boolean serviceBound = false;
	/**
	 * Asks for track 0 to be played once the service and playlist are both ready; onCreate always
	 * resets it, and onServiceConnected or refreshList clear it after use.
	 */
	private boolean autoPlayPending;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private String statusText;
	private int toolbarColor;
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	private boolean showAlarmMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showRingtoneMenu = true;
	private boolean showShareAction = true;
	private boolean showShareMenu = true;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
	 * once, by onServiceConnected or refreshList, whichever sees the service first.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;
	int themeColor = -1;
	protected RecyclerView recyclerView;

	private CacheSyncTask cacheSyncTask;
	/**
	 * Menu group (1 ringtone, 2 notification, 3 alarm) and track index held across the permission
	 * prompts, so the action can resume from onActivityResult or onRequestPermissionsResult; -1 in
	 * either means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;
	private AudioCacheControl cacheControl;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Runs while playback of this list is paused: each tick flips the elapsed-time text between
	 * visible and invisible, giving a blinking time display.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible
						? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Polls the service once a second for the playback position and reposts itself only while the
	 * service reports playing, so the loop ends by itself on pause or stop. It also ends after
	 * onStop nulls seekBar.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getCurrentPosition();
					if (progress != -1) { // -1 indicates unable to retrieve position
						seekBar.setProgress(progress);
						// Example: a position in milliseconds goes through TimeFormatter.format to
						// the same text used by the POSITION_CHANGED broadcast.
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};
	/**
	 * The binder carries a reference to the service; get() can yield null, which is why the later
	 * steps check audioService again.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			// A service already paused on this list resumes the blinking time display right away.
			if ((audioService != null) && isPlayingQueue() && (audioService.getPlaybackState()
					== AudioService.PlaybackState.Paused)) {
				startBlinking();
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// If the service already holds a non-empty list that isSameAs this one, the
				// activity adopts the service's instance so both share one current index and
				// state. A service with no list is given this one instead; a service holding some
				// other list is left alone.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						// Auto-resume is switched off whenever the activity hands over or adopts a
						// list, so the service only plays on an explicit play request.
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// An explicit track from the intent wins over the generic pending flag; both are
				// cleared so auto-play fires at most once per launch.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Mode indicators are redrawn last, after any list swap above, so they match what
			// getShuffleMode and getRepeatMode now report.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * On connect, the cache service is pointed at its shared cache file, asked to merge in and
	 * delete this activity's own cache file, and then a CacheSyncTask reconciles cache entries
	 * with the playlist.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFilename("audio_cache.dat");
			audioCacheService.requestMergeAndDelete("Audio141995_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// owner must be set before execute, because doInBackground reads the playlist and both
			// services through it.
			cacheSyncTask.owner = Audio141995.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};
	/**
	 * Track-info dialog state. The fields are written to and read back from the saved instance
	 * state, so the dialog can be rebuilt with the same text and scroll position after rotation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose info fetch came back empty; isNewHtml compares against it
	 * so the same stream is not fetched again. It is written from a posted runnable and read when
	 * the dialog is prepared.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose info is being fetched while the progress dialog (id 3) is up; non-null after
	 * restore means a fetch was interrupted.
	 */
	AudioItem pendingTrackInfoItem;
	private View trackInfoView;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio141995_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are reloaded when the activity comes back: an EXPANDED status
		// from the manager starts another expansion, and SAVED reloads the file if it is at most
		// 86400000 ms (one day) old.
		if (playlistExpandable) {
			AdManager.refreshAdState();

			PlaylistStatus status = Audio141995_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		resumingFromConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Persists the first fully visible row so refreshList can scroll back to it later.
		saveListPosition();
		resumingFromConfig = false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio141995_activity_title);

		// Inflates the music controls into the stub. setInflatedId(NO_ID) leaves the inflated root
		// with the id from its own layout instead of giving it a new one.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View newView = stub.inflate();
            if (newView == null) stub.setVisibility(View.GONE);
        }

		// Play and pause buttons are cached in fields because updatePlayPauseButtons swaps their
		// visibility on every state change.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id
				.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id
				.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolved once; the colour's display name is the fallback text when a share has nothing
		// better to say.
		if (themeColor == -1) {
			themeColor = ColorUtils.getDefaultColor(this);
		}

		boolean trackInfoWasVisible;

		// When the track-info dialog was open, or a fetch was pending, trackInfoWasVisible ends up
		// true; that selects a max playlist age of 0 instead of one day further down.
		if (savedState != null) {
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			trackInfoWasVisible = showingTrackInfo;
			lastBadHtml = savedState.getString("LastBad7Html");
			pendingTrackInfoItem = savedState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				trackInfoWasVisible = true;
			}
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");

			// The saved title text is shown at once, so the bar does not flash empty before the
			// service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoWasVisible = false;
		}

		Intent intent = getIntent();

		// Launch extras are only read on a fresh start, so a rotation does not replay auto-play.
		if (intent != null && savedState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the manager is not already loading: an expandable list is loaded from its saved file
		// (expanded later if that fails), and otherwise the list is built here directly from the
		// resource arrays. If the manager is busy, the playlist arrives later through
		// PLAYLIST_LOADED or PLAYLIST_EXPANDED.
		if (!Audio141995_PlaylistManager.isLoading(this)) {
    	    playlistExpandable = Playlist.isExpandable(this, R.array.Audio141995_track_types,
    	    		R.array.Audio141995_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				long maxPlaylistAge = !showingTrackInfo && !trackInfoWasVisible ?
						86400000L : 0L;

				loadPlaylist(maxPlaylistAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				// Same id as expandPlaylist uses, so the two ways of building this activity's list
				// carry the same playlist id.
				expander.playlistId = "Audio141995/playlist_4";
				// fromResources returns the expander that is used afterwards, so the result must
				// be assigned back.
				expander = expander.fromResources(this, R.array.Audio141995_track_files,
						R.array.Audio141995_track_titles,
						R.array.Audio141995_track_descriptions,
						R.array.Audio141995_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				// Modes come from the shared preferences first (see getShuffleMode), so a rebuilt
				// list keeps the user's last choice.
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();

				playlist = expander.getPlaylist();
				refreshList();
			}
        } else {
			// On a restore the expandable flags already came from the bundle; they are only
			// computed here on a fresh launch.
			if (savedState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio141995_track_types,
								R.array.Audio141995_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Keeps the refresh progress running if an expansion started before a rotation is
			// still going.
			if (Audio141995_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

        // Routes the hardware volume keys to the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take its text colour from the toolbar theme rather than
		// from a swatch.
		applyThemeColors(-1);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Read on every start so a preference change is picked up the next time the activity
		// becomes visible.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds only when neither bound nor already waiting on a bind, so repeated onStart calls
		// never stack connections.
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent serviceIntent = new Intent("com.jalnoto.hq.audio.action.START", null, this,
						AudioService.class);
				serviceIntent.putExtra("com.jalnoto.hq.extra.PLAYER_TYPE", 0);
				bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
		// cacheBound takes bindService's return value, so onStop only unbinds a connection that
		// was actually made.
		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
				BIND_AUTO_CREATE);

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and nulls the field, so every start registers exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalnoto.hq.broadcast.STATE_CHANGED");

			filter.addAction("com.jalnoto.hq.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.jalnoto.hq.broadcast.POSITION_CHANGED");
			filter.addAction("com.jalnoto.hq.broadcast.TRACK_CHANGED");
			filter.addAction("com.jalnoto.hq.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver
						(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalnoto.hq.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.jalnoto.hq.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver
						(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalnoto.hq.Audio141995.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.jalnoto.hq.Audio141995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jalnoto.hq.Audio141995.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jalnoto.hq.Audio141995.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jalnoto.hq.Audio141995.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver
						(playlistManagerReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalnoto.hq.AudioCache.broadcast.LOADED");

			filter.addAction("com.jalnoto.hq.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.jalnoto.hq.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.jalnoto.hq.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver
					(audioCacheServiceReceiver, filter);
		}

		// Called before the connection completes: with audioService still null this shows the idle
		// bar, and onServiceConnected refreshes it again.
		updatePlaybackUi();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is Parcelable, so an interrupted info fetch can be restarted after
		// recreation.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog only while it is showing; otherwise
		// nothing is stored and the restore defaults it to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onStop() {
		super.onStop();

		// The current expandable list is written back to its file unless the manager is still
		// loading or expanding.
		if (playlistExpandable) {
			if (!Audio141995_PlaylistManager.isBusy(this)) {
				savePlaylist();
			}
		}

		// Cancels the sync task so it stops walking the playlist after the cache service is
		// unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver
					(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver
					(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver
					(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver
					(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Cached views are dropped so they are looked up again on the next start; with seekBar
		// null, progressRunnable also stops updating.
		trackTitleView = null;
		seekBar = null;

		// Also clears any pending progress request, so a refresh started while hidden does not
		// resume on the next menu creation.
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// Cancels an info fetch still running so its callback does not post dialog work to a
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		// Stops the blink timer, which would otherwise keep toggling the view.
		blinker.stop();

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		// Dialog 2 shows the track info. The inflated view is kept in trackInfoView so
		// onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset.
		case 2:
			trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Both OK and cancel clear the flag, so a later rotation does not
							// reopen the dialog.
							showingTrackInfo = false;
						}
					})
	                .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                    @Override
	                    public void onCancel(DialogInterface dialog) {
	                        showingTrackInfo = false;
	                    }
	                })
					.create();
			break;

		// Dialog 3 is an indeterminate progress dialog shown while info is fetched;
		// onPrepareDialog starts the fetch.
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			progressDialog.setMessage(
					getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener
					(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling aborts the fetch and removes the dialog, so the next
					// showDialog(3) builds a fresh one and prepares a new fetch.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
		} break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);

    	switch (id) {
		case 2: {
	    	// Fills the dialog from the trackInfo fields. For each section the heading, divider
	    	// line and text are shown only when the value is non-empty, and hidden together
	    	// otherwise.
	    	if (showingTrackInfo && (trackInfoView != null)) {
	    		TextView textView;
	    		View view;

	    		textView = (TextView)trackInfoView.findViewById
	    				(R.id.title_text);
	    		if (textView != null) {
	    			textView.setText(((trackInfoTitle != null) &&
	    					(trackInfoTitle.length() > 0)) ?
	    							trackInfoTitle : getString
	    									(R.string.track_has_no_title));
	    		}

	    		view = trackInfoView.findViewById(R.id.artist_heading);
	    		View artistLine =
	    				trackInfoView.findViewById(R.id.artist_line);
	    		textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
	    		if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
		    		if (view != null) {
	    				view.setVisibility(View.VISIBLE);
	    			}
	    			if (artistLine != null) {
	    				artistLine.setVisibility(View.VISIBLE);
	    			}
	    			if (textView != null) {
	    				textView.setText(trackInfoArtist);
	    				textView.setVisibility(View.VISIBLE);
	    			}
	    		} else {
	    			if (view != null) {
	    				view.setVisibility(View.GONE);
	    			}
	    			if (artistLine != null) {
	    				artistLine.setVisibility(View.GONE);
	    			}
	    			if (textView != null) {
	    				textView.setVisibility(View.GONE);
	    			}
	    		}

	    		view = trackInfoView.findViewById(R.id.album_heading);
	    		View albumLine =
	    				trackInfoView.findViewById(R.id.album_line);
	    		textView = (TextView)trackInfoView.findViewById(R.id.album_text);
	    		if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
		    		if (view != null) {
	    				view.setVisibility(View.VISIBLE);
	    			}
	    			if (albumLine != null) {
	    				albumLine.setVisibility(View.VISIBLE);
	    			}
	    			if (textView != null) {
	    				textView.setText(trackInfoAlbum);
	    				textView.setVisibility(View.VISIBLE);
	    			}
	    		} else {
	    			if (view != null) {
	    				view.setVisibility(View.GONE);
	    			}
	    			if (albumLine != null) {
	    				albumLine.setVisibility(View.GONE);
	    			}
	    			if (textView != null) {
	    				textView.setVisibility(View.GONE);
	    			}
	    		}

	    		view = trackInfoView.findViewById(R.id.year_heading);
	    		View yearLine =
	    				trackInfoView.findViewById(R.id.year_line);
	    		textView = (TextView)trackInfoView.findViewById(R.id.year_text);
	    		if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
		    		if (view != null) {
	    				view.setVisibility(View.VISIBLE);
	    			}
	    			if (yearLine != null) {
	    				yearLine.setVisibility(View.VISIBLE);
	    			}
	    			if (textView != null) {
	    				textView.setText(trackInfoYear);
	    				textView.setVisibility(View.VISIBLE);
	    			}
	    		} else {
	    			if (view != null) {
	    				view.setVisibility(View.GONE);
	    			}
	    			if (yearLine != null) {
	    				yearLine.setVisibility(View.GONE);
	    			}
	    			if (textView != null) {
	    				textView.setVisibility(View.GONE);
	    			}
	    		}

	    		view = trackInfoView.findViewById(R.id.shoutcast_heading);
	    		View scLine =
	    				trackInfoView.findViewById(R.id.shoutcast_line);
	    		textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	    		if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
		    		if (view != null) {
	    				view.setVisibility(View.VISIBLE);
	    			}
	    			if (scLine != null) {
	    				scLine.setVisibility(View.VISIBLE);
	    			}
	    			if (textView != null) {
	    				textView.setText(trackInfoShoutcast);
	    				textView.setVisibility(View.VISIBLE);
	    			}
	    		} else {
	    			if (view != null) {
	    				view.setVisibility(View.GONE);
	    			}
	    			if (scLine != null) {
	    				scLine.setVisibility(View.GONE);
	    			}
	    			if (textView != null) {
	    				textView.setVisibility(View.GONE);
	    			}
	    		}

	    		view = trackInfoView.findViewById(
	    				R.id.description_heading);
	    		View descLine =
	    				trackInfoView.findViewById(R.id.description_line);
	    		textView = (TextView)trackInfoView.findViewById
	    				(R.id.description_text);
	    		if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
		    		if (view != null) {
	    				view.setVisibility(View.VISIBLE);
	    			}
	    			if (descLine != null) {
	    				descLine.setVisibility(View.VISIBLE);
	    			}
	    			if (textView != null) {
	    				textView.setText(trackInfoDescription);
	    				textView.setVisibility(View.VISIBLE);
	    				// The saved scroll offset is applied in a posted runnable so it runs after
	    				// the dialog has laid out its text; scrolling earlier would have no height
	    				// to scroll into.
	    				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById
	    						(R.id.scrollview);
	    				if (scrollView != null) {
		    				scrollView.post(new Runnable() {
		    					@Override
                   				public void run() {
                   					scrollView.scrollTo(0, trackInfoScrollY);
		    	            	}
		    	        	});
	    				}
	    			}
	    		} else {
	    			if (view != null) {
	    				view.setVisibility(View.GONE);
	    			}
	    			if (descLine != null) {
	    				descLine.setVisibility(View.GONE);
	    			}
	    			if (textView != null) {
	    				textView.setVisibility(View.GONE);
	    			}
	    		}
	    	}
    	} break;

		case 3: {
    		// Each preparation of dialog 3 starts a new fetch for the pending item, and each path
    		// ends by calling showTrackInfo, which removes this dialog.
    		final AudioItem item = pendingTrackInfoItem;

    		if (item != null) {
	        	if (item.trackType.isLiveStream()) {
	        		// A live stream is only fetched when its URI is not the last one that came
	        		// back empty; otherwise the dialog goes straight to item-only info.
	        		if (isNewHtml(item.uri)) {
		    			pendingTrackInfoItem = item;

		    			HtmlFetchTask htmlTask = new HtmlFetchTask(
		    					new HtmlFetchTask.DownloadListener() {
	    					@Override
	    					public void onDownloadFinished(DownloadResult result) {
	    						showTrackInfo(item, result);
	    					}
	    				});
		    			trackInfoTask = htmlTask;
		    			htmlTask.execute(new String[]{item.uri});
	        		} else {
	        			showTrackInfo(item, DownloadResult.empty());
	        		}
	        	} else {
	        		pendingTrackInfoItem = item;

		    		HtmlFetchTask.DownloadListener trackInfoCallback =
	    					new HtmlFetchTask.DownloadListener() {
	    				@Override
	    				public void onDownloadFinished(DownloadResult result) {
	    					showTrackInfo(item, result);
	    				}
	    			};

		    		// Assets are read from the APK. With an assets folder the path is prefixed,
		    		// for example folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
		    		// empty folder leaves the uri unchanged.
		    		if (item.isAsset()) {
			    		AssetFetchTask assetTask = new AssetFetchTask(trackInfoCallback);
			    		trackInfoTask = assetTask;

		    			String path = item.uri;
		    			String folder = playlist != null ? playlist.assetsFolder : null;

		    			if ((folder != null) && !"".equals(folder)) {
		    				path = folder + "/" + path;
		    			}

		    			try {
						    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
	    					pendingTrackInfoItem = null;

	    					if (handler != null) {
	    						handler.post(new Runnable() {
	    							@Override
	    							public void run() {
	    				            	removeDialog(3);
	    								showTrackInfo(item, DownloadResult.empty());
	    				            }
	    				        });
	    				    }
						}
				    } else {
				    	// Any other track is fetched remotely by its URI.
				    	RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoCallback);
		        		trackInfoTask = remoteTask;
		        		remoteTask.execute(new String[]{item.uri});
				    }
	        	}
	        } else {
            	// No pending item means nothing to fetch, so the dialog is removed again in a
            	// posted runnable, after the show call finishes.
            	if (handler != null) {
                	handler.post(new Runnable() {
                    	@Override
                    	public void run() {
                    		removeDialog(3);
                    	}
                	});
            	}
            }
		} break;
    	}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share stays in the menu as an action when showShareAction is set, and is removed
		// otherwise.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable lists; a progress request made before the
		// menu existed is honoured now that the item can be found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem
					(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Returns through the base class's three-argument overload, which receives the inflater as
		// well as the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries matching the stored shuffle and repeat modes each time the
		// menu opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu shuffleMenu = menuItem.getSubMenu();

			if (shuffleMenu != null) {
				MenuItem item = shuffleMenu.findItem(
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu repeatMenu = menuItem.getSubMenu();

			if (repeatMenu != null) {
				int resId = R.id.repeat_mode_off;

				switch (getRepeatMode()) {
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				MenuItem item = repeatMenu.findItem(resId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
			break;

		case R.id.refresh: {
				// The scroll position is saved before expansion replaces the list, so refreshList
				// can scroll back to it.
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
			} break;

		// Repeat options are only consumed when a playlist exists; otherwise they fall through to
		// the base class.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.share: {
				String text = "";

				// Share text comes from the service when it has an active track: the now-playing
				// text unless it is the no-track placeholder, plus the current item's URI when it
				// is shareable. Without an active track, the local list's current item is used.
				if ((audioService != null) && audioService.hasActiveTrack()) {
					String nowPlaying = audioService.getNowPlayingText();

					if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
							!nowPlaying.equals
									(getString(R.string.no_track))) {
						text = getString(R.string.listening_to,
								nowPlaying);
					}

					AudioItem currentTrack = audioService.getCurrentItem();

					if ((currentTrack != null) && currentTrack.hasShareableUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentTrack.uri;
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						text = buildListeningText(playlist.getCurrentItem());
					}
				}

				// Fallback when nothing else produced text: the listening-to template filled with
				// the theme colour's display name.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, ColorUtils
							.getDisplayName(this, themeColor));
				}

				Intent shareIntent = new Intent
						(Intent.ACTION_SEND);

				shareIntent.setType("text/plain");
				shareIntent.putExtra
						(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
			} break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
			// Counted as handled even when no service is bound, so stop never reaches the base
			// class.
			handled = true;
			break;

		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means the toolbar produced no swatch, so the controls keep their background and only
		// the text colours are refreshed.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id
					.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	private void applyThemeColors(int color) {
		// A colour of -1 means take the primary text colour from the toolbar theme; if that theme
		// attribute is missing, the previous primaryColor stays.
		if (color == -1) {
			int colorAttr = R.attr.toolbar_theme;

			int themeId = ThemeUtils.getAttrResourceId(this, colorAttr);
			if (themeId != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			primaryColor = color;
		}

		// secondaryColor starts as primaryColor and is only replaced when the toolbar theme
		// resolves; the indicators use it for their off state.
		secondaryColor = primaryColor;

		int colorAttr = R.attr.toolbar_theme;

		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, colorAttr);

		if (toolbarThemeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor
					(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(primaryColor);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}

		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView)findViewById(R.id
				.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView)findViewById(R.id
				.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			// Play hands the local list to the service and asks it to start at the local current
			// index, or 0 with no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent serviceIntent = new Intent
							(audioService.getPlayAction(),
									null, this, audioService.getClass());
					serviceIntent.putExtra
							("com.jalnoto.hq.extra.TRACK_INDEX", playlist != null ?
									playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra
							("com.jalnoto.hq.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service is playing this list, previous and next go to the service;
				// otherwise only the local current index moves and the list is redrawn, without
				// starting playback.
				if (isPlayingQueue()) {
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingQueue()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle indicator toggles between the two modes and shows a toast naming the
				// new one.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// A negative position, such as RecyclerView's NO_POSITION, is ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry carries the track position as its item id and the action as its group id;
		// onContextItemSelected dispatches on that pair. Only a valid index gets a menu.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position,
						0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }

			// The ringtone entry is offered only on devices with a phone radio, matching the check
			// in setAsRingtone.
			if (showRingtoneMenu && hasTelephony()) {
				menu.add(1, position,
						0, R.string.audio_context_menu_ringtone);
			}

			if (showNotificationMenu) {
				menu.add(2, position,
						0, R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmMenu) {
				menu.add(3, position,
						0, R.string.audio_context_menu_alarm_sound);
			}

			if (showShareMenu) {
				menu.add(4, position,
						0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
    public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set in onCreateItemContextMenu; -1 skips straight to
		// the base class.
		int index = item.getItemId();

		if (index != -1) {
			Intent intent;

	        switch (item.getGroupId()) {
	        // Groups 1 to 3 first need write-settings access; when it is missing,
	        // requestWriteSettingsPermission asks for it and onActivityResult resumes with the
	        // stored group and track.
	        case 1:
	            if (showRingtoneMenu) {
	    			if (canWriteSettings()) {
	    				setAsSoundWithPermission(1, index);
    				} else {
						requestWriteSettingsPermission(1, index);
    				}
	    		}
	    		break;

	        case 2:
	            if (showNotificationMenu) {
	    			if (canWriteSettings()) {
	    				setAsSoundWithPermission(2, index);
    				} else {
						requestWriteSettingsPermission(2, index);
    				}
	    		}
	    		break;

	        case 3:
	            if (showAlarmMenu) {
	    			if (canWriteSettings()) {
	    				setAsSoundWithPermission(3, index);
    				} else {
						requestWriteSettingsPermission(3, index);
    				}
	    		}
	    		break;

	        case 4:
	            if (showShareMenu) {
	            	// intent stays null on any failure, so startActivity only runs when share text
	            	// was built.
	            	intent = null;

		            if (playlist != null) {
		            	AudioItem audioItem = playlist.getItem(index);

		            	if (audioItem != null) {
		            		String text = buildListeningText(audioItem);

		            		if (text.length() == 0) {
		            			text = getString
		            					(R.string.listening_to, ColorUtils
		            							.getDisplayName(this, themeColor));
		            		}

		            		intent = new Intent
		            				(Intent.ACTION_SEND);
		            		intent.setType
		            			("text/plain");
		            		intent.putExtra
		            			(Intent.EXTRA_TEXT, text);
		            	} else {
		            		Toast.makeText(this,
		            			R.string.error_could_not_get_selected_item,
		            					Toast.LENGTH_LONG).show();
		            	}
		            } else {
	            		Toast.makeText(this,
	            				R.string.error_no_playlist,
	            					Toast.LENGTH_LONG).show();
	            	}
	            	if (intent != null) {
		            	startActivity(intent);
			        }
	            }
	    		break;

	        case 6:
	            if (playlist != null) {
	            	AudioItem audioItem = playlist.getItem(index);

	            	if (audioItem != null) {
	            		// Showing dialog 3 triggers onPrepareDialog, which starts the fetch for
	            		// this item.
	            		pendingTrackInfoItem = audioItem;
	            		showDialog(3);
	            	}
	            }
	    		break;

	    	case 11:
				if (playlist != null) {
	            	AudioItem audioItem = playlist.getItem(index);

	            	// Group 11 downloads a cacheable, non-live track and plays it when done. The
	            	// play request travels inside a PendingIntent that the cache side fires,
	            	// together with a second PendingIntent that reloads this playlist from its
	            	// file.
	            	if ((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
		            	int key = RequestCodes.nextCode();
		            	Playlist currentPlaylist = playlist;
		            	String title = audioItem.title;

		            	intent = new Intent("com.jalnoto.hq.audio.action.PLAY",
		            			null, this, AudioService.class);
		            	intent.putExtra("com.jalnoto.hq.extra.TRACK_INDEX", index);
		            	intent.putExtra("com.jalnoto.hq.extra.PLAYER_TYPE", 0);
		            	if (currentPlaylist != null) {
		            		intent.putExtra("com.jalnoto.hq.extra.PLAYLIST_ID",
		            				currentPlaylist.playlistId);
		            	}
		            	intent.putExtra("com.jalnoto.hq.extra.PLAYLIST_MANAGER_PREFIX",
		            			Audio141995_PlaylistManager.getActionPrefix());
		            	if ((title != null) && !title.isEmpty()) {
		            		intent.putExtra("com.jalnoto.hq.extra.TITLE", title);
		            	}

		            	Intent loadIntent = Audio141995_PlaylistManager.createLoadIntent(this,
		            			"Audio141995_playlist.json");
		            	intent.putExtra("com.jalnoto.hq.extra.PLAYLIST_LOAD_INTENT",
		            			PendingIntent.getService(this, RequestCodes.nextCode(), loadIntent, 0));

		            	// Each PendingIntent gets its own code from RequestCodes.nextCode().
		            	// PendingIntents that differ only in extras are treated as the same one,
		            	// so a shared code would reuse an earlier track's intent.
		            	PendingIntent playbackIntent = PendingIntent.getService
		            			(this, key, intent, 0);

		            	if (playbackIntent == null) {
		           			Toast.makeText(this,
        						R.string.error_unable_to_start_audio_service
										, Toast.LENGTH_LONG).show();
		        		} else {
		        			// The player may hold another list: it loads this one from the file.
		        			savePlaylist();
		        			// With the cache service bound, the request goes in directly;
		        			// otherwise the service is started with a DOWNLOAD action carrying the
		        			// same autoplay PendingIntent.
		        			if (audioCacheService != null) {
		        				audioCacheService.requestDownload
		        						(audioItem.uri,
										false, true, playbackIntent);
							} else {
								intent = new Intent
		            					("com.jalnoto.hq.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
													AudioCacheService.class);
			        		    intent.putExtra
			        		    		("com.jalnoto.hq.extra.FROM_URI",
			        		    				audioItem.uri);
			        		    intent.putExtra
			        		    		("com.jalnoto.hq.extra.AUTOPLAY",
		    		        				true);
			        		    intent.putExtra
			        		    		("com.jalnoto.hq.extra.AUTOPLAY_INTENT",
		    		        				playbackIntent);

			        		    startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
	        			}
	            	}
				}

	    	    break;

	    	case 12:
				if (playlist != null) {
	            	AudioItem audioItem = playlist.getItem(index);

	            	// Group 12 downloads a cacheable, non-live track without auto-play, either
	            	// directly or through a DOWNLOAD start intent when the service is not bound.
	            	if ((audioItem != null) && audioItem.isCacheable()) {
	            		if (!audioItem.trackType.isLiveStream()) {
	            			if (audioCacheService == null) {
	            				intent = new Intent
	            						("com.jalnoto.hq.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
														AudioCacheService.class);
	    		        		intent.putExtra
	    		        				("com.jalnoto.hq.extra.FROM_URI",
	    		        						audioItem.uri);
	    		        		intent.putExtra
	    		        				("com.jalnoto.hq.extra.AUTOPLAY",
	    		        						false);
	    		        		startService(intent);
							} else {
								audioCacheService.downloadFile
        								(audioItem.uri);
							}
	            		}
	            	}
				}
	            break;

	    	case 13:
	            // Group 13 cancels a download only when the cache service is bound; there is no
	            // start-intent fallback here.
	            if ((playlist != null) && (audioCacheService != null)) {
	            	AudioItem audioItem = playlist.getItem(index);

	            	if (audioItem != null) {
	            		audioCacheService.cancelDownload
	            				(audioItem.uri);
	    			}
	            }
    	    	break;

	    	case 14:
	    	case 15:
	    		playTrack(index);

	    		getEventName();
	    		getActivityTitleForAnalytics();
	            break;

		    case 16:
		    	// Pause (16) and stop (17) apply only when the service holds this list and the
		    	// chosen row is its current track.
		    	if ((audioService != null) && (playlist != null) &&
		    			playlist.isSameAs(audioService.getPlaylist())
		    			&& playlist.isCurrentIndex(index)) {
	        		audioService.startPosition = 0;
	        		audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(),
	                        null, this, audioService.getClass()));
	            }
	    	    break;

		    case 17:
		    	if ((audioService != null) && (playlist != null) &&
		    			playlist.isSameAs(audioService.getPlaylist())
		    			&& playlist.isCurrentIndex(index)) {
	        		audioService.startPosition = 0;
	        		audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(),
	                        null, this, audioService.getClass()));
	            }
	    	    break;

			case 18: {
		    	if ((audioService != null) && (playlist != null)) {
	            	boolean changed = false;

	            	// Group 18 restarts the current track at 0 and zeroes its cached size; for any
	            	// other row it only zeroes the cached size. The list is redrawn only if
	            	// something changed.
	            	if (playlist.isSameAs(audioService.getPlaylist()) &&
				            playlist.isCurrentIndex(index)) {
	            		audioService.startPosition = 0;
	            		audioService.setAutoResume(false);
        				audioService.seekTo(0);

        				if (audioCacheService != null) {
    	            		audioCacheService.setItemSize(playlist.getItemUri(index), 0);
	            		}

	            		changed = true;
	            	} else if (audioCacheService != null) {
	            		audioCacheService.setItemSize(playlist.getItemUri(index), 0);
	            		changed = true;
	            	}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
	            	}
	            }
	    	    break;
			}

	        case 19:
	            if (playlist != null) {
	            	AudioItem audioItem = playlist.getItem(index);

	            	if (audioItem != null) {
        				// Group 19 deletes the cached file, directly or through a DELETE start
        				// intent.
        				if (audioCacheService == null) {
        					intent = new Intent
        							("com.jalnoto.hq.AudioCache.action.DELETE",
        									null, getApplicationContext(),
        											AudioCacheService.class);
                			intent.putExtra
                					("com.jalnoto.hq.extra.FROM_URI",
                							audioItem.uri);
	                		startService(intent);
        				} else {
        	        		audioCacheService.deleteFile
        	        				(audioItem.uri);
        				}
	            	}
	            }
	            break;

            default:
				return super.onContextItemSelected(item);
            }

	        // Every listed group reports handled, even when its preconditions failed and nothing
	        // was done.
	        return true;
        }

        return super.onContextItemSelected(item);
    }

	@Override
	public void onActivityResult
			(int requestCode, int resultCode, Intent data) {
		// Request 50 is the system write-settings screen opened by requestWriteSettingsPermission;
		// if access is now granted, the stored action continues, otherwise the pending pair is
		// cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingPermissionRequest != -1) &&
						(pendingPermissionTrack != -1)) {
					setAsSoundWithPermission
							(pendingPermissionRequest, pendingPermissionTrack);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// The request code is the menu group that setAsSoundWithPermission passed to
		// requestPermissions, so it maps straight to the ringtone type.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] ==
					PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionTrack,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] ==
					PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionTrack,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] ==
					PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionTrack,
						RingtoneManager.TYPE_ALARM);
			}
			break;

			default:
				super.onRequestPermissionsResult
						(requestCode, permissions, grantResults);
		}

		// Cleared after every result, including denials and codes handled by the base class, so a
		// stale track is never reused.
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Walks the playlist off the main thread and reconciles each cache entry with what is on disk
	 * and what the service is playing. It returns whether any entry changed, and onPostExecute
	 * redraws the list if so. It reads the owner's playlist and services directly, so a null cache
	 * service at start skips all work and returns false.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio141995 owner;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;

			if ((owner.playlist != null) && (owner.audioCacheService != null)) {
				final boolean cacheAllDownloads = CachePreferences.isCacheAllDownloads();
				final boolean autoDownload = CachePreferences.isQueueDownloadEnabled();

				if (owner.audioService != null) {
					// Without this list in the service, the current track is AudioItem.empty(),
					// and the stale-playback check below relies on isPlayingQueue being false.
					boolean isPlayingQueue = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem currentTrack = isPlayingQueue ?
							owner.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = owner.playlist.size();

					for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
						AudioItem audioItem = owner.playlist.getItem(i);

						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameTrack(currentTrack);

							if (owner.audioCacheService.containsItem(url)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);

								// The cached flag survives only when cache-all is on and the file
								// exists. A DOWNLOADED entry becomes cached under the same test
								// and otherwise drops to NONE. Example: cache-all off with cached
								// true clears the flag and marks a change.
								if (cacheItem.cached) {
									if (!cacheAllDownloads ||
											!owner.isFileCached
											(cacheItem.fileName)) {
										owner.audioCacheService.setItemFlag(url,
												false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheAllDownloads &&
											owner.isFileCached
											(cacheItem.fileName)) {
										owner.audioCacheService.setItemFlag(url,
												true);
									} else {
										owner.audioCacheService.setItemStatus(url,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// QUEUED entries start downloading when queue downloads are
								// enabled and the track is cacheable and not live. PLAYING or
								// STREAMING entries that are not the service's current track of
								// this list are reset to STOPPED.
								if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isCacheable() &&
											!audioItem.trackType.isLiveStream()) {
										owner.audioCacheService.downloadFile
												(audioItem.uri);
									}
								} else if (((cacheState == CacheItem.CacheState.PLAYING) ||
										(cacheState == CacheItem.CacheState.STREAMING)) &&
										(!isPlayingQueue || !isCurrentTrack)) {
									owner.audioCacheService.setItemStatus(url,
										CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's state is then rewritten from the service:
							// STREAMING or PLAYING while playing, PAUSED while paused. Both count
							// as a change even if the state was already the same.
							if (isPlayingQueue && isCurrentTrack) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setItemStatus(url,
												CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setItemStatus(url,
												CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setItemStatus(url,
										CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no audio service bound, only the disk reconciliation runs; playback
					// states are left untouched.
					int trackCount = owner.playlist.size();

					for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
						AudioItem audioItem = owner.playlist.getItem(i);

						if (audioItem != null) {
							String url = audioItem.uri;

							if (owner.audioCacheService.containsItem(url)) {
								CacheItem cacheItem = owner.audioCacheService
										.getCacheItem(url);

								if (cacheItem.cached) {
									if (!cacheAllDownloads ||
											!owner.isFileCached
													(cacheItem.fileName)) {
										owner.audioCacheService.setItemFlag(url,
												false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheAllDownloads &&
											owner.isFileCached
													(cacheItem.fileName)) {
										owner.audioCacheService.setItemFlag(url,
												true);
									} else {
										owner.audioCacheService.setItemStatus(url,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
    	   	// The result is unboxed from the Boolean returned by doInBackground; a cancelled task
    	   	// never redraws.
    	   	final Boolean changed = (Boolean)result;

			if (!isCancelled() && changed) {
		       	if (owner.recyclerView != null) {
			    	final RecyclerView.Adapter adapter =
			    			owner.recyclerView.getAdapter();

			    	if (adapter != null) {
							adapter.notifyDataSetChanged();
					}
				}
            }
		}
	}

	/**
	 * Broadcasts are ignored unless the service is playing this activity's list. The STATE extra
	 * must be an AudioService.PlaybackState name, since valueOf throws on null or unknown names.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another list are dropped here, before any extra is parsed.
			if (!isPlayingQueue()) {
				return;
			}

			if ("com.jalnoto.hq.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.jalnoto.hq.extra.STATE");
				intent.getIntExtra("com.jalnoto.hq.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state) {
				// Playing reloads the whole bar, because duration and title may be new, and stops
				// the blinking.
				case Playing:
					Audio141995.this.updatePlaybackUi();
					Audio141995.this.updatePlayPauseButtons(true);
					Audio141995.this.stopBlinking();
					break;

				// Preparing resets the position to 0:00 and shows the service's now-playing text.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					Audio141995.this.updatePlayPauseButtons(true);
					Audio141995.this.stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					Audio141995.this.setCurrentTimeText("0:00");
					break;

				case Stopped:
					// seekBar may be null after onStop, so it is looked up again before being
					// reset.
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id
								.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					Audio141995.this.setCurrentTimeText
							("0:00");
					Audio141995.this.updatePlayPauseButtons
							(false);
					Audio141995.this.stopBlinking();
					// On stop, the title is blanked unless it already shows the no-track
					// placeholder.
					if (statusText != null) {
						if (!statusText.equals
								(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;

				case Paused:
					Audio141995.this.updatePlayPauseButtons
							(false);
					Audio141995.this.startBlinking();
					break;

				default:
					break;
				}

				// Every state change redraws the rows, so per-row playback markers follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
		    	}
			} else if ("com.jalnoto.hq.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.jalnoto.hq.extra.SEEK_POSITION",
							0);

					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.jalnoto.hq.broadcast.NOW_PLAYING_TEXT_CHANGED".equals
					(action)) {
				String nowPlaying = intent
						.getStringExtra("com.jalnoto.hq.extra.NOW_PLAYING_TEXT");

				// Empty text falls back to the no-track placeholder; while stopped, any other
				// title is blanked instead of showing stale text.
				if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
					nowPlaying = getString(R.string.no_track);
				} else if ((audioService != null) &&
							(audioService.getPlaybackState() ==
								AudioService.PlaybackState.Stopped)) {
					if ((statusText != null) &&
							!statusText.equals
								(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if (!"com.jalnoto.hq.broadcast.TRACK_CHANGED".equals(action)
					&& "com.jalnoto.hq.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra
						("com.jalnoto.hq.extra.ERROR_MESSAGE");

				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.jalnoto.hq.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.jalnoto.hq.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.jalnoto.hq.Audio141995.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced: playback is re-pointed only if the service
				// has no list or holds the old local one.
				boolean resetPlayback = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSameAs(playlist));
				// The loaded list takes the modes from the preferences, so a saved file cannot
				// override the user's shuffle or repeat choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio141995_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					Audio141995.this.syncServicePlaylist(playlist);
					Audio141995.this.refreshList();
					Audio141995.this.updateModeIndicators();

					// The list is saved again right after a load, so the file matches the modes
					// and index just applied.
					savePlaylist();

					if (resetPlayback) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();

					if ((audioService != null) && isPlayingQueue() &&
							(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}
			} else if ("com.jalnoto.hq.Audio141995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed or stale load falls back to expanding the list from the resource
				// arrays.
				Audio141995.this.expandPlaylist();
			} else if ("com.jalnoto.hq.Audio141995.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as for a load, but without saving, since expandPlaylist asks the
				// manager to save after expanding; the refresh progress is stopped whether or not
				// a list arrived.
				boolean resetPlayback = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist()
								.isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio141995_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					Audio141995.this.refreshList();
					Audio141995.this.updateModeIndicators();

					if (resetPlayback) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				Audio141995.this.stopRefreshAnimation();
			} else if (!"com.jalnoto.hq.Audio141995.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.jalnoto.hq.Audio141995.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra
						("com.jalnoto.hq.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					// The status must be a PlaylistStatus constant name, because valueOf throws on
					// anything else; only ERROR_EXPANDING acts, by stopping the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
					case ERROR_EXPANDING:
						Audio141995.this.stopRefreshAnimation();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A loaded cache map is synced with the list; other cache changes redraw the list.
			if ("com.jalnoto.hq.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.owner = Audio141995.this;
				cacheSyncTask.execute();
			} else if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * True only when a service is bound and its list isSameAs the local one; most playback UI and
	 * broadcast handling depends on this test.
	 */
	private boolean isPlayingQueue() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService
				.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 writing system settings needs no runtime grant, so the check passes.
		boolean permissionNeeded = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

		return !permissionNeeded || Settings.System.canWrite(this);
	}

	private void setAsSoundWithPermission(int requestCode,
			int position) {
		// Stored before the permission check, so either prompt path can resume the action later.
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = position;

		int result = ContextCompat.checkSelfPermission
				(this, "android.permission.WRITE_EXTERNAL_STORAGE");

		if (result != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, a confirm dialog comes first and OK requests the storage
			// permission; otherwise it is requested directly. Either way the group number is the
			// request code, and the method returns with the pending pair still set for the
			// callback.
			if (ActivityCompat.shouldShowRequestPermissionRationale
					(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener = new DialogInterface
						.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
							String[] permissions = {Manifest
									.permission.WRITE_EXTERNAL_STORAGE};
							ActivityCompat.requestPermissions(Audio141995.this,
									permissions,
									pendingPermissionRequest);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface
						.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				};

				showConfirmDialog(getString
						(R.string.file_save_permission_request),
							clickListener, cancelListener);
			} else {
				String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

				ActivityCompat.requestPermissions(this, permissions,
						requestCode);
			}
			return;
		}

		// Menu group (1, 2, 3) to ringtone type
		switch (requestCode) {
		case 1:
			setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			setAsRingtone(position, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}
		// The action ran synchronously, so nothing remains pending.
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	private void setAsRingtone(int position, int type) {
		// Requires mounted external storage, a list, a valid index and a non-live track; a
		// ringtone additionally requires a phone radio. Each failure shows a toast naming the
		// sound type.
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;

				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.trackType.isLiveStream()) {
	    				String prefix = getRingtoneTypeName(type);

	    				Toast.makeText(this, getString
			    				(R.string.unable_to_set_live_stream, prefix),
				    					Toast.LENGTH_LONG).show();
	    				return;
					}
					if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					// The service receives the item, the playlist's assets folder and the ringtone
					// type.
					Intent intent = new Intent(this, SetRingtoneService.class);

					intent.putExtra("com.jalnoto.hq.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.jalnoto.hq.SetRingtoneService.AUDIO_FOLDER", playlist.assetsFolder);
					intent.putExtra("com.jalnoto.hq.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast
						.LENGTH_LONG).show();
			}
		} else {
			String prefix = getRingtoneTypeName(type);

			Toast.makeText(this, getString
					(R.string.unable_to_set_no_external_storage, prefix),
							Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	private String getRingtoneTypeName(int ringtoneType) {
		String prefix;

		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			prefix = getString(R.string.ringtone);
			break;
		case RingtoneManager
				.TYPE_NOTIFICATION:
			prefix = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			prefix = getString(R.string.alarm_sound);
			break;
		// Callers only pass the three RingtoneManager types; any other value throws.
		default:
			throw new IllegalArgumentException("Invalid type: "
					+ String.valueOf(ringtoneType));
		}
		return prefix;
	}

	private static String getEventName() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String buildListeningText(AudioItem audioItem) {
		String nowPlaying = "";

		if (audioItem != null) {
			String selectedTitle = audioItem.title;

			if ((selectedTitle != null) && (selectedTitle.length() > 0)) {
				String selectedArtist = audioItem.artist;
				String selectedAlbum = audioItem.album;
				String selectedYear = audioItem.year;
				boolean hasArtist = (selectedArtist != null) && (selectedArtist.length() > 0);
				boolean hasAlbum = (selectedAlbum != null) && (selectedAlbum.length() > 0);
				boolean hasYear = (selectedYear != null) && (selectedYear.length() > 0);

				// Appends artist, album and year in parentheses, joined by commas. Example: title
				// "Song", artist "Band", album "Live", no year gives "Song (Band, Live)". The
				// shareable URI follows after a space.
				if (hasArtist || hasAlbum || hasYear) {
					selectedTitle += " (";

					if (hasArtist) {
						selectedTitle += selectedArtist;

						if (hasAlbum) {
							selectedTitle += ", " + selectedAlbum;
						}
 						if (hasYear) {
							selectedTitle += ", " + selectedYear;
						}
					} else  if (hasAlbum) {
						selectedTitle += selectedAlbum;
 						if (hasYear) {
							selectedTitle += ", " + selectedYear;
						}
					} else if (hasYear) {
						selectedTitle += selectedYear;
					}

					selectedTitle += ")";
				}

				if (audioItem.hasShareableUri()) {
					if (selectedTitle.length() > 0) {
						selectedTitle += " ";
					}
					selectedTitle += audioItem.uri;
				}

				nowPlaying = selectedTitle;
			} else {
				String uri = audioItem.uri;
				if ((uri != null) && (uri.length() > 0)) {
					nowPlaying = audioItem.uri;
				}
			}
		}

		// The result always goes through the listening-to template, even when nowPlaying is empty.
		return getString(R.string.listening_to, nowPlaying);
	}

	private void loadPlaylist(long maxAgeMS) {
		Intent intent = new Intent
				("com.jalnoto.hq.Audio141995.PlaylistManager.action.LOAD",
						null, this, Audio141995_PlaylistManager.class);

		// The manager loads the named file if it is at most maxAgeMS old, and answers with
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		intent.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME",
				"Audio141995_playlist.json");
		intent.putExtra("com.jalnoto.hq.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);

		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent
				("com.jalnoto.hq.Audio141995.PlaylistManager.action.SAVE",
						null, this, Audio141995_PlaylistManager.class);

		intent.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME",
				"Audio141995_playlist.json");
		// The playlist is handed over through the manager's static slot, since the intent only
		// carries the file name; it must be set before the service runs.
		Audio141995_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void requestWriteSettingsPermission(int requestCode, int track) {
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = track;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
				case DialogInterface.BUTTON_POSITIVE:
					// Opens the system screen where the user grants this package write-settings
					// access; the result returns as request 50.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

					intent.setData(Uri.parse("package:com.jalnoto.hq"));

					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				clickListener, cancelListener);
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
				DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, which tells them apart by the button constant;
		// cancelling goes to the separate listener.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			// One Toast is reused, so rapid mode toggles replace its text instead of queuing
			// several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void restoreListPosition() {
	    // Uses the activity's private preferences, apart from the mode preferences in getPrefs.
	    SharedPreferences prefs = getPreferences(MODE_PRIVATE);

	    if (prefs != null) {
	        int listIndex = prefs.getInt("listIndex", 0);
	        if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
	    }
	}

	private void saveListPosition() {
		if (layoutManager != null) {
		    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			// With no fully visible row, for example an empty list, position 0 is saved.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

		    SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		    if (prefs != null) {
		    	SharedPreferences.Editor ed = prefs.edit();

		    	if (ed != null) {
		            // The playback state name and current index are stored alongside the list
		            // position.
		            ed.putInt("listIndex", listIndex);

	                if (playlist != null) {
	                    ed.putString("playerState", playlist.playbackState.name());
	                    ed.putInt("currentTrack", playlist.getCurrentIndex());
	                }

		            ed.commit();
				}
		    }
		}
	}

	private SharedPreferences getPrefs() {
		// Named preference file that holds the shuffle and repeat modes.
		return getSharedPreferences
				("com.jalnoto.hq.AudioActivity", MODE_PRIVATE);
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			// The local list is shuffled when SHUFFLE is chosen. The service's list is shuffled
			// too unless its order already matches the local one, which keeps the two aligned.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
					((playlist == null) || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
		    SharedPreferences.Editor ed = prefs.edit();

		    if (ed != null) {
		    	// The mode name is persisted, so getShuffleMode returns it on later builds of the
		    	// list.
		    	ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
		    }
	    }

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			// The service gets the mode through its setter, while the local list's field is set
			// directly.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
		    SharedPreferences.Editor ed = prefs.edit();

		    if (ed != null) {
		    	ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
		    }
	    }

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (button != null) {
			int color;

			// Shuffle on is drawn in the primary colour and off in the secondary colour with the
			// default icon.
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;

			case SHUFFLE:
				color = primaryColor;
				break;

			default:
				button.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);

		if (view != null) {
			int color;

			// OFF uses the plain icon in the secondary colour; ONE_TRACK switches to the
			// repeat-one icon and ALL_TRACKS keeps the plain icon, both in the primary colour.
			switch (mode) {
			case OFF:
				view.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;

			case ONE_TRACK:
				view.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;

			case ALL_TRACKS:
				view.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;

			default:
				view.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private Playlist.ShuffleMode loadShufflePref() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			// The stored value defaults to SEQUENTIAL, so result is null only if getPrefs returns
			// null; valueOf throws if the file holds a name that is not a ShuffleMode constant.
			result = Playlist.ShuffleMode.valueOf(prefs
					.getString("PLAYLIST_MODE", Playlist
		        			.ShuffleMode.SEQUENTIAL.name()));
		}

		return result;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShufflePref();

		// The playlist and service fallbacks only apply when no preference result was produced.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatPref();

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private Playlist.RepeatMode loadRepeatPref() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			// Same pattern as loadShufflePref, with OFF as the default.
			result = Playlist.RepeatMode.valueOf(prefs
					.getString("REPEAT_MODE", Playlist
		        			.RepeatMode.OFF.name()));
		}

		return result;
	}

	private boolean hasTelephony() {
		// Assumes a phone radio when no TelephonyManager is available; PHONE_TYPE_NONE means none.
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService
				(TELEPHONY_SERVICE);

		if (telephonyManager != null) {
			result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   		}

		return result;
	}

	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist prevPlaylist = audioService.getPlaylist();

			if (prevPlaylist != null) {
				Playlist.resetComparison();

				// When the service's list differs from the local one, a new list only replaces it
				// if isSameAs holds; otherwise the service keeps its list and nothing is handed
				// over.
				if (!prevPlaylist.isEqualTo(playlist)) {
					if (!prevPlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The current index carries over when the service's list still points at its
					// playing item. Otherwise the playing item is searched in the new list, first
					// as an item and then by URI. Example: if the playing item is at index 4 of
					// the new list, index becomes 4; if it is missing, the index stays -1 and is
					// not applied.
					int index = prevPlaylist.getCurrentIndex();

					if ((index == -1) || !AudioItem.areSameTrack(prevPlaylist
							.getItem(index), audioService.getCurrentItem())) {
						AudioItem nowPlaying = audioService.getCurrentItem();

						if (nowPlaying != null) {
							index = newPlaylist.indexOfItem(nowPlaying);
							if (index == -1) {
			    				index = newPlaylist.indexOfUri(nowPlaying.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
		    			newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list inherits the service's playback state before it replaces the
				// service's list.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void updatePlaybackUi() {
		// The seek bar is looked up on every call, because onStop drops the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			// When the service plays this list: the seek range is the track duration, position and
			// total time are shown (0:00 when unknown, reported as -1), and polling starts if
			// playing.
			if ((audioService != null) && isPlayingQueue()) {
				seekBar.setEnabled(true);

				if (audioService.hasActiveTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is only refreshed from the service when none is shown yet or it is
					// the no-track placeholder, so error or status text is not overwritten.
					if (trackTitleView == null || statusText == null ||
							statusText.equals
									(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int progress = audioService.getCurrentPosition();
					String elapsedTimeText;

					if (progress != -1) {
						seekBar.setProgress(progress);
						elapsedTimeText = TimeFormatter.format
								(progress);
					} else {
						seekBar.setProgress(0);
						elapsedTimeText = "0:00";
					}

					setCurrentTimeText(elapsedTimeText);

					int total = audioService.getDuration();

					setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service still holds this list;
						// programmatic progress updates do not loop back into the service.
						if (fromUser && (audioService != null)) {
							if (isPlayingQueue()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Otherwise the bar is reset to its idle state and the rows are redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
			    }
			}
		}
	}

	private void setTrackTitle(String text) {
		// statusText is kept so the title can be restored after rotation and compared against the
		// placeholder.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById
					(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only while playing and the service holds this list; in every other case play
		// is visible.
		boolean showPause = isPlaying && isPlayingQueue();

		if (playButton == null) {
			playButton = (ImageButton)findViewById
					(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById
					(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id
					.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id
					.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once; later calls swap its playlist. In both cases the saved
		// scroll position is restored.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio141995));
		} else {
	    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

	    	if (adapter != null) {
	    		adapter.setPlaylist(playlist);
	    	}
		}
		restoreListPosition();

		if (playlist != null) {
			if (audioService != null) {
				// Auto-play happens only with a bound service, and only if it is stopped or paused
				// on another list, so a track already playing this list is not restarted.
				if (autoPlayTrack >= 0) {
					boolean sameList = playlist.isSameAs(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() &&
							!sameList)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
		    	} else if (autoPlayPending) {
					boolean sameList = playlist.isSameAs(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() &&
							!sameList)) {
						playTrack(0);
					}
		    	} else {
					// No auto-play requested, so nothing remains to clear.
					return;
		    	}

				autoPlayPending = false;
		    }
		}
	}

	/**
	 * If the refresh item does not exist yet, startProgressWhenReady records the request so
	 * onCreateOptionsMenu can start the progress later.
	 */
	private void startRefreshAnimation() {
		// Starts the refresh progress now if the menu item exists; otherwise it records the
		// request in startProgressWhenReady.
		boolean waiting = true;

		if (refreshMenuItem != null) {
	        android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	        waiting = false;
	    }
		startProgressWhenReady = waiting;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null) {
	        android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
	    }
		// Also clears a pending start, so a later menu inflation does not show progress.
		startProgressWhenReady = false;
	}

	private void expandPlaylist() {
		Intent intent = new Intent
				("com.jalnoto.hq.Audio141995.PlaylistManager.action.EXPAND", null,
						getApplicationContext(), Audio141995_PlaylistManager.class);
		// The manager is seeded with a bare list carrying this activity's id and modes; it fills
		// the list from the resource arrays passed below, saves it to the file, and broadcasts
		// PLAYLIST_EXPANDED.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander
				(this);

		expander.playlistId = "Audio141995/playlist_4";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Playlist playlist = expander.getPlaylist();

		Audio141995_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio141995_track_files);
		intent.putExtra("com.jalnoto.hq.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio141995_track_titles);
		intent.putExtra("com.jalnoto.hq.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio141995_track_descriptions);
		intent.putExtra("com.jalnoto.hq.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio141995_track_types);
		intent.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME",
				"Audio141995_playlist.json");
		intent.putExtra("com.jalnoto.hq.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		// Called from fetch callbacks; all UI work is posted to the main-thread handler, and the
		// progress dialog is swapped for the info dialog there.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
               	handler.post(new Runnable() {
               		@Override
            		public void run() {
            			removeDialog(3);

            			String crLf = System.getProperty("line.separator");

	                	// With data, the title gets the song title on a separate line, for example
	                	// "Radio", blank line, "Tune", and the stream fields become status,
	                	// listener counts and bitrate lines. A streamStatus of 0 reads as offline.
	                	if ((result != null) && (result != DownloadResult.empty())) {
		    				trackInfoTitle = result.getSongTitle().length() > 0 ?
	                   				item.title + crLf + crLf + result.getSongTitle() :
	                   					item.title;
		    				trackInfoShoutcast = (result.streamStatus == 0 ?
									getString(R.string.metadata_status_offline) :
	                   						getString(R.string.metadata_status_online)) +
	                   							crLf +
	                   							getString(R.string
													.metadata_current_listeners,
														result.currentListeners, result.uniqueListeners) + crLf +
	                   							getString(R.string
													.metadata_peak_listeners,
														result.peakListeners) + crLf +
	                   							getString(R.string
													.metadata_max_listeners,
														result.maxListeners) + crLf +
	                   							getString(R.string
													.metadata_bitrate,
														result.bitrate);
	                   } else {
		    				trackInfoTitle = item.title;
		    				trackInfoShoutcast = "";
	                   }

		    			// Artist, album and year are always cleared, so onPrepareDialog hides
		    			// those sections.
		    			trackInfoArtist = "";
		    			trackInfoAlbum = "";
		    			trackInfoYear = "";
		    			trackInfoDescription = item.description;
		    			trackInfoScrollY = 0;
		    			showingTrackInfo = true;
		    			showDialog(2);
		    			// An empty result marks the URI as bad, so the next request for this live
		    			// stream skips the fetch.
		    			if ((result == null) || (result == DownloadResult.empty())) lastBadHtml = item.uri;
	            	}
	        	});
			}
	}

	private boolean isNewHtml(String uri) {
		// A null URI counts as not new, so it is never fetched.
		return (uri != null) && !uri.equals(lastBadHtml);
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The local index is set first, even when no service is bound yet.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ?
				adapter.getItem(index) : null;

		// Playback needs both an item from the adapter and a bound service; the service gets this
		// list with auto-resume off and a PLAY request for the index.
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;

			audioService.setAutoResume(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			serviceIntent.putExtra
					("com.jalnoto.hq.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			// Dropping the cached title view makes setTrackTitle look it up again on the next
			// update.
			trackTitleView = null;

			// An unbound service is bound with the same intent, and the UI updates in
			// onServiceConnected; a bound one refreshes at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(serviceIntent, audioServiceConnection,
						BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private boolean isFileCached(String filePath) {
		boolean cached = false;

		if (audioCacheService != null) {
			// A null or empty file name counts as not cached; otherwise the service maps it to a
			// path that must exist on disk.
			if ((filePath != null) && (filePath.length() > 0)) {
				if (new File(audioCacheService
						.getItemPath(filePath)).exists()) {
					cached = true;
				}
			}
		}

		return cached;
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Stopping requires the time view to have been resolved; the view is then made visible,
		// since the blink may have left it hidden.
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

}
