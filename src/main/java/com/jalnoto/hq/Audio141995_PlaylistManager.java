/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the last loaded or expanded playlist in a static field, and reports each outcome through
 * local broadcasts. Each step records its status in a volatile field and in private shared
 * preferences under the key "STATUS", so the static readStatus, isLoading, isExpanding and isBusy
 * checks can report progress to other components. LOAD reads a file and, if it is recent enough,
 * makes it current. EXPAND builds a new playlist from the current one plus four string-array
 * resources, and can save it afterwards. CANCEL is intercepted in onStartCommand, which flags
 * cancellation, cancels any active loader or expander and stops the service.
 */
package com.jalnoto.hq;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * This service handles operations on playlists in background threads, notifying
 * success/failure.
 * </p>
 */
public class Audio141995_PlaylistManager extends IntentService {
	// CALLS
	private static Playlist currentPlaylist;
	/**
	 * Request actions read by onHandleIntent; CANCEL is acted on in onStartCommand as soon as it
	 * arrives, rather than waiting in the queue.
	 */
	static final String ACTION_LOAD = "com.jalnoto.hq.Audio141995.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.jalnoto.hq.Audio141995.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.jalnoto.hq.Audio141995.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.jalnoto.hq.Audio141995.PlaylistManager.action.CANCEL";
	
	// Extras
	static final String EXTRA_FILES_RES_ID = "com.jalnoto.hq.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.jalnoto.hq.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalnoto.hq.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalnoto.hq.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Playlist file name: the source for LOAD, the target for SAVE and for saving after EXPAND,
	 * and echoed back in broadcasts.
	 */
	static final String EXTRA_FILENAME = "com.jalnoto.hq.PlaylistManager.extra.FILENAME";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalnoto.hq.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Maximum file age for LOAD; zero or negative disables the age check, and an absent extra
	 * means one day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.jalnoto.hq.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Name of the current PlaylistStatus, added to error and not-loaded broadcasts.
	 */
	static final String EXTRA_STATUS = "com.jalnoto.hq.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.jalnoto.hq.PlaylistManager.extra.PLAYLIST_ID";
	
	// RESPONSES
	// Broadcasts
	static final String ACTION_PLAYLIST_LOADED = "com.jalnoto.hq.Audio141995.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Outcome broadcasts, sent through the local broadcaster with the default category.
	 */
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.jalnoto.hq.Audio141995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.jalnoto.hq.Audio141995.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = "com.jalnoto.hq.Audio141995.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = "com.jalnoto.hq.Audio141995.PlaylistManager.broadcast.ERROR";
	
	// Extras are in calls
	
	private static final String PREFS_NAME = "com.jalnoto.hq.Audio141995.PlaylistManager";
	/**
	 * Workers for the request now running, kept in fields so onStartCommand and onDestroy on the
	 * main thread can cancel them while onHandleIntent runs on the worker thread; volatile for
	 * that cross-thread access.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Last status passed to setStatus, which also writes it to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/**
	 * Set only by a CANCEL intent in onStartCommand; checked after loading and before expanding.
	 */
	private volatile boolean cancelled;
	
	public Audio141995_PlaylistManager() {
		// The simple class name becomes the name of the worker thread.
		super(Audio141995_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Sends the error with the current status name so receivers can tell which step failed;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcast;
		broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}
	
	private void broadcastSaved(final String savedFileName) {
		Intent broadcast;
		broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, savedFileName);
		broadcaster.sendBroadcast(broadcast);
	}
	
	/**
	 * Null until a load or expansion succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return Audio141995_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * The prefix of this manager's action and broadcast names: the preferences name with a
	 * trailing ".".
	 */
	public static String getActionPrefix() {
		return Audio141995_PlaylistManager.PREFS_NAME + ".";
	}
	
