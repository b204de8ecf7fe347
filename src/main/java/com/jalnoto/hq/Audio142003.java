/*
 * Shows an audio playlist as a list with play controls, and drives playback through a bound
 * AudioService while keeping each row's download status in step with a bound AudioCacheService.
 * Playlist content is built directly from resource arrays for plain lists. For expandable lists it
 * comes from the Audio142003_PlaylistManager service, which answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new Playlist handed on to the audio service. Playback
 * changes reach the screen through AudioServiceReceiver broadcasts and a one-second
 * progressUpdater loop, while clicks, the options menu and the row context menu send action
 * intents to the services. Services are bound and receivers registered in onStart, and all of it
 * is undone in onStop. The track-info dialogs 2 and 3 share pendingItem, pendingTask and the
 * trackInfo* fields with the background fetch tasks.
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
import android.support.v7.app.AlertDialog;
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
 * The activity is its own listener for the control buttons and receives row clicks and row
 * context-menu requests from PlaylistAdapter, so every user action on the screen is routed through
 * the handlers below.
 */
public class Audio142003 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean preserveSettings = true;

	/**
	 * Held in a static field, so one checker is shared by every instance of this screen;
	 * isParentReachable passes it this activity and the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Stays -1 unless onCreate obtains the default display and records its rotation.
	 */
	private int displayRotation = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * A track index taken from the "AutoPlayTrack" extra on first creation only; -1 means none. It
	 * is consumed once, either in onServiceConnected or in refreshTrackList, whichever first sees
	 * both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Asks for playback from index 0 when no explicit autoPlayTrack is set. It is cleared in
	 * onCreate and after every use, so a request never survives past one attempt.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private boolean playlistExpandable;
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called and cleared by onStop. It keeps onStart from binding
	 * twice while a connection is still on its way, and lets onStop unbind a connection that has
	 * not reported onServiceConnected yet.
	 */
	private boolean bindingInProgress = false;
	/**
	 * Holds 1, 2 or 3 for ringtone, notification or alarm while a permission request is
	 * outstanding, and -1 otherwise. The same code doubles as the runtime permission request code,
	 * and pendingPermissionIndex keeps the playlist position to apply it to.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionIndex = -1;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * starts the spinner and this flag is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True for expandable playlists, whose options menu keeps the refresh item; when false the
	 * item is removed from the menu.
	 */
	private boolean needRefreshAction;

	/**
	 * Track-info dialog state. These fields are written to the saved-instance bundle and read back
	 * in onCreate, so an open info dialog is refilled with the same text after the activity is
	 * recreated.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	AudioItem pendingItem;
	/**
	 * The running fetch for dialog 3. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and set back to null by each completion path.
	 */
	TrackInfoTask pendingTask;
	/**
	 * The URI of the last page whose info fetch gave nothing. isNewHtml compares against it, so
	 * the same failing live-stream page is not fetched again.
	 */
	volatile String lastBadHtml;

	/**
	 * The inflated content of dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads
	 * its scroll offset.
	 */
	private View trackInfoView;

	private Playlist playlist;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private AudioCacheControl cacheControl;

	/**
	 * Built with the activity, so Runnables posted from fetch callbacks run on the thread that
	 * created it; they are used to remove dialog 3 and show dialog 2.
	 */
	private final Handler handler = new Handler();
	/**
	 * Reused by showToast, so a new mode message replaces the text of the existing toast.
	 */
	private Toast toast = null;

	private LocalBroadcastManager broadcastManager;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private boolean timeVisible = false;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 marks the colour as not set yet; onCreate then fills it from ColorUtils.getDefaultColor.
	 */
	private int themeColor = -1;
	private int toolbarColor;
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private PlayerType playerType = PlayerType.STREAM;
	private boolean showShareAction = true;

	private String statusText;

	/**
	 * The latest cache reconciliation task. It is started when the cache service connects or
	 * reports LOADED, and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private static String getAnalyticsEventName() {
		// Lower-cases the type name and appends a suffix, giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio142003_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The broadcast manager must exist before onStart registers receivers with it.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio142003_activity_title);

		// The control bar is inflated from a ViewStub. Setting NO_ID leaves the inflated root with
		// the id from its own layout, and the stub is hidden if inflation returns nothing.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		// Play and pause buttons are cached in fields because updatePlayPauseButtons toggles their
		// visibility later. The other buttons only need a listener, so locals are enough for them.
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
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout is expected to contain the recycler; every later list refresh goes through
		// recyclerView and its adapter.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Set when a track-info fetch was in progress at save time, which forces a fresh playlist
		// load below.
		boolean fetchPending = false;

		if (themeColor == -1) {
			themeColor = ColorUtils.getDefaultColor(this);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one used in onSaveInstanceState, or the remembered failing
			// URI is lost on recreation.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved pending item means dialog 3 was still fetching; onPrepareDialog restarts the
			// fetch from this item when the dialog is shown again.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				fetchPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restoring the title text keeps "no track" checks elsewhere correct before the
			// service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		// Auto-play is read only on first creation, so rotating the screen does not start the
		// track again.
		if (startIntent != null && savedInstanceState == null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle, an expandable list is requested from it with a 24-hour cache
		// limit (24 × 60 × 60 × 1000 = 86400000 ms), or 0 when track info was showing or being
		// fetched. A plain list is built in place from the four resource arrays and shown at once.
		if (!Audio142003_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio142003_track_types, R.array.Audio142003_track_files);
			long maxAge;
			if (playlistExpandable) {
				needRefreshAction = true;
				maxAge = 86400000L;
				if (showingTrackInfo || fetchPending) {
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = "Audio142003/playlist_1";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(
					this,
					R.array.Audio142003_track_files,
					R.array.Audio142003_track_titles,
					R.array.Audio142003_track_descriptions,
					R.array.Audio142003_track_types
				);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// Modes come from saved preferences rather than resources, so the user's last
				// shuffle and repeat choices carry over.
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.getPlaylist();
				refreshTrackList();
			}
		} else {
			// When the manager is already working, its result arrives through
			// PlaylistManagerReceiver after onStart registers it. Expandability is only recomputed
			// on a fresh start, because a restored bundle already carries it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio142003_track_types, R.array.Audio142003_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio142003_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBannerAd(this, adLayout);

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		if (disp != null) {
			displayRotation = disp.getRotation();
		}

		// -1 makes applyThemeColors take its colours from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * Records the request and then checks storage permission. If the permission is missing, it
	 * either shows a rationale dialog or asks at once, and returns; the work resumes in
	 * onRequestPermissionsResult. With the permission granted, it starts the ringtone change
	 * immediately; a type outside 1–3 only clears the pending fields.
	 */
	private void setRingtoneWithPermission(int type, final int index) {
		pendingPermissionType = type;
		pendingPermissionIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The dialog callback runs later, so the request code is read from
								// the stored field rather than the method argument.
								ActivityCompat.requestPermissions(Audio142003.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
			return;
		}
		switch (type) {
			case 1:
				startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is no older than the
	 * given age; the answer returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeInMillisecs) {
		Intent intent = new Intent("com.jalnoto.hq.Audio142003.PlaylistManager.action.LOAD", null, this, Audio142003_PlaylistManager.class);
		intent.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME", "Audio142003_playlist.json");
		intent.putExtra("com.jalnoto.hq.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
		startService(intent);
	}

	/**
	 * Receives playback broadcasts from the audio service and mirrors them in the seek bar, time
	 * labels, title, play/pause buttons and list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about a playlist other than this one are ignored, so playback started
			// from elsewhere does not move these controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.jalnoto.hq.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.jalnoto.hq.extra.STATE");
				intent.getIntExtra("com.jalnoto.hq.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or names no PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// On stop, the bar and time go back to zero, the play button is shown, and a
					// real track title is cleared; the "no track" text is left as it is.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)Audio142003.this.findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						startTimeBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						startTimeBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);	// resets duration bar
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						startTimeBlink();
						break;
					}
					// While paused, the blinker flashes the current time instead of leaving it
					// steady.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					default: {
						break;
					}
				}
				// The list is redrawn after every state change so its rows reflect the new
				// playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.jalnoto.hq.broadcast.POSITION_CHANGED".equals(action)) {
				int seekPosition = 0;
				if (seekBar != null) {
					// The position uses the same units as the seek bar maximum, which
					// refreshPlaybackUi sets from getDuration, so it can be applied directly.
					seekPosition = intent.getIntExtra("com.jalnoto.hq.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.jalnoto.hq.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.jalnoto.hq.extra.NOW_PLAYING_TEXT");
				// An empty title becomes the "no track" text. A stopped service that is not
				// already showing "no track" gets a blank title, matching the Stopped branch
				// above.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
						title = "";
					}
				}
				setTrackTitle(title);

			} else if ("com.jalnoto.hq.broadcast.TRACK_CHANGED".equals(action)) {
				// Track changes are reflected through the state and text broadcasts.
			} else if ("com.jalnoto.hq.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("com.jalnoto.hq.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.jalnoto.hq.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Errors from the ringtone service are not shown.
				"com.jalnoto.hq.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the manager's results. Loaded or expanded lists replace the current playlist, keep
	 * the saved modes and are handed to the audio service; a list that failed to load is rebuilt
	 * by expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.jalnoto.hq.Audio142003.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// preserveList is true only when the service exists and either has no playlist or
				// holds one that isSameAs the current list. Only then is the new list forced onto
				// the service below.
				boolean preserveList = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					preserveList = false;
				}

				// The modes are read before the playlist field is replaced, so any fallback in
				// getRepeatMode or getShuffleMode still sees the old list.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist loadedList = Audio142003_PlaylistManager.getLoadedPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncWithServicePlaylist(playlist);

					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();	// update with new content, but saved track list order
					if (preserveList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();
					if ((audioService != null) && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.jalnoto.hq.Audio142003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or stale saved list leads to a rebuild from resources, which saves
				// itself afterwards.
				expandPlaylist();
			} else if ("com.jalnoto.hq.Audio142003.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean preserveList = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					preserveList = false;
				}

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist loadedList = Audio142003_PlaylistManager.getLoadedPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncWithServicePlaylist(playlist);

					refreshTrackList();	// need to do this with new list of files and titles
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (preserveList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops after an expansion whether or not a playlist was delivered.
				stopRefreshSpinner();
			} else if ("com.jalnoto.hq.Audio142003.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to update after saving.
			} else if ("com.jalnoto.hq.Audio142003.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.jalnoto.hq.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws on a status name that PlaylistStatus does not define; only
					// ERROR_EXPANDING changes the screen.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Carries the service's current track and state over to a newly loaded playlist, then hands it to the service.
	private void syncWithServicePlaylist(Playlist loadedList) {
		// Nothing happens without a service or a loaded list. A service without a playlist simply
		// receives the loaded list.
		if (audioService != null && loadedList != null) {
			Playlist svcList = audioService.getPlaylist();
			if (svcList != null) {
				Playlist.resetComparison();
				// If the service list equals the current one, no index mapping is needed. A
				// service list for another playlist stays untouched because of the early return.
				if (!svcList.isEqualTo(playlist)) {
					if (!svcList.isSameAs(loadedList)) {
						return;
					}
					// The service's own index is trusted only if it still points at the item being
					// played. Otherwise the item is looked up in the new list, first by item and
					// then by URI. For example, a track at index 4 in the old list that sits at
					// index 2 in the new one becomes current index 2.
					int index = svcList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTrack(svcList.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedList.indexOfItem(currentItem);
							if (index == -1) {
								index = loadedList.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loadedList.isValidIndex(index)) {
						loadedList.setCurrentIndex(index);
					}
				}
				// The loaded list takes on the service's playback state so rows and controls show
				// the same status the service reports.
				loadedList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedList);
			audioService.startPosition = 0;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.jalnoto.hq.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.jalnoto.hq.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service plays this list it moves tracks itself; otherwise only the local
			// cursor moves and the list is redrawn, without starting playback.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The button toggles between the two shuffle modes, and setShuffleMode reshuffles when
			// turning shuffle on.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming each new mode.
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// A delayed ad load fills the same banner container that onCreate used.
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBannerAd(this, adLayout);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The bind intent carries the START action; BIND_AUTO_CREATE creates the service if it is
		// not running.
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent startIntent = new Intent("com.jalnoto.hq.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.jalnoto.hq.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The audio cache service is bound alongside the audio service.
		cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and nulls the field, so each start/stop cycle registers it once.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.jalnoto.hq.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.jalnoto.hq.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.jalnoto.hq.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.jalnoto.hq.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.jalnoto.hq.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.jalnoto.hq.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.jalnoto.hq.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.jalnoto.hq.Audio142003.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.jalnoto.hq.Audio142003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.jalnoto.hq.Audio142003.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.jalnoto.hq.Audio142003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.jalnoto.hq.Audio142003.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		if (cacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.jalnoto.hq.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.jalnoto.hq.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.jalnoto.hq.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.jalnoto.hq.AudioCache.broadcast.DELETED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
		}

		// Before the service connects, this shows the idle state; onServiceConnected calls it
		// again with live data.
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refreshAdState();
			PlaylistStatus status = Audio142003_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeInMillisecs = 86400000L;
				loadPlaylist(maxAgeInMillisecs);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// A pending item is stored only while a fetch is in progress; its presence on restore
		// marks the fetch as interrupted.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change restart; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saving the first fully visible row here lets refreshTrackList scroll back to it when the
		// list is next shown.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio142003_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// bindingInProgress counts as well, because a bind issued in onStart must be unbound even
		// if it never connected.
		if (serviceBound || bindingInProgress) {
			unbindService(audioConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		// These views are looked up again on next use, so stale references are not kept across a
		// stop.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	public void onDestroy() {
		// Any running info fetch is cancelled so its listener does not act on a destroyed screen.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;
		blinker.stop();

		super.onDestroy();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {	// track info
				// Each optional section (artist, album, year, stream stats, description) shows its
				// heading, underline and text only when its string is non-empty; otherwise all
				// three are gone. A missing title falls back to track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							tv.setText(trackInfoTitle);
						} else {
							tv.setText(getString(R.string.track_has_no_title));
						}
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View underline =  trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (underline != null) {
							underline.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (underline != null) {
							underline.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					underline =  trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (underline != null) {
							underline.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (underline != null) {
							underline.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					underline =  trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (underline != null) {
							underline.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (underline != null) {
							underline.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					underline =  trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (underline != null) {
							underline.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (underline != null) {
							underline.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					underline =  trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (underline != null) {
							underline.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new description is
								// laid out, because a ScrollView limits scrollTo to its current
								// content height.
								scrollView.post(new Runnable() {

									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}

								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (underline != null) {
							underline.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3: {	// acquiring track info
				// Dialog 3 launches the fetch for pendingItem. Live streams fetch their HTML page
				// unless it failed before. Assets are read through AssetFetchTask, and other
				// tracks through RemoteInfoTask. Each task is kept in pendingTask so it can be
				// cancelled.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							pendingItem = item;
							HtmlFetchTask.DownloadListener htmlListener = new HtmlFetchTask.DownloadListener() {
								@Override
								public void onHtmlFetchTaskCompleted(String html) {
									pendingTask = null;
									// A null result closes the progress dialog without showing any
									// info, and the page is not asked for again.
									if (html == null) {
										// The failing URI is remembered, so the next request for
										// the same stream skips the fetch and shows basic info
										// straight away.
										lastBadHtml = item.uri;
										pendingItem = null;
										if (handler != null) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													removeDialog(3);
												}
											});
										}
									} else {
										showTrackInfo(item, DownloadResult.empty());
									}
								}
							};
							HtmlFetchTask htmlTask = new HtmlFetchTask(htmlListener);
							pendingTask = htmlTask;
							htmlTask.execute(new String[] { item.uri });
						} else {
							showTrackInfo(item, DownloadResult.empty());
						}
					} else {
						pendingItem = item;
						HtmlFetchTask.DownloadListener peekListener = new HtmlFetchTask.DownloadListener() {
							// Both file-based tasks report through this listener, which shows the
							// info dialog with whatever result came back.
							public void onDownloadFinished(DownloadResult downloadResult) {
								pendingTask = null;
								showTrackInfo(item, downloadResult);
							}
						};
						if (item.isAsset()) {
							AssetFetchTask assetTask = new AssetFetchTask(peekListener);
							pendingTask = assetTask;
							try {
								String assetFileName = item.uri;
								String directoryName = playlist != null ? playlist.assetsFolder : null;
								// Assets sit under the playlist's assets folder when one is set,
								// for example folder "sounds" and uri "a.mp3" give "sounds/a.mp3".
								if (directoryName != null  && !"".equals(directoryName)) {
									assetFileName = directoryName + "/" + assetFileName;
								}
								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFileName) });
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
								return;
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(peekListener);
							pendingTask = remoteTask;
							remoteTask.execute(new String[] { item.uri });
						}
					}
				} else {
					// With no item to fetch, the progress dialog is removed at once.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		switch (id) {
			case 2: {	// track info
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				d = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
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
			}
			case 3: {	// acquiring track info
				ProgressDialog progress = new ProgressDialog(this);
				d = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							// Removing the dialog instead of just dismissing it makes the next
							// showDialog(3) build a fresh one and run onPrepareDialog again.
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				d = super.onCreateDialog(id);
		}
		return d;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = subMenu.findItem(id);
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
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved before expansion, so the rebuilt list can restore
				// it.
				saveListPosition();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// Repeat items count as handled only with a playlist; the shuffle items are never
			// marked handled, so they also reach the superclass.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.share: {
				// While the service has an active track, the message is "listening to" its title
				// plus its shareable URI. Otherwise it describes the list's current item. An empty
				// message falls back to the display name from ColorUtils.
				String shareMsg = "";
				if (audioService != null && audioService.hasActiveTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						shareMsg = getString(R.string.listening_to, trackTitle);
					}
					AudioItem playerItem = audioService.getCurrentItem();
					if (playerItem != null && playerItem.hasShareableUri()) {
						if (shareMsg.length() > 0) {
							shareMsg += " ";
						}
						shareMsg += playerItem.uri;
					}
				} else {
					if (playlist != null) {
						if (playlist.getCurrentIndex() != -1) {
							shareMsg = buildTrackDescription(playlist.getCurrentItem());
						}
					}
				}
				if (shareMsg.length() == 0) {
					shareMsg = getString(R.string.listening_to, ColorUtils.getDisplayName(this, themeColor));
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
				startActivity(sendIntent);

				handled = true;
				break;
			}
			default:
				break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the share text. For example, title "Song" with no album, artist "Band" and year
	 * "1999" gives "Song (Band, 1999)", followed by the URI if it is shareable. Without a title
	 * only the URI is used, and the result is passed through the listening_to string.
	 */
	private String buildTrackDescription(AudioItem item) {
		String shareMsg = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean albumAvailable = (album != null && album.length() > 0);
				boolean artistAvailable = (artist != null && artist.length() > 0);
				boolean yearAvailable = (year != null && year.length() > 0);
				if (albumAvailable || artistAvailable || yearAvailable) {
					shareMsg = title + " (";
					if (albumAvailable) {
						shareMsg += album;
						if (artistAvailable) {
							shareMsg += ", " + artist;
						}
						if (yearAvailable) {
							shareMsg += ", " + year;
						}
					} else if (artistAvailable) {
						shareMsg += artist;
						if (yearAvailable) {
							shareMsg += ", " + year;
						}
					} else if (yearAvailable) {
						shareMsg += year;
					}
					shareMsg += ")";
				} else {
					shareMsg = title;
				}
				if (item.hasShareableUri()) {
					if (shareMsg.length() > 0) {
						shareMsg += " ";
					}
					shareMsg += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					shareMsg = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, shareMsg);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	/**
	 * The binder holds a reference to the service; get() may yield null, hence the null checks
	 * that follow.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			// If the service already holds a playlist that isSameAs this one, the activity adopts
			// the service's object so both work on one instance. If the service has no items, it
			// receives this list instead. Either way auto-resume is turned off.
			if (playlist != null && audioService != null) {
				Playlist svcList = audioService.getPlaylist();
				if (svcList != null && svcList.size() != 0) {
					if (playlist.isSameAs(svcList)) {
						playlist = svcList;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// An explicit autoPlayTrack wins over autoPlayPending, and both are consumed
				// once.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Points the cache service at its shared data file, asks it to merge in the per-screen file,
	 * and then starts a reconciliation of the list against the cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;
			cacheService.setCurrentFilename("audio_cache.dat");
			cacheService.requestMergeAndDelete("Audio142003_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio142003.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; cancelling
	 * the dialog goes to the separate cancel listener.
	 */
	private void showPermissionDialog(
		String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener
	) {
		new AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Compares the external storage state with MEDIA_MOUNTED; any other state counts as
	 * unavailable.
	 */
	private static boolean isStorageMounted() {
		boolean available = false;
		String result = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(result)) {
			available = true;
		}
		return available;
	}

	private boolean canWriteSettings() {
		boolean retVal = true;
		// Before API 23 there is no runtime write-settings check, so the method returns true.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			retVal = Settings.System.canWrite(this);
		}
		return retVal;
	}

	/**
	 * Stores the pending request and offers the system write-settings screen for this package. The
	 * outcome arrives in onActivityResult under request code 50.
	 */
	private void requestWriteSettings(int type, int index) {
		pendingPermissionType = type;
		pendingPermissionIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.jalnoto.hq"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		});
	}

	private boolean hasPhoneRadio() {
		boolean hasRadio = true;
		// A device without a TelephonyManager is treated as having a radio; only PHONE_TYPE_NONE
		// counts as none.
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasRadio = false;
			}
		}
		return hasRadio;
	}

	private String getTypeLabel(int type) {
		String str;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				str = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				str = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				str = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types are valid; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return str;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the settings screen, a granted permission retries the stored request, which
		// may still ask for storage permission; a refusal drops it.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
					setRingtoneWithPermission(pendingPermissionType, pendingPermissionIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid, the track is
	 * not a live stream and, for ringtones, the device has a phone radio. A failed check shows a
	 * toast; otherwise SetRingtoneService gets the item, folder and type.
	 */
	private void startSetRingtone(int index, int type) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ?  playlist.getItem(index) : null;
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG);
						if (toast != null) {
							toast.show();
						}
						return;
					}

					boolean hasRadio = hasPhoneRadio();
					if ((!hasRadio) && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						if (toast != null) {
							toast.show();
						}
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.jalnoto.hq.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.jalnoto.hq.SetRingtoneService.AUDIO_FOLDER", playlist.assetsFolder);
					intent.putExtra("com.jalnoto.hq.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					if (toast != null) {
						toast.show();
					}
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				if (toast != null) {
					toast.show();
				}
			}
		} else {
			Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG);
			if (toast != null) {
				toast.show();
			}
		}
	}

	private void startRefreshSpinner() {
		// If the menu item does not exist yet, the request is remembered in startProgressWhenReady
		// and honoured in onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears any spinner request still waiting for the menu, so it is not started later.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void startTimeBlink() {
		// Stops the blinking and leaves the time visible, but only once currentTimeView has been
		// looked up.
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Looks the seek bar up again on each call. It is enabled only while the service plays this
	 * list: its maximum is set to the duration, progress and times are filled in, and the
	 * one-second updater starts if playing. Otherwise the controls go to the idle state.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasActiveTrack()) {
					seekBar.setMax(audioService.getDuration());
					// An existing title other than the "no track" text is kept; otherwise the
					// service's current text is shown.
					if (trackTitleView != null && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						// showing something other than "no track"
					} else {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getCurrentPosition();
					// -1 from the service means no position, shown as 0:00.
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service plays this list;
						// progress set by code is ignored here.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only when playing is true and the service plays this list; in every other
		// case play is shown.
		boolean showPause = false;
		if (playing) {
			showPause = isPlayingThisPlaylist();
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Records the text in statusText, which is saved with the instance and compared with the "no
	 * track" text elsewhere.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void showToast(String message) {
		// Null or empty messages are ignored.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Re-posts itself every 1000 ms while the service is playing; once playback stops it is not
	 * posted again and the loop ends.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getCurrentPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * -1 takes the active colour from the toolbar theme's primary text colour; the inactive colour
	 * is the theme's secondary text colour. Play, pause, prev, next and the time labels get the
	 * active tint; shuffle and repeat get the inactive one until their icons are updated.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			activeColor = color;
		}
		this.inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		// A swatch of -1 leaves the control bar background alone, but the text colour is still
		// applied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatchTextColor);
	}

	/**
	 * The list is placed in the manager's shared slot before the service starts, because the SAVE
	 * action writes whatever that slot holds.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.jalnoto.hq.Audio142003.PlaylistManager.action.SAVE", null, this, Audio142003_PlaylistManager.class);
		intent.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME", "Audio142003_playlist.json");
		Audio142003_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Seeds the manager with a playlist from a fresh builder that carries the id and current
	 * modes, and passes the resource array ids to expand from. The result returns as
	 * PLAYLIST_EXPANDED or an ERROR broadcast, and the list is saved once expanded.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.jalnoto.hq.Audio142003.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio142003_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = "Audio142003/playlist_1";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio142003_PlaylistManager.setLoadedPlaylist(builder.getPlaylist());
		intent.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILES_RES_ID", R.array.Audio142003_track_files);
		intent.putExtra("com.jalnoto.hq.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio142003_track_titles);
		intent.putExtra("com.jalnoto.hq.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio142003_track_descriptions);
		intent.putExtra("com.jalnoto.hq.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio142003_track_types);
		intent.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME", "Audio142003_playlist.json");
		intent.putExtra("com.jalnoto.hq.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the list's cursor, then asks the service to play that position with this list. Without
	 * a bound service it does nothing. If the service is not bound yet, it binds again with the
	 * play intent; otherwise it redraws the controls at once.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.jalnoto.hq.extra.TRACK_INDEX", position);
				startService(intent);

				// Dropping the cached title view makes the next setTrackTitle look it up again.
				trackTitleView = null;
				if (!serviceBound) {
					bindingInProgress = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Modes live in a named preferences file, while the list position uses this activity's own
	 * preferences through getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.jalnoto.hq.AudioActivity", Context.MODE_PRIVATE);
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// NO_POSITION, for example an empty list, is stored as 0. The playback state and
			// current track are saved with it, and commit writes synchronously.
			int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisible == RecyclerView.NO_POSITION) {
				firstCompletelyVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstCompletelyVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing key defaults to SEQUENTIAL; a stored string that names no constant makes
			// valueOf throw.
			String text = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(text);
		}
		return mode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String text = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(text);
		}
		return mode;
	}

	/**
	 * The saved preference wins. Only without it does the code fall back to the playlist's mode,
	 * then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	/**
	 * Shuffles the local list when shuffle is turned on. The service's list is reshuffled only
	 * when its order differs from the local one, which avoids shuffling twice when both fields
	 * hold the same object. The mode is then saved and an optional toast shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist localList = null;
		if (audioService != null) {
			localList = audioService.getPlaylist();
		}
		if (localList != null) {
			localList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean regeneratePlaylist =  true;
				if (playlist != null) {
					if (localList.hasSameOrder(playlist)) {
						regeneratePlaylist = false;
					}
				}
				if (regeneratePlaylist) {
					localList.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service gets the mode through its setter and the local list directly, and the mode is
	 * saved to preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable with the active tint; any other mode resets to the
	 * shuffle drawable with the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleImg = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleImg != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImg.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImg.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatImg = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImg != null) {
			// ONE_TRACK uses the repeat-one drawable. ALL_TRACKS uses the plain repeat drawable,
			// and the active tint set last marks it as on.
			switch (mode) {
				case OFF:
					repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImg.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImg.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImg.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

			}
		}
	}

	/**
	 * False whenever the service or local list is missing; otherwise Playlist.isSameAs decides.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlaying = false;
		if (audioService != null) {
			if (playlist != null) {
				Playlist svcList = audioService.getPlaylist();
				if (playlist.isSameAs(svcList)) {
					isPlaying = true;
				}
			}
		}
		return isPlaying;
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
	 * position. Auto-play plays when the service is stopped, or paused on another list. The
	 * request is consumed even when nothing plays, for example when the service is already
	 * playing.
	 */
	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio142003));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		boolean needPlay = false;
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isLocalPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()) {
					needPlay = true;
				} else {
					if (audioService.isPaused()) {
						if (!isLocalPlaylist) {
							needPlay = true;
						}
					}
				}
				if (needPlay) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isLocalPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()) {
					needPlay = true;
				} else {
					if (audioService.isPaused()) {
						if (!isLocalPlaylist) {
							needPlay = true;
						}
					}
				}
				if (needPlay) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Each entry uses the row position as its item id, so onContextItemSelected reads the position
	 * from getItemId. The ringtone entry is offered only on devices with a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(position)) {
			return;
		}
		// Menu group ids: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (allowRingtone) {
			boolean hasRadio = hasPhoneRadio();
			if (hasRadio) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (allowNotificationSound) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (allowAlarmSound) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (allowShare) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		AudioItem listItem = null;
		int groupId = item.getGroupId();
		switch (groupId) {
			case 6: {	// track info
				if (playlist != null) {
					listItem = playlist.getItem(itemId);
					if (listItem != null) {
						// Setting pendingItem before showDialog(3) is needed because
						// onPrepareDialog starts the fetch from this field.
						pendingItem = listItem;
						showDialog(3);
					}
				}
				break;
			}
			// Ringtone entries first make sure settings may be written, then go through
			// setRingtoneWithPermission for storage access.
			case 1: {	// ringtone
				if (allowRingtone) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, itemId);
					} else {
						requestWriteSettings(1, itemId);
					}
				}
				break;
			}
			case 2: {	// notification sound
				if (allowNotificationSound) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, itemId);
					} else {
						requestWriteSettings(2, itemId);
					}
				}
				break;
			}
			case 3: {	// alarm sound
				if (allowAlarmSound) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, itemId);
					} else {
						requestWriteSettings(3, itemId);
					}
				}
				break;
			}
			case 4: {	// share
				if (allowShare) {
					Intent intent = null;
					if (playlist != null) {
						listItem = playlist.getItem(itemId);
						if (listItem != null) {
							String shareMsg = buildTrackDescription(listItem);
							if (shareMsg.length() == 0) {
								shareMsg = getString(R.string.listening_to, ColorUtils.getDisplayName(this, themeColor));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, shareMsg);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			// Builds a pending play intent and a pending load intent for the playlist manager, and
			// gives them to the cache service so playback can start after the download. Each
			// PendingIntent gets its own code from RequestCodes, so one does not overwrite the
			// other.
			case 11: {	// cache and play
				if (playlist != null) {
					listItem = playlist.getItem(itemId);
					if (listItem != null && listItem.isCacheable() && !listItem.trackType.isLiveStream()) {
						int requestCode = RequestCodes.nextCode();
						Playlist currentList = playlist;
						String title = listItem.title;
						Intent playIntent = new Intent("com.jalnoto.hq.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.jalnoto.hq.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.jalnoto.hq.extra.PLAYER_TYPE", 0);
						if (currentList != null) {
							playIntent.putExtra("com.jalnoto.hq.extra.PLAYLIST_ID", currentList.playlistId);
						}
						playIntent.putExtra("com.jalnoto.hq.extra.PLAYLIST_MANAGER_PREFIX", Audio142003_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.jalnoto.hq.extra.TITLE", title);
						}
						Intent loadIntent = Audio142003_PlaylistManager.createLoadIntent(this, "Audio142003_playlist.json");
						playIntent.putExtra("com.jalnoto.hq.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.nextCode(), loadIntent, 0));
						PendingIntent callIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (callIntent != null) {
							if (cacheService != null) {
								cacheService.requestDownload(listItem.uri, false, true, callIntent);
							} else {
								Intent downloadIntent = new Intent("com.jalnoto.hq.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.jalnoto.hq.extra.FROM_URI", listItem.uri);
								downloadIntent.putExtra("com.jalnoto.hq.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.jalnoto.hq.extra.AUTOPLAY_INTENT", callIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: {	// cache file
				if (playlist != null) {
					listItem = playlist.getItem(itemId);
					if (listItem != null && listItem.isCacheable() && !listItem.trackType.isLiveStream()) {
						// Downloads go through the bound service when available, or otherwise
						// through a DOWNLOAD intent that starts the service.
						if (cacheService == null) {
							Intent intent = new Intent("com.jalnoto.hq.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.jalnoto.hq.extra.FROM_URI", listItem.uri);
							intent.putExtra("com.jalnoto.hq.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheService.downloadFile(listItem.uri);
						}
					}
				}
				break;
			}
			case 13: {	// cancel caching
				if (playlist != null && cacheService != null) {
					listItem = playlist.getItem(itemId);
					if (listItem != null) {
						cacheService.cancelDownload(listItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15: {	// stream
				playTrackAt(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: {	// pause
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17: {	// stop
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			// For the track the service is playing, it first rewinds to 0 before the cached size
			// is reset; the list is redrawn when anything changed.
			case 18: {	// reset cached item size
				if (audioService != null && playlist != null) {
					boolean needRefresh = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getItemUri(itemId), 0);
						}
						needRefresh = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getItemUri(itemId), 0);
						needRefresh = true;
					}
					if (needRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {	// delete cached file
				if (playlist != null) {
					listItem = playlist.getItem(itemId);
					if (listItem != null) {
						if (cacheService == null) {
							Intent intent = new Intent("com.jalnoto.hq.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.jalnoto.hq.extra.FROM_URI", listItem.uri);
							startService(intent);
						} else {
							cacheService.deleteFile(listItem.uri);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * A null URI never counts as new, and neither does the last URI whose fetch gave nothing.
	 */
	private boolean isNewHtml(String uri) {
		return (uri != null && !uri.equals(lastBadHtml));
	}

	/**
	 * Called from fetch callbacks. It clears the pending state, then posts the dialog work to the
	 * handler. With a result, a song title "X" turns title "T" into "T", two line breaks and "X",
	 * and the stream stats list online status (status 0 means offline), listeners and bitrate.
	 * Artist, album and year are blanked.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcast = "";
					if (result != null && result != DownloadResult.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						shoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
							getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
							getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
							getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
							getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					// A missing or empty result marks the URI so isNewHtml skips it next time.
					if (result == null || result == DownloadResult.empty()) lastBadHtml = item.uri;
				}
			});
		}
	}

	/**
	 * Reconciles each playlist item's cache entry with the files on disk and the service's
	 * playback state in the background, and reports whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio142003 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean retVal = false;
			Playlist playlist = activity.playlist;
			if ((playlist != null) && (activity.cacheService != null)) {
				boolean downloadingAllowed = CachePreferences.isCacheAllDownloads();
				boolean autoDownloadQueue = CachePreferences.isQueueDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrentFile = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem svcItem = isCurrentFile ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// Cancellation is checked on every item, so onStop can stop the loop partway.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							boolean svcItemMatch = item.isSameTrack(svcItem);

							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									boolean fileExists = false;
									// When downloads are not allowed, fileExists stays false, so
									// cached flags are cleared and downloaded entries are reset to
									// NONE.
									if (downloadingAllowed) {
										if (activity.cacheService != null && cacheItem.fileName != null) {
											if (cacheItem.fileName.length() > 0) {
												File cacheFile = new File(activity.cacheService.getItemPath(cacheItem.fileName));
												fileExists = cacheFile.exists();
											}
										}
									}
									if (!fileExists) {
										activity.cacheService.setItemFlag(uri, false);
										retVal = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (downloadingAllowed) {
										if (activity.cacheService != null && cacheItem.fileName != null) {
											if (cacheItem.fileName.length() > 0) {
												File cacheFile = new File(activity.cacheService.getItemPath(cacheItem.fileName));
												fileExists = cacheFile.exists();
											}
										}
									}
									if (fileExists) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									retVal = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only when queue downloading is on
								// and the item is cacheable and not a live stream.
								if (autoDownloadQueue && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable()) {
										if (!item.trackType.isLiveStream()) {
											activity.cacheService.downloadFile(item.uri);
										}
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on anything but the service's
									// current item is set to STOPPED.
									if (!isCurrentFile || !svcItemMatch) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										retVal = true;
									}
								}
							}
							// The service's current item gets STREAMING, PLAYING or PAUSED to
							// match the service.
							if (isCurrentFile && svcItemMatch) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									retVal = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									retVal = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run; items already in a consistent
					// state skip the change flag through continue.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									boolean fileExists = false;
									if (downloadingAllowed) {
										if (activity.cacheService != null && cacheItem.fileName != null) {
											if (cacheItem.fileName.length() > 0) {
												File cacheFile = new File(activity.cacheService.getItemPath(cacheItem.fileName));
												fileExists = cacheFile.exists();
											}
										}
									}
									if (!fileExists) {
										activity.cacheService.setItemFlag(uri, false);
									} else {
										continue;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (downloadingAllowed) {
										if (activity.cacheService != null && cacheItem.fileName != null) {
											if (cacheItem.fileName.length() > 0) {
												File cacheFile = new File(activity.cacheService.getItemPath(cacheItem.fileName));
												fileExists = cacheFile.exists();
											}
										}
									}
									if (fileExists) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								retVal = true;
							}
						}
					}
				}
			}
			return retVal;
		}

		@Override
		protected void onPostExecute(Object retVal) {
			// The list is redrawn only for a true result from a task that was not cancelled.
			if (retVal instanceof Boolean) {
				if (!isCancelled() && ((Boolean)retVal)) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A loaded cache starts the cache sync; any other cache change redraws the list.
			if ("com.jalnoto.hq.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio142003.this;
				cacheSyncTask.execute();
			} else {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
