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
 * The track list activity. Shows the tracks of the playlist and controls playback through
 * AudioService.
 */

public class Audio142002 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Permissions request codes
	 */

	private static final int REQUEST_WRITE_STORAGE_PERMISSION_FOR_RINGTONE = 1;
	/**
	 * Codes 1 to 3 double as the request type in setSoundForItem and come back unchanged in
	 * onRequestPermissionsResult, which maps each to a RingtoneManager type.
	 */
	private static final int REQUEST_WRITE_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_STORAGE_PERMISSION_FOR_ALARM_SOUND = 3;
	/**
	 * Used only with startActivityForResult for the write-settings screen and checked in
	 * onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Dialog IDs
	 */

	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Managed dialog ids for showDialog. onCreateDialog and onPrepareDialog switch on them, so
	 * they must stay distinct.
	 */
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

	/**
	 * Static flag, not read anywhere.
	 */

	private static boolean firstLaunch = true;

	/**
	 * The current playlist.
	 */

	private Playlist playlist;

	/**
	 * The cache control.
	 */

	private AudioCacheControl cacheControl;

	/**
	 * The track info view.
	 */

	private View trackInfoView;

	/**
	 * Scrolled position in the track description text view.
	 */

	int trackInfoScrollY;

	/**
	 * The track info dialog title.
	 */

	String trackInfoTitle;

	/**
	 * The track info dialog album info.
	 */

	String trackInfoAlbum;

	/**
	 * The track info dialog artist info.
	 */

	String trackInfoArtist;

	/**
	 * The track info dialog year info.
	 */

	String trackInfoYear;

	/**
	 * The track info dialog shoutcast info.
	 */

	String trackInfoShoutcast;

	/**
	 * The track info description.
	 */

	String trackInfoDescription;

	/**
	 * The item we are getting track info for.
	 */

	AudioItem pendingTrackInfoItem;

	/**
	 * Track info task that gets information for tracks.
	 */

	TrackInfoTask trackInfoTask;

	/**
	 * Last unparseable HTML that was returned as track info, if any.
	 */

	volatile String lastBadHtml;

	/**
	 * The toolbar color.
	 */

	private int toolbarColor;

	/**
	 * The current theme color.
	 */

	int themeColor = -1;

	/**
	 * True if the configuration is changing, reset in onPause().
	 */

	private boolean configChanging;

	/**
	 * Keeps track of the pending new sound request.
	 */

	private int pendingRequestType = -1;

	/**
	 * The pending track index.
	 */

	private int pendingTrackIndex = -1;

	/**
	 * The track list view.
	 */

	protected RecyclerView recyclerView;

	/**
	 * The layout manager.
	 */

	protected LinearLayoutManager layoutManager;

	/**
	 * True if the playlist can be expanded by the playlist manager. When false the playlist is static.
	 */

	private boolean playlistExpandable;

	/**
	 * Reference to the refresh menu item, used to animate it while expanding the playlist.
	 *
	 * @see #showRefreshAction()
	 * @see #hideRefreshAction()
	 */

	private MenuItem refreshMenuItem;

	/**
	 * True to start the progress animation when the refresh action is ready, else false.
	 */

	private boolean startProgressWhenReady;

	/**
	 * True when the refresh action is needed in the options menu.
	 */

	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is showing.
	 */

	boolean showingTrackInfo;

	/**
	 * The current status bar text;
	 */

	private String statusText;

	/**
	 * Reference to the audio service cache.
	 */

	private AudioCacheService cacheService;

	/**
	 * True if we are bound to the cache service, else false.
	 */

	private boolean cacheBound;

	/**
	 * Navigation parent checker.
	 */

	private static ParentChecker navHelper = new ParentChecker();

	/**
	 * The current player type.
	 */

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Reference to the audio service. Null while the service is not bound.
	 */

	private AudioService audioService;

	/**
	 * Reference to the audio service receiver, which receives local broadcasts from the
	 * AudioService about playback state changes and such.
	 */

	private AudioServiceReceiver audioReceiver;

	/**
	 * Reference to the receiver used to receive notifications when a ringtone has been set.
	 */

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Reference to the playlist manager receiver that receives announcements regarding the playlist.
	 */

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Reference to the audio cache service receiver.
	 */

	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Reference to the local broadcast manager instance.
	 */

	private LocalBroadcastManager broadcastManager;

	/**
	 * True to enable the ringtone option, else false.
	 */

	private boolean ringtoneEnabled = true;

	/**
	 * True to enable the notification sound option, else false.
	 */

	private boolean notificationEnabled = true;

	/**
	 * True to enable the alarm sound option, else false.
	 */

	private boolean alarmEnabled = true;

	/**
	 * True to show the share context menu option, else false.
	 */

	private boolean shareEnabled = true;

	/**
	 * True to show the share options menu item, else false.
	 */

	private boolean shareMenuEnabled = true;

	/**
	 * Simple flag that flips back and forth allowing us to toggle the visibility of the current
	 * time text.
	 */

	private boolean blinkVisible = false;

	/**
	 * Handler used to post work to the UI thread.
	 */

	private final Handler handler = new Handler();

	/**
	 * Music controls.
	 */

	private ImageButton playButton, pauseButton;

	/**
	 * Rotation state.
	 */

	private int lastRotation = -1;

	/**
	 * Service-bound state
	 */

	private boolean serviceBound = false;

	/**
	 * True while binding to the service.
	 */

	private boolean serviceBinding = false;

	/**
	 * The color of the controls and of active mode icons.
	 */

	private int primaryColor = 0xdfffffff;

	/**
	 * The color of inactive mode icons.
	 */

	private int accentColor = 0xdfffffff;

	/**
	 * The track to auto-play when starting the activity.
	 */

	private int autoPlayTrack = -1;

	/**
	 * True if the first track should be played once the playlist and service are ready.
	 */

	private boolean autoPlayPending;

	/**
	 * The current time view.
	 */

	private TextView currentTimeView;

	/**
	 * The total time view.
	 */

	private TextView totalTimeView;

	/**
	 * The track title view.
	 */

	private TextView trackTitleView;

	/**
	 * The seek bar.
	 */

	private SeekBar seekBar;

	/**
	 * Toast used for mode change messages.
	 */

	private Toast toast = null;

	/**
	 * Reference to cache sync task instance.
	 */

	private CacheSyncTask cacheSyncTask;

	/**
	 * The playback connection.
	 */

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;

			// We have been bound to the service
			audioService = (AudioService) binder.serviceReference.get();
			// Set before updatePlaybackUi, which reads audioService.
			serviceBound = true;

			// Update the state UI
			updatePlaybackUi();

			// Start the blinker if paused
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// If we have a playlist loaded assign it to the service, or if the service has one assign it
			// to our variable
			if (playlist != null && audioService != null) {
				// Three cases. If the service has no playlist or an empty one, it takes ours. If
				// it holds a related one, we adopt it, so the list shows its current track and
				// state. If it plays something unrelated, that playlist is left alone.
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// The service currently doesn't have a playlist, so assign ours to it
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// Use the service playlist when both came from the same source
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					// Update the adapter
					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// We were given a track to autoplay when starting the activity
				if (autoPlayTrack >= 0) {
					// An explicit track from the launching intent wins over autoPlayPending. Both
					// are cleared so autoplay happens once. Without a playlist yet, refreshList
					// runs the autoplay when the playlist arrives.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Update ui with modes
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * The cache service connection.
	 */

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// The cache service is given this activity's index and playlist cache files as soon as
			// it connects.
			cacheService.setCurrentFilename("audio_cache.dat");
			cacheService.requestMergeAndDelete("Audio142002_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio142002.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			cacheBound = false;
			// The service reference is released along with the connection.
			cacheService = null;
		}
	};

	/**
	 * Timer used for blinking the current time text while paused.
	 */

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// The flag is flipped after it is applied. Starting from false, the first tick
				// hides the time, the second shows it, and so on. stopBlinking forces VISIBLE, so
				// stopping never leaves the text hidden.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and current time once a second while playing.
	 */

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// -1 means the service has no position, and the text then shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// The updater reposts itself only while playing, so a pause or stop ends the
					// loop without removing the callback.
					if (audioService.isPlaying()) {
						// Update progress
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Build the "listening to" text for the specified item.
	 *
	 * @param nowPlayingItem The item, or null.
	 * @return The text to share.
	 */

	private String buildNowPlayingText(final AudioItem nowPlayingItem) {
		String shareMessage = "";
		if (nowPlayingItem != null) {
			String title = nowPlayingItem.title;
			if (title != null && title.length() > 0) {
				final String album = nowPlayingItem.album;
				final String artist = nowPlayingItem.artist;
				final String year = nowPlayingItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: title Song, album Disc and artist Band give "Song (Disc, Band)". Artist
				// and year alone give "Song (Band, year)". With no details the title stays bare.
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					if (hasAlbum) {
						details += album;
						if (hasArtist) {
							details += ", " + artist;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasArtist) {
						details += artist;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				// A link is appended after a space, as in "Song (Disc)" followed by a space and
				// the URI.
				if (nowPlayingItem.hasShareableUri()) {
					shareMessage = (title.length() > 0 ? title + " " : title) + nowPlayingItem.uri;
				} else {
					shareMessage = title;
				}
			} else if (nowPlayingItem.uri != null && nowPlayingItem.uri.length() > 0) {
				shareMessage = nowPlayingItem.uri;
			}
		}
		// The result always goes through the listening_to format. With neither title nor URI, the
		// format gets an empty argument.
		return getString(R.string.listening_to, shareMessage);
	}

	/**
	 * Set the selected item as a sound after making sure we may write to external storage.
	 *
	 * @param requestType The request type.
	 * @param trackIndex  The selected track index.
	 */

	private void setSoundForItem(final int requestType, final int trackIndex) {
		// The pending pair is stored first because the rationale dialog,
		// onRequestPermissionsResult and onActivityResult read it after this method has returned.
		// -1 in either field means nothing is pending.
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why we need the permission before asking again
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										return;
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the request type, which is how
										// onRequestPermissionsResult knows which sound to set.
										ActivityCompat.requestPermissions(Audio142002.this,
												new String[]{Manifest.permission.
														WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										return;
									default:
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										return;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			// No explanation needed, we can request the permission
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestType);
			return;
		}

		// We already have permission for what we need to do, proceed
		switch (requestType) {
			// The request type doubles as the switch key. Any other value does nothing but still
			// clears the pending pair.
			case REQUEST_WRITE_STORAGE_PERMISSION_FOR_RINGTONE:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_WRITE_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_WRITE_STORAGE_PERMISSION_FOR_ALARM_SOUND:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Ask the playlist manager to load the saved playlist.
	 *
	 * @param maxAgeMillis The maximum age of the saved playlist.
	 */

	private void loadPlaylist(final long maxAgeMillis) {
		// maxAgeMillis is passed through to the playlist manager. Callers use 0 or 86400000 ms (24
		// × 60 × 60 × 1000, one day). The manager answers with a LOADED or NOT_LOADED broadcast,
		// and NOT_LOADED triggers expandPlaylist.
		final Intent loadIntent = new Intent("com.jalnoto.hq.Audio142002.PlaylistManager.action.LOAD",
				null, this, Audio142002_PlaylistManager.class);
		// Same file name as in savePlaylistToFile, expandPlaylist and the autoplay load intent.
		// All four must stay in step.
		loadIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME", "Audio142002_playlist.json");
		loadIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Show a dialog with the track info.
	 *
	 * @param item The audio item to show info for.
	 * @param result The download result, or null to show no current information.
	 */

	void showTrackInfoDialog(final AudioItem item, final DownloadResult result) {
		// Reset task references
		trackInfoTask = null;
		// Clearing these first means onSaveInstanceState no longer records a fetch in progress. It
		// also makes a cancel of the progress dialog do nothing beyond dismissing it.
		pendingTrackInfoItem = null;

		// The result may arrive from a task callback. Posting to the handler, which was created
		// with the activity on the main thread, runs all dialog work on the UI thread after the
		// current callback returns.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Cancel the progress dialog if showing
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);

					// Build track info strings
					String currentInfo = "";
					// Compared by reference: only the instance returned by DownloadResult.empty()
					// counts as no result. A non-zero status reads as online.
					if (result != null && result != DownloadResult.empty()) {
						final String newLine = System.getProperty("line.separator");
						// The stream's song title goes below the item title, separated by a blank
						// line.
						trackInfoTitle = (result.getSongTitle().length() > 0 ?
								item.title + newLine + newLine + result.getSongTitle() :
								item.title);
						currentInfo = getString(result.streamStatus != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline) + newLine +
								getString(R.string.metadata_current_listeners,
										result.currentListeners, result.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = currentInfo;
					// Artist, album and year are always empty here, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new dialog starts at the top. Only a restored dialog reuses a saved scroll
					// offset.
					trackInfoScrollY = 0;

					// Show the dialog
					showingTrackInfo = true;
					// showDialog reuses the managed dialog, and onPrepareDialog fills it from the
					// fields above on every show.
					showDialog(TRACK_INFO_DIALOG);

					if (result == null || result == DownloadResult.empty()) lastBadHtml = item.uri;
				}
			});
		}
	}

	/**
	 * Update the shuffle icon according to the shuffle mode.
	 *
	 * @param shuffleMode The shuffle mode.
	 */

	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
				// SHUFFLE keeps whatever drawable is already set and only recolors it in the
				// active color.
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Change the shuffle mode setting.
	 */

	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Force shuffle
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Force shuffle if not copy of our playlist
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Update the UI
		updateShuffleIcon(shuffleMode);

		// Save the preference value
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the enum name and read back with valueOf. Renaming a ShuffleMode
				// constant would make loadSavedShuffleMode throw for users who have the old name
				// saved.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Show toast
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Update the repeat icon according to the current repeat mode.
	 *
	 * @param repeatMode The repeat mode.
	 */

	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					repeatButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Change the repeat mode setting.
	 */

	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Update the UI
		updateRepeatIcon(repeatMode);

		// Save the preference value
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the enum name and read back with valueOf. Renaming a RepeatMode
				// constant would make loadSavedRepeatMode throw for users who have the old name
				// saved.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Show toast
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Show a confirmation dialog.
	 *
	 * @param message        The message.
	 * @param clickListener  The button listener.
	 * @param cancelListener The cancel listener.
	 */

	private void showConfirmDialog(final String message,
	                               final DialogInterface.OnClickListener clickListener,
	                               final DialogInterface.OnCancelListener cancelListener) {
		// The same click listener is passed twice, so it tells the buttons apart by the which
		// value. Callers treat anything other than the positive button as a refusal.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Update the state of the play and pause buttons.
	 *
	 * @param playing True if the player state is currently playing, else false.
	 */

	private void updatePlayPauseButtons(final boolean playing) {
		// A playing service counts only when it plays this playlist. Otherwise the play button is
		// shown.
		boolean reallyPlaying = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (reallyPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (reallyPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Return true if a cached file with the specified name exists.
	 *
	 * @param fileName The cached file name.
	 * @return True if the file exists, else false.
	 */

	private boolean isCachedFileAvailable(final String fileName) {
		// False when no cache service is bound or the name is null or empty. Otherwise the file
		// must exist at the path the service reports.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	private boolean hasNewBadHtml(final String url) {
		// True for a URL that was not the last one to fail parsing. A null URL is never new.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Request permission to write system settings before setting a sound.
	 *
	 * @param requestType The request type.
	 * @param trackIndex  The selected track index.
	 */

	private void requestWriteSettings(final int requestType, final int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								// The package URI must name this app so the settings screen opens
								// its own toggle. The answer comes back through onActivityResult
								// with REQUEST_WRITE_SETTINGS_PERMISSION.
								final Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								grantIntent.setData(Uri.parse("package:com.jalnoto.hq"));
								startActivityForResult(grantIntent, REQUEST_WRITE_SETTINGS_PERMISSION);
								return;
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Reconcile the newly loaded playlist with the playlist of the service and hand it to the service.
	 *
	 * @param newPlaylist The loaded playlist.
	 */

	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.resetComparison();
				// When the service still holds something that matches our current playlist, only
				// its state is copied. Otherwise the new list must be related to the service's
				// list, or the method returns and the service keeps its own playlist.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's current index is used only while it still points at the item
					// being played. It is then applied to the new playlist as is, which relies on
					// both lists having the same order. Otherwise the playing item is looked up by
					// identity, then by URI. A result of -1 leaves the new playlist's index
					// untouched.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						// Try getting the index by item, then by URI
						final AudioItem nowPlaying = audioService.getCurrentItem();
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

				// Initialize the playlist with the service state
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached when the service had no playlist, or after reconciling. In both cases the
			// service ends up with the new playlist at position 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Show a short message for mode change on toast.
	 *
	 * @param text The toast text.
	 */

	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			// A single Toast is reused, so each mode change replaces the previous text instead of
			// queueing another toast.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Apply colors to controls as necessary.
	 *
	 * @param textColor The color of the interface, or -1 to take it from the toolbar theme.
	 */

	private void applyThemeColors(final int textColor) {
		// -1 is also opaque white as an ARGB int, so white cannot be requested through textColor.
		// -1 always means the toolbar theme color.
		if (textColor == -1) {
			final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			// With no toolbar theme, primaryColor keeps its previous value.
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			primaryColor = textColor;
		}
		// Accent starts equal to primary. It is replaced by the theme's secondary text color when
		// a toolbar theme exists.
		accentColor = primaryColor;
		final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme),
					primaryColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// Mode indicators start in the inactive color. updateShuffleIcon and updateRepeatIcon
		// repaint the active ones in primaryColor.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Set the selected file as the new ringtone, notification, or alarm.
	 *
	 * @param trackIndex   The selected track index.
	 * @param ringtoneType The ringtone type.
	 */

	private void setAsSound(final int trackIndex, final int ringtoneType) {
		// Checks run in order: storage, playlist, valid index, not live, then a phone radio for
		// the ringtone type only. Each failure shows a long toast (duration 1 is
		// Toast.LENGTH_LONG).
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				// Get the item we selected
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					selectedItem = playlist.getItem(trackIndex);
				}
				if (selectedItem != null) {
					if (selectedItem.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (hasPhoneRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						// SetRingtoneService does the work. Its RINGTONE_SET or ERROR broadcast
						// reaches SetRingtoneReceiver.
						final Intent setRingtoneIntent = new Intent(this,
								SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.jalnoto.hq.SetRingtoneService.AUDIO_ITEM",
								selectedItem);
						setRingtoneIntent.putExtra("com.jalnoto.hq.SetRingtoneService.AUDIO_FOLDER",
								playlist.assetsFolder);
						setRingtoneIntent.putExtra(
								"com.jalnoto.hq.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Set the total time text.
	 *
	 * @param text The total time string.
	 */

	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Go to the specified track.
	 *
	 * @param trackIndex The index of the item to play.
	 */

	private void playTrack(final int trackIndex) {
		// Set the track index
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// The item comes from the adapter, which holds this playlist after refreshList. With no
		// adapter, or no item at that index, nothing is sent to the service.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? adapter.getItem(trackIndex) : null;
		// The service gets our playlist before the PLAY intent, so TRACK_INDEX is read against
		// this list's order. pendingPosition is reset and auto-resume turned off, as everywhere
		// else the service is handed a playlist.
		if (selectedItem != null && audioService != null) {
			// Update the service
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			// Start playing
			final Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.jalnoto.hq.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing the cached title view makes updatePlaybackUi treat the title as unset and
			// write the new now-playing text.
			trackTitleView = null;

			// Make sure we are connected to the service
			if (!serviceBound) {
				// When not yet bound, onServiceConnected redraws the controls once the connection
				// arrives, so updatePlaybackUi is skipped here. serviceBinding keeps onStart from
				// binding a second time.
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * Set the current time text.
	 *
	 * @param text The current time string.
	 */

	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Return the analytics event name.
	 *
	 * @return The analytics event name.
	 */

	private static String getEventName() {
		// Gives "audio_event".
		return ("Audio").toLowerCase() + "_event";
	}

	/**
	 * Return the localized name of the passed ringtone type.
	 *
	 * @param ringtoneType The ringtone type.
	 * @return The localized name of the ringtone type.
	 */

	private String getSoundTypeName(final int ringtoneType) {
		final int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types offered by the context menu are valid.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Set the track title text.
	 *
	 * @param text The track title string.
	 */

	private void setTrackTitleText(final String text) {
		// statusText is kept even when the view is missing. It is saved across recreation and
		// compared with no_track to decide whether a title is already shown.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Expand the playlist.
	 */

	private void expandPlaylist() {
		final Intent expandIntent = new Intent("com.jalnoto.hq.Audio142002.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio142002_PlaylistManager.class);
		// Built like the static playlist in onCreate, with the same name, but without
		// fromResources. It reaches the manager through the static setCurrentPlaylist before the intent
		// starts it, and the resource arrays follow as extras.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = "Audio142002/playlist_3";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleModeOrDefault();
		builder.repeatMode = getRepeatModeOrDefault();
		builder.ownerClassName = getClass().getName();
		Audio142002_PlaylistManager.setCurrentPlaylist(builder.getPlaylist());
		expandIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio142002_track_files);
		expandIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio142002_track_titles);
		expandIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio142002_track_descriptions);
		expandIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio142002_track_types);
		expandIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME",
				"Audio142002_playlist.json");
		// Because the manager saves after expanding, the EXPANDED branch of
		// PlaylistManagerReceiver does not save the playlist itself.
		expandIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// Show the spinner
		showRefreshAction();
	}

	/**
	 * Show a new playlist in the list and start any pending auto play.
	 */

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio142002));
		} else {
			final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		// The scroll position comes from saveListPosition, in this activity's own preferences.
		restoreListPosition();

		// Set up pending auto play
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so this plays when the service is stopped, or when it
				// is paused on an unrelated playlist. A paused related playlist stays paused. The
				// explicit track is consumed either way.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					// Nothing to start. Returning here skips clearing autoPlayPending, which is
					// already false.
					return;
				}
				final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Get a reference to the application preferences.
	 *
	 * @return A reference to the application preferences.
	 */

	private SharedPreferences getAppPrefs() {
		// A named file shared by its key, separate from this activity's getPreferences file, which
		// holds the list position.
		return getSharedPreferences("com.jalnoto.hq.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Return the saved repeat mode, or else the one of the playlist or the service.
	 *
	 * @return The repeat mode.
	 */

	private Playlist.RepeatMode getRepeatModeOrDefault() {
		// loadSavedRepeatMode returns OFF for a missing key. The playlist and service fallbacks
		// therefore apply only when no preferences object is available.
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Return the saved shuffle mode, or else the one of the playlist or the service.
	 *
	 * @return The shuffle mode.
	 */

	private Playlist.ShuffleMode getShuffleModeOrDefault() {
		// loadSavedShuffleMode returns SEQUENTIAL for a missing key. The playlist and service
		// fallbacks therefore apply only when no preferences object is available.
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Return the preference value for the repeat mode.
	 *
	 * @return The saved repeat mode, OFF if none has been set, or null without preferences.
	 */

	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getAppPrefs();
		// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * Return the preference value for the shuffle mode.
	 *
	 * @return The saved shuffle mode, SEQUENTIAL if none has been set, or null without preferences.
	 */

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getAppPrefs();
		// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
		// constant.
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Restore the list position.
	 */

	private void restoreListPosition() {
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Save the list position and the playlist state.
	 */

	private void saveListPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, and position 0 is saved instead.
			if (position == -1) {
				position = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Determines if the service is playing content in the current playlist.
	 *
	 * @return True if the service is playing content in the current playlist.
	 */

	private boolean isPlayingCurrentPlaylist() {
		// Relatedness, not identity: a playlist reloaded from the same source still counts as the
		// service's.
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * @return True if the app may modify system settings, else false.
	 */

	private boolean canWriteSystemSettings() {
		// Before API 23, writing system settings needs no runtime grant, so it is always allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Return a boolean indicating if this device is a phone and has cell-radio support.
	 *
	 * @return True if has a radio, else false.
	 */

	private boolean hasPhoneRadio() {
		final TelephonyManager tManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE rules it out.
		return tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Return true if the external storage is mounted, else false.
	 *
	 * @return True if the external storage is mounted, else false.
	 */

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Start the refresh action animation, or note that it should start once the menu item exists.
	 */

	private void showRefreshAction() {
		// When the menu item doesn't exist yet, the request is remembered and onCreateOptionsMenu
		// starts the animation. startProgressWhenReady is true only in that waiting state.
		startProgressWhenReady = refreshMenuItem == null;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	/**
	 * Stop the refresh action animation.
	 */

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Update the view to match the current state of the player.
	 */

	private void updatePlaybackUi() {
		// Looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The controls show live values only when the service plays this playlist. Otherwise
			// everything is reset to the idle state below.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasActiveTrack()) {
					seekBar.setMax(audioService.getDuration());
					// Only set the title if there is none yet
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}

					// Set the current playback position
					String timeString;
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						timeString = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTimeText(timeString);
					final int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						// Update progress
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Respond to seek bar changes
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar bar, final int progress,
					                                    final boolean fromUser) {
						// Only user drags matter. A drag seeks only when the service plays this
						// playlist, but the time text follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar bar) {
					}
				});

				// Update player buttons
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// Disable seek bar
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			// Disable player buttons
			updatePlayPauseButtons(false);

			// Update time text
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");

			// Clear title
			setTrackTitleText(getString(R.string.no_track));

			// Stop the time blinker
			stopBlinking();

			// Clear selected state
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			// Redrawing clears any row still marked as playing.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Save the playlist through the playlist manager service.
	 */

	private void savePlaylistToFile() {
		final Intent saveIntent = new Intent("com.jalnoto.hq.Audio142002.PlaylistManager.action.SAVE",
				null, this, Audio142002_PlaylistManager.class);
		saveIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME", "Audio142002_playlist.json");
		// The SAVE intent carries only the file name. The playlist itself goes through the static
		// setter, which is set before the intent is sent.
		Audio142002_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Update the shuffle and repeat icons.
	 */

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleModeOrDefault());
		updateRepeatIcon(getRepeatModeOrDefault());
	}

	/**
	 * Stop blinking the current time.
	 */

	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handle an item click.
	 *
	 * @param trackNumber The track number.
	 */

	@Override
	public final void onItemClick(final int trackNumber) {
		// Negative positions (no row) are ignored.
		if (trackNumber < 0) {
			return;
		}

		playTrack(trackNumber);

		// Analytics
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Called during build of a context menu.
	 *
	 * @param menu        The context menu to add items to.
	 * @param trackNumber The item number for the selected item.
	 */

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int trackNumber) {
		// The group id picks the action in onContextItemSelected, and the item id carries the
		// track index: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
		if (playlist != null && playlist.isValidIndex(trackNumber)) {
			AudioItem selectedItem = playlist.getItem(trackNumber);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				menu.add(6, trackNumber, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio, matching the check in setAsSound.
			if (ringtoneEnabled && hasPhoneRadio()) {
				menu.add(1, trackNumber, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, trackNumber, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, trackNumber, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, trackNumber, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Return the analytics label.
	 *
	 * @return The analytics label.
	 */

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio142002_activity_title);
	}

	/**
	 * Return the activity type used for analytics.
	 *
	 * @return The activity type.
	 */

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Prepare the list of parent classes to visit if the user navigates back.
	 *
	 * @return The list of parent classes.
	 */

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * @see AndromoActivity#isDetailActivity()
	 */

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * @see AndromoActivity#isParentReachable()
	 */

	@Override
	protected boolean isParentReachable() {
		return navHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handle the result of the write settings request.
	 *
	 * @param requestCode The request code.
	 * @param resultCode  The result code.
	 * @param data        The data intent.
	 */

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system write-settings screen. canWrite is checked again because the user
		// may return without granting. When granted, setSoundForItem may still ask for the storage
		// permission.
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSystemSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					setSoundForItem(pendingRequestType, pendingTrackIndex);
				}
			} else {
				// No permission to change settings
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handle clicks on the music controls.
	 *
	 * @param view The control clicked.
	 */

	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			// Play hands the service this playlist and its current index, or index 0 when there is
			// no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.jalnoto.hq.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.jalnoto.hq.extra.PLAYER_TYPE", 0);
					startService(intent);

					// Analytics
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays another list, prev and next only move this playlist's
				// selection and redraw. Nothing starts playing.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
				if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
				switch (getRepeatModeOrDefault()) {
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
	}

	/**
	 * Handle a context menu item select action.
	 *
	 * @param item The selected menu item.
	 * @return True if we handle the menu selection, else false.
	 */

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int trackNumber = item.getItemId();
		// Item ids are track indexes. -1 marks an item not built by onCreateItemContextMenu.
		if (trackNumber == -1) {
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();
		switch (groupId) {
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSystemSettings()) {
						setSoundForItem(REQUEST_WRITE_STORAGE_PERMISSION_FOR_RINGTONE, trackNumber);
					} else {
						requestWriteSettings(REQUEST_WRITE_STORAGE_PERMISSION_FOR_RINGTONE, trackNumber);
					}
				}
				return true;
			case 2:
				if (notificationEnabled) {
					if (canWriteSystemSettings()) {
						setSoundForItem(REQUEST_WRITE_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND, trackNumber);
					} else {
						requestWriteSettings(REQUEST_WRITE_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND, trackNumber);
					}
				}
				return true;
			case 3:
				if (alarmEnabled) {
					if (canWriteSystemSettings()) {
						setSoundForItem(REQUEST_WRITE_STORAGE_PERMISSION_FOR_ALARM_SOUND, trackNumber);
					} else {
						requestWriteSettings(REQUEST_WRITE_STORAGE_PERMISSION_FOR_ALARM_SOUND, trackNumber);
					}
				}
				return true;
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						// Shares the long-pressed track, not the one playing.
						final AudioItem sharedItem = playlist.getItem(trackNumber);
						if (sharedItem != null) {
							String shareMessage = buildNowPlayingText(sharedItem);
							if (shareMessage.length() == 0) {
								shareMessage = getString(R.string.listening_to,
										ColorUtils.getDisplayName(this, themeColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;
			case 6:
				if (playlist != null) {
					final AudioItem trackInfoItem = playlist.getItem(trackNumber);
					if (trackInfoItem != null) {
						// The progress dialog does the work: onPrepareDialog starts the fetch for
						// pendingTrackInfoItem.
						pendingTrackInfoItem = trackInfoItem;
						showDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}
				return true;
			case 11: {
				// Download the item and play it when done
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(trackNumber);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
						// Each PendingIntent gets its own code from RequestCodes.nextCode().
						// With flags 0, Android hands back an existing PendingIntent for an equal
						// intent and request code, and that one keeps its old extras. A fresh code
						// makes sure this track index and title are the ones delivered.
						final int cacheIntentRequestCode = RequestCodes.nextCode();
						final Playlist list = playlist;
						final String trackTitle = selectedItem.title;
						final Intent autoPlayIntent = new Intent("com.jalnoto.hq.audio.action.PLAY",
								null, this, AudioService.class);
						autoPlayIntent.putExtra("com.jalnoto.hq.extra.TRACK_INDEX", trackNumber);
						autoPlayIntent.putExtra("com.jalnoto.hq.extra.PLAYER_TYPE", 0);

						// Set the playlist ID so the player knows if it can just refresh the playlist
						if (list != null) {
							autoPlayIntent.putExtra("com.jalnoto.hq.extra.PLAYLIST_ID", list.playlistId);
						}

						// Include information about where the playlist can be loaded from
						autoPlayIntent.putExtra("com.jalnoto.hq.extra.PLAYLIST_MANAGER_PREFIX",
								Audio142002_PlaylistManager.getPrefix());

						// Include the track title
						if (trackTitle != null && !trackTitle.isEmpty()) {
							autoPlayIntent.putExtra("com.jalnoto.hq.extra.TITLE", trackTitle);
						}

						// Include information about how to load the playlist
						final Intent loadIntent = Audio142002_PlaylistManager
								.createLoadIntent(this, "Audio142002_playlist.json");
						// The load intent is wrapped in its own PendingIntent, with its own
						// request code, so whoever receives the play intent can run the playlist
						// manager's load of the same JSON file.
						autoPlayIntent.putExtra("com.jalnoto.hq.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.nextCode(), loadIntent, 0));

						final PendingIntent cacheIntent = PendingIntent.getService(this,
								cacheIntentRequestCode, autoPlayIntent, 0);
						if (cacheIntent != null) {
							// The player may hold another list: it loads this one from the file.
							savePlaylistToFile();
							// With the cache service bound, the download is requested directly.
							// Otherwise an intent starts it, carrying the same autoplay
							// PendingIntent.
							if (cacheService != null) {
								cacheService.requestDownload(selectedItem.uri, false, true, cacheIntent);
							} else {
								final Intent downloadIntent = new Intent("com.jalnoto.hq.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.jalnoto.hq.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.jalnoto.hq.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.jalnoto.hq.extra.AUTOPLAY_INTENT", cacheIntent);
								startService(downloadIntent);
							}

							// Analytics
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				return true;
			}
			case 12: {
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(trackNumber);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(selectedItem.uri);
						} else {
							final Intent downloadIntent = new Intent("com.jalnoto.hq.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.jalnoto.hq.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.jalnoto.hq.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				return true;
			}
			case 13: {
				if (playlist != null && cacheService != null) {
					final AudioItem selectedItem = playlist.getItem(trackNumber);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.uri);
					}
				}
				return true;
			}
			case 14:
			case 15:
				playTrack(trackNumber);

				// Analytics
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause and stop act only on the track that is current in the playlist the service
				// is playing.
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
				return true;
			case 17:
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				return true;
			case 18: {
				boolean post = false;
				if (audioService != null && playlist != null) {
					// The current track is rewound in the player and its saved cache position
					// reset. Any other track only gets its saved position reset. The list is
					// redrawn only when one of these ran.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
						// Rewind the current track
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getItemUri(trackNumber), 0);
						}
						post = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getItemUri(trackNumber), 0);
						post = true;
					}

					// Update the ui
					if (post) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			case 19: {
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(trackNumber);
					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.deleteFile(selectedItem.uri);
						} else {
							final Intent deleteIntent = new Intent("com.jalnoto.hq.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.jalnoto.hq.extra.FROM_URI", selectedItem.uri);
							startService(deleteIntent);
						}
					}
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Set up the controls, the track list and the playlist.
	 */

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get local broadcast manager instance
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set toolbar
		setToolbarTitle(R.string.Audio142002_activity_title);

		// View stubs
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id given in the music_controls layout
			// instead of overriding it.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// Pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Prev button
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Next
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Shuffle
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Repeat
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Get views
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler. playTrack, updatePlaybackUi and the receivers use
		// recyclerView without a null check.
		recyclerView.setHasFixedSize(true);

		// Get a layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Color list
		if (themeColor == -1) {
			// -1 means not yet resolved.
			themeColor = ColorUtils.getDefaultColor(this);
		}

		// Process saved instance state
		boolean fetchPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			// The keys here must match those in onSaveInstanceState exactly, including
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Get track info item
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				// A fetch was in progress when the old instance was saved.
				fetchPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get the track to start playing
		final Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Only an explicit AutoPlayTrack from the intent starts playback on launch.
		autoPlayPending = false;

		// When the manager is busy, its broadcast will deliver the playlist. Otherwise an
		// expandable playlist is loaded from file, and a static one is built from resources at
		// once.
		if (!Audio142002_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio142002_track_types,
					R.array.Audio142002_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Restoring a track info dialog or a fetch passes 0 instead of one day (86400000
				// ms) as the maximum age.
				loadPlaylist(showingTrackInfo || fetchPending ? 0 : 86400000L);
			} else {
				// Construct the playlist from the resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = "Audio142002/playlist_3";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio142002_track_files,
						R.array.Audio142002_track_titles, R.array.Audio142002_track_descriptions,
						R.array.Audio142002_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleModeOrDefault();
				resourceBuilder.repeatMode = getRepeatModeOrDefault();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.getPlaylist();

				// Refresh the list
				refreshList();
			}
		} else {
			// The playlist manager is working; wait for its broadcast
			if (savedInstanceState == null) {
				// Only a fresh start recomputes the flags. A restored instance already read them
				// from the bundle.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio142002_track_types, R.array.Audio142002_track_files);
			}
			if (Audio142002_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Control volume using the hardware volume controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up ads
		AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get current rotation
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Update control colors
		applyThemeColors(-1);
	}

	/**
	 * Create the track info dialogs.
	 *
	 * @param id The dialog ID.
	 * @return The created dialog.
	 */

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG:
				// The view is kept so onPrepareDialog and onSaveInstanceState can reach its fields
				// and scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				// Create the alert dialog
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialogInterface, final int which) {
								// Both closing paths clear the flag, so a later recreation does
								// not reopen the dialog.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case TRACK_INFO_PROGRESS_DIALOG:
				final ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							// Without a running task, the cancel only dismisses. removeDialog
							// drops the cached dialog, so the next showDialog builds a new one.
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Set up the share and refresh items of the options menu.
	 *
	 * @param menu The options menu.
	 * @return The result of the superclass.
	 */

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Add the share item if necessary
		if (shareMenuEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Get reference to refresh menu item if it's active
		if (needRefreshAction) {
			// The reference lets showRefreshAction animate the item. A refresh requested before
			// the menu existed starts here.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Load the content ad.
	 */

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			// Cancelled together with the activity. A cancelled AsyncTask does not run
			// onPostExecute.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}

	/**
	 * Handle an options menu selection.
	 *
	 * @param item The menu item.
	 * @return True if we handle the menu item, else false.
	 */

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// Saving first lets refreshList scroll back to the same row when the expanded
				// playlist arrives.
				saveListPosition();
				expandPlaylist();

				// Analytics
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				String shareMessage = "";
				// Prefers what the service plays, with its link. Next comes the current item of
				// this playlist. Last is the listening_to text with the theme color's display
				// name.
				if (audioService != null && audioService.hasActiveTrack()) {
					final String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						shareMessage = getString(R.string.listening_to, trackTitle);
					}
					final AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.hasShareableUri()) {
						if (shareMessage.length() > 0) {
							shareMessage += " ";
						}
						shareMessage += currentTrack.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareMessage = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (shareMessage.length() == 0) {
					shareMessage = getString(R.string.listening_to,
							ColorUtils.getDisplayName(this, themeColor));
				}
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Reported unhandled, so the superclass also sees these items.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		// Call superclass if we didn't handle the action
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Called when the activity is paused.
	 */

	@Override
	public void onPause() {
		super.onPause();

		// Save the list position
		saveListPosition();

		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Set track info dialog content
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					// Make section visible
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide section
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					// Make section visible
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide section
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					// Make section visible
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide section
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					// Make section visible
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide section
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					// Set description text
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Scroll to previous position, but wait until layout pass is complete!
						final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						// trackInfoScrollY is the value saved by onSaveInstanceState, or 0 for a
						// new dialog.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					// Hide section
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == TRACK_INFO_PROGRESS_DIALOG) {
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live streams go through HtmlFetchTask unless this URL already failed to parse.
				// In that case the dialog opens at once with an empty result.
				if (item.trackType.isLiveStream()) {
					// Live stream
					if (hasNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						final HtmlFetchTask.DownloadListener listener = new HtmlFetchTask.DownloadListener() {
							@Override
							public void onDownloadFinished(final DownloadResult result) {
								showTrackInfoDialog(item, result);
							}
						};
						final HtmlFetchTask task = new HtmlFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					// We already know this item is unparseable
					showTrackInfoDialog(item, DownloadResult.empty());
					return;
				}

				pendingTrackInfoItem = item;
				final HtmlFetchTask.DownloadListener listener = new HtmlFetchTask.DownloadListener() {
					@Override
					public void onDownloadFinished(final DownloadResult result) {
						showTrackInfoDialog(item, result);
					}
				};
				if (item.isAsset()) {
					// Asset item
					final AssetFetchTask task = new AssetFetchTask(listener);
					trackInfoTask = task;
					try {
						final String folder = playlist != null ? playlist.assetsFolder : null;
						// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3". A null or
						// empty folder opens the uri as is.
						final String path = folder != null && !"".equals(folder) ?
								folder + "/" + item.uri : item.uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (final IOException e) {
						// When the asset cannot be opened, the dialog still opens, without stream
						// details.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfoDialog(item, DownloadResult.empty());
								}
							});
						}
						return;
					}
				}

				// Remote item
				final RemoteInfoTask task = new RemoteInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// No item to fetch for. The progress dialog is removed in a posted call, after
			// showDialog has returned.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				});
			}
		}
	}

	/**
	 * Set the checked state of the shuffle and repeat modes.
	 *
	 * @param menu The options menu.
	 * @return The return value from the superclass.
	 */

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Ready the shuffle mode menu item
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu child = item.getSubMenu();
			if (child != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
				item = child.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Ready the repeat mode menu item
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu child = item.getSubMenu();
			if (child != null) {
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();

				// Any mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				item = child.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Callback on result of permission request.
	 *
	 * @param requestCode  The request code.
	 * @param permissions  The permissions.
	 * @param grantResults The grant results.
	 */

	@Override
	public void onRequestPermissionsResult(final int requestCode,
	                                       final String[] permissions, final int[] grantResults) {
		// Request codes are the request types from setSoundForItem, and pendingTrackIndex still
		// holds the track chosen then. An empty grantResults means the request was interrupted.
		switch (requestCode) {
			case REQUEST_WRITE_STORAGE_PERMISSION_FOR_RINGTONE:
				// If request is cancelled, the result array is empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_WRITE_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_WRITE_STORAGE_PERMISSION_FOR_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending pair is cleared for every request code, including those passed to the
		// superclass.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Reload or expand the playlist according to the playlist manager status.
	 */

	@Override
	protected void onRestart() {
		super.onRestart();
		// After coming back, an expanded playlist is expanded again and a saved one is reloaded
		// with the one-day maximum age. Other statuses leave the list alone.
		if (playlistExpandable) {
			AdManager.refreshAdState();
			final PlaylistStatus status = Audio142002_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change. onPause resets the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save the track info dialog and playlist state.
	 *
	 * @param savedInstanceState The save instance state Bundle.
	 */

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Saved only while a fetch is in progress. Its presence makes onCreate load the playlist
		// with maximum age 0.
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		// Save dialog state
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows. Otherwise no
		// offset is written to the bundle.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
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

	/**
	 * Called when the activity starts.
	 */

	@Override
	public void onStart() {
		super.onStart();

		// Get player type from prefs
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent playIntent = new Intent("com.jalnoto.hq.audio.action.START", null, this,
					AudioService.class);
			playIntent.putExtra("com.jalnoto.hq.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the audio cache service
		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Receiver for broadcasts from the audio service
		if (audioReceiver == null) {
			// Receivers are registered once per start and unregistered in onStop. The null checks
			// keep a repeated onStart from registering twice.
			final IntentFilter intentFilter = new IntentFilter("com.jalnoto.hq.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.jalnoto.hq.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.jalnoto.hq.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.jalnoto.hq.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.jalnoto.hq.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		// Receiver for broadcasts from the ringtone service
		if (ringtoneReceiver == null) {
			final IntentFilter ringtoneIntentFilter = new IntentFilter(
					"com.jalnoto.hq.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.jalnoto.hq.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}

		// Receiver for messages from the playlist service
		if (playlistReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.jalnoto.hq.Audio142002.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.jalnoto.hq.Audio142002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.jalnoto.hq.Audio142002.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.jalnoto.hq.Audio142002.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.jalnoto.hq.Audio142002.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Receiver for messages from the audio cache service
		if (cacheReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.jalnoto.hq.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.jalnoto.hq.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.jalnoto.hq.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.jalnoto.hq.AudioCache.broadcast.DELETED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}

		// Make sure the UI is updated
		updatePlaybackUi();
	}

	/**
	 * Called when the activity is stopped.
	 */

	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist to disk
		if (playlistExpandable && !Audio142002_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}

		// Cancel sync task if it's running
		if (cacheSyncTask != null) {
			// Stops the loop in CacheSyncTask, which checks isCancelled between items.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from service; the service keeps playing as it was started explicitly
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unbind from the audio cache service
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister receivers
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Cleared so the views are looked up again after a restart and updatePlaybackUi rewrites
		// the title.
		trackTitleView = null;
		seekBar = null;

		// startProgressWhenReady is cleared too, so rebuilding the menu does not restart the
		// spinner.
		hideRefreshAction();
	}

	/**
	 * Apply the toolbar colors to the music controls.
	 *
	 * @param swatchColor The background color, or -1 for none.
	 * @param textColor   The color of the controls.
	 */

	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
		// -1 means no swatch color, and the controls keep their background. textColor may also be
		// -1, which applyThemeColors resolves from the toolbar theme.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Broadcast receiver for the set ringtone event.
	 */

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.jalnoto.hq.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.jalnoto.hq.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * BroadcastReceiver for messages from the playlist manager service.
	 */

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// updateService is computed before the field is replaced, so relatedness is tested
			// against the playlist shown so far, not the loaded one. The service is given the new
			// playlist only when it has none or a related one. An unrelated list keeps playing
			// untouched.
			if ("com.jalnoto.hq.Audio142002.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only hand the playlist to the service if it has none or a related one
				final boolean updateService = !(audioService == null ||
						audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSameAs(playlist));

				// Retain current repeat and shuffle modes
				final Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				// The modes are read before the loaded playlist replaces the field. Without
				// preferences the fallback reads playlist, which must still be the previous one at
				// that point.
				final Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
				final Playlist loadedPlaylist = Audio142002_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Refresh the list
					refreshList();
					updateModeIcons();

					// Save the playlist to the persistence file
					savePlaylistToFile();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.jalnoto.hq.Audio142002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No playlist file, so go start downloading
				expandPlaylist();
			} else if ("com.jalnoto.hq.Audio142002.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Only hand the playlist to the service if it has none or a related one
				final boolean updateService = !(audioService == null ||
						audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSameAs(playlist));

				// Retain current repeat and shuffle modes
				final Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				final Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
				// The spinner is hidden below even when no playlist came back.
				final Playlist loadedPlaylist = Audio142002_PlaylistManager.getCurrentPlaylist();

				// No save here: the expand intent asked the manager to save after expanding.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Refresh the list
					refreshList();
					updateModeIcons();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Hide the spinner
				hideRefreshAction();
			} else if ("com.jalnoto.hq.Audio142002.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.jalnoto.hq.Audio142002.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName =
						intent.getStringExtra("com.jalnoto.hq.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * BroadcastReceiver for messages from the audio cache service.
	 */

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// A loaded cache starts the cache sync; any other cache change redraws the list.
			if ("com.jalnoto.hq.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.owner = Audio142002.this;
				cacheSyncTask.execute();
			} else {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * BroadcastReceiver for messages from the audio service.
	 */

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Broadcasts about another playlist are ignored, so this screen follows only its own
			// playback.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.jalnoto.hq.broadcast.STATE_CHANGED".equals(action)) {
				// STATE must be a PlaybackState name. valueOf throws NullPointerException for a
				// missing extra and IllegalArgumentException for an unknown name.
				final String newState = intent.getStringExtra("com.jalnoto.hq.extra.STATE");
				intent.getIntExtra("com.jalnoto.hq.extra.PLAYER_TYPE", 0);

				// Update the controls
				switch (AudioService.PlaybackState.valueOf(newState)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						// Preparing already counts as playing for the buttons.
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// Reset the seek bar and current time
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stop blanks the title unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}

				// Tell the list view to change its play icon
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.jalnoto.hq.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the seek position
				if (seekBar != null) {
					final int seekPosition = intent
							.getIntExtra("com.jalnoto.hq.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.jalnoto.hq.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.jalnoto.hq.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While stopped, new text is blanked if a title is
				// already shown, matching the Stopped case above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitleText(text);
			} else if ("com.jalnoto.hq.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.jalnoto.hq.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent
						.getStringExtra("com.jalnoto.hq.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * A task that checks the cache for missing files and interrupted downloads and brings the
	 * cache states in line with the player.
	 */

	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute. doInBackground and onPostExecute read everything through
		 * owner, and doInBackground does so off the UI thread.
		 */
		Audio142002 owner;

		/**
		 * Check the cache status.
		 *
		 * @param params The task params.
		 * @return True if the list needs updating.
		 */

		@Override
		protected final Object doInBackground(Object[] params) {
			final Playlist currentPlaylist = owner.playlist;
			boolean updateAdapter = false;
			if (currentPlaylist != null && owner.cacheService != null) {
				final boolean verifyFiles = CachePreferences.isCacheAllDownloads();
				final boolean resumeDownloads = CachePreferences.isQueueDownloadEnabled();
				if (owner.audioService != null) {
					// When the service plays another list, nowPlayingItem is tested against
					// AudioItem.none(), and matchesPlaylist skips the play-state step below.
					final boolean matchesPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					final AudioItem nowPlaying = matchesPlaylist ? owner.audioService.getCurrentItem() :
							AudioItem.empty();
					final int size = owner.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						final AudioItem selectedItem = owner.playlist.getItem(i);
						if (selectedItem == null) {
							continue;
						}
						final String uri = selectedItem.uri;
						final boolean nowPlayingItem = selectedItem.isSameTrack(nowPlaying);

						// Update the cached state
						if (owner.cacheService.containsItem(uri)) {
							final CacheItem cachedItem = owner.cacheService.getCacheItem(uri);
							if (cachedItem.cached) {
								if (!(verifyFiles && owner.isCachedFileAvailable(cachedItem.fileName))) {
									owner.cacheService.setItemFlag(uri, false);
									updateAdapter = true;
								}
							} else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (verifyFiles && owner.isCachedFileAvailable(cachedItem.fileName)) {
									owner.cacheService.setItemFlag(uri, true);
								} else {
									owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								updateAdapter = true;
							}

							// Resume queued downloads, stop interrupted playback states
							final CacheItem.CacheState cacheState = cachedItem.state;
							// Queued downloads restart only when the policy allows and the item
							// can still be cached. PLAYING or STREAMING left on any item other
							// than the one now playing becomes STOPPED.
							if (resumeDownloads && cacheState == CacheItem.CacheState.QUEUED) {
								if (selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
									owner.cacheService.downloadFile(selectedItem.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) &&
									(!matchesPlaylist || !nowPlayingItem)) {
								owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								updateAdapter = true;
							}
						}

						// Update the audio state
						if (matchesPlaylist && nowPlayingItem) {
							final CacheItem.CacheState playState;
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									playState = CacheItem.CacheState.STREAMING;
								} else {
									playState = CacheItem.CacheState.PLAYING;
								}
							} else {
								// Neither playing nor paused: the entry keeps its state.
								if (!owner.audioService.isPaused()) {
									continue;
								}
								playState = CacheItem.CacheState.PAUSED;
							}
							owner.cacheService.setItemStatus(uri, playState);
							updateAdapter = true;
						}
					}
				} else {
					// Similar to above but without a player
					final int size = owner.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						final AudioItem selectedItem = owner.playlist.getItem(i);
						if (selectedItem == null) {
							continue;
						}
						final String uri = selectedItem.uri;
						if (owner.cacheService.containsItem(uri)) {
							final CacheItem cachedItem = owner.cacheService.getCacheItem(uri);
							if (cachedItem.cached) {
								if (verifyFiles && owner.isCachedFileAvailable(cachedItem.fileName)) {
									continue;
								}
								owner.cacheService.setItemFlag(uri, false);
							} else {
								if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (verifyFiles && owner.isCachedFileAvailable(cachedItem.fileName)) {
									owner.cacheService.setItemFlag(uri, true);
								} else {
									owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							updateAdapter = true;
						}
					}
				}
			} else if (owner.playlist != null) {
				final AudioCacheService service = owner.cacheService;
			}
			return updateAdapter;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Update the list if the cache states changed.
		 *
		 * @param result The result of doInBackground().
		 */

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean updateAdapter = (Boolean) result;
			// The Boolean from doInBackground. A cancelled task leaves the list as is.
			if (!isCancelled() && updateAdapter && owner.recyclerView != null) {
				final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