	/**
	 * @return a new Intent with a LOAD request
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent;
		// Explicit intent addressed to this service.
		intent = new Intent(ACTION_LOAD, null, context, Audio141995_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero age makes loadPlaylist accept the file whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Always do
															// reload
		return intent;
	}
	
	/**
	 * Reads the file and returns a playlist only if maxAgeInMillisecs is zero or negative, or the
	 * file's age lies between 0 and that limit. With a one-day limit of 86,400,000 ms, a file
	 * modified two hours ago (age 7,200,000) is FRESH, one modified two days ago is STALE, and a
	 * future timestamp gives a negative age and is also STALE. Null is returned for stale,
	 * missing, unreadable, cancelled or failed reads.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs) {
		Playlist playlist;
		long now;
		
		playlist = null;
		// Stored in the field so a CANCEL or onDestroy can mark this load cancelled.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before reading, so the time spent reading does not count toward the file's
				// age.
				now = System.currentTimeMillis();
				this.loader.readFile(this, filename);
				// A cancelled or failed read sets no status here and returns null.
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long fileTimestamp;
					long age;
					
					fileTimestamp = this.loader.lastModifiedMillis;
					age = now - fileTimestamp;
					if (maxAgeInMillisecs <= 0 || age >= 0 && age <= maxAgeInMillisecs) {
						playlist = this.loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
						
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				// A missing file gives NOT_FOUND; any other I/O failure gives ERROR_LOADING; both
				// return null.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		final SharedPreferences prefs;
		PlaylistStatus status;
		
		status = PlaylistStatus.UNKNOWN;
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
		
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * True for LOADING or EXPANDING.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus localStatus;
		
		localStatus = readStatus(context);
		return localStatus != null && localStatus == PlaylistStatus.LOADING || localStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus localStatus;
		
		localStatus = readStatus(context);
		return localStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True for SAVING or EXPANDING.
	 */
	static boolean isBusy(final ContextWrapper context) {
		final PlaylistStatus localStatus;
		
		localStatus = readStatus(context);
		return localStatus != null && localStatus == PlaylistStatus.SAVING || localStatus == PlaylistStatus.EXPANDING;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty name fails without writing anything.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Held in the loader field; onDestroy leaves it alone while status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			} else {
				try {
					this.loader.writeFile(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio141995_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		// Writes go through preferences so other components can read the status from outside this
		// service.
		this.storeStatus("STATUS", newStatus);
	}
	
	private void storeStatus(final String statusKey, final PlaylistStatus status) {
		final SharedPreferences prefs;
		
		prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
		
			final SharedPreferences.Editor editor;
			
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusKey, status.name());
				// commit writes synchronously, so the new status is stored before setStatus
				// returns.
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts go only to receivers registered in this app.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A load is cancelled only when not saving, so a write in progress is never flagged; a
		// pending or running expansion is always cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
				this.loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancelExpanding();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		final String action;
		
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist;
				final String filename;
				
				playlist = null;
				this.setStatus(PlaylistStatus.LOADING);
				// LOAD
				filename = intent.getStringExtra(EXTRA_FILENAME);
				final long max_age;
				// Absent extra means a one-day limit; createLoadIntent passes 0 instead.
				max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, max_age);
				
				// Any cancel flag turns the result into CANCELLED_LOADING, even when a playlist
				// was read.
				if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null
						&& this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					Intent broadcast;
					broadcast = null;
					
					if (playlist != null) {
						broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers calling getCurrentPlaylist
						// get the new playlist.
						Audio141995_PlaylistManager.currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast;
					
					broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
					// if the read failed.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				final int files_res_id, titles_res_id, descriptions_res_id, track_types_res_id;
				Playlist expanded_playlist;
				final Resources res;
				int save_after_expanding;
				String files[], titles[], descriptions[], track_types[], filename;
				
				setStatus(PlaylistStatus.EXPANDING);
				expanded_playlist = null;
				// Expansion works on the current playlist; without one it ends as ERROR_EXPANDING
				// with no filename or id.
				final Playlist playlist = Audio141995_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					final String playlist_id = playlist.playlistId;
					// All four resource ids are needed; each array supplies one field per track.
					files_res_id = intent.getIntExtra(Audio141995_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					titles_res_id = intent.getIntExtra(Audio141995_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					descriptions_res_id = intent.getIntExtra(Audio141995_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					track_types_res_id = intent.getIntExtra(Audio141995_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					save_after_expanding = 0;
					// Saving is requested only when the flag is true and the name is not empty; a
					// null name passes this test, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						save_after_expanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ? 1 : 0;
					}
					
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
						return;
					} else if (playlist != null) {
						res = this.getResources();
						if (res != null) {
							// The expander keeps the source id and name, copies author, base path,
							// description and image path, and takes the tracks from the four
							// arrays.
							this.expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.playlistName);
							if (this.expander != null) {
								files = res.getStringArray(files_res_id);
								titles = res.getStringArray(titles_res_id);
								descriptions = res.getStringArray(descriptions_res_id);
								track_types = res.getStringArray(track_types_res_id);
								this.expander.author = playlist.author;
								this.expander.basePath = playlist.basePath;
								this.expander.description = playlist.description;
								this.expander.imagePath = playlist.imagePath;
								expanded_playlist = this.expander.withTrackData(files, titles, descriptions, track_types)
										.getPlaylist();
							}
						}
					}
					// A cancel during expansion discards any result.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
						return;
					}
					if (expanded_playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist. currentPlaylist is
						// replaced just below.
						AudioService.onPlaylistExpanded(expanded_playlist);
						final Intent broadcast;
						broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audio141995_PlaylistManager.currentPlaylist = expanded_playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.playlistId);
						broadcaster.sendBroadcast(broadcast);
	
						// Saving runs on the same thread after the EXPANDED broadcast, so the
						// SAVED or error broadcast always comes later.
						if (save_after_expanding != 0) {
							savePlaylist(expanded_playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes the current playlist; if there is none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				// SAVE
				savePlaylist(Audio141995_PlaylistManager.currentPlaylist,
						intent.getStringExtra(Audio141995_PlaylistManager.EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread, so cancellation reaches a request already running on the worker
		// thread; the intent is still queued by super, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancelExpanding();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
