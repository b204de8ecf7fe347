/*
 * Handles LOAD, EXPAND and SAVE intents on the IntentService worker thread, using a static
 * playlist field as the input to expansion and saving and as the result of loading and expansion.
 * Each status change is stored in a volatile field and in private preferences, and the static
 * helpers read it back from any context. Error broadcasts carry the current status name, so
 * receivers can tell the failures apart. CANCEL intents are caught in onStartCommand on the main
 * thread, which flags the loader or expander that the worker thread may still be running.
 */
package com.jalnoto.hq;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves Audio141955 playlists on a background thread and reports
 * the results as local broadcasts. Only one intent is processed at a time.
 * 
 * The current status is also written to shared preferences, so that other components
 * can check whether a playlist is being loaded, expanded or saved.
 */
public class Audio141955_PlaylistManager extends IntentService {

	private static final String SERVICE_NAME = "Audio141955_PlaylistManager";
	private static final String PREFS_NAME = "com.jalnoto.hq.Audio141955.PlaylistManager";
	private static final String ACTION_PREFIX = "com.jalnoto.hq.Audio141955.PlaylistManager.";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.jalnoto.hq.Audio141955.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.jalnoto.hq.Audio141955.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.jalnoto.hq.Audio141955.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.jalnoto.hq.Audio141955.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.jalnoto.hq.Audio141955.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jalnoto.hq.Audio141955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.jalnoto.hq.Audio141955.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.jalnoto.hq.Audio141955.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.jalnoto.hq.Audio141955.PlaylistManager.broadcast.ERROR";

	private static final String PM_EXTRA_FILENAME = "com.jalnoto.hq.PlaylistManager.extra.FILENAME";
	private static final String PM_EXTRA_MAX_AGE_MILLISECS = "com.jalnoto.hq.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PM_EXTRA_STATUS = "com.jalnoto.hq.PlaylistManager.extra.STATUS";
	private static final String PM_EXTRA_PLAYLIST_ID = "com.jalnoto.hq.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PM_EXTRA_FILES_RES_ID = "com.jalnoto.hq.PlaylistManager.extra.FILES_RES_ID";
	private static final String PM_EXTRA_TITLES_RES_ID = "com.jalnoto.hq.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PM_EXTRA_DESCRIPTIONS_RES_ID = "com.jalnoto.hq.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PM_EXTRA_TRACK_TYPES_RES_ID = "com.jalnoto.hq.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PM_EXTRA_SAVE_AFTER_EXPANDING = "com.jalnoto.hq.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Current playlist shared across the app: set by a successful load or expansion and by
     * setSharedPlaylist, and read as the input to EXPAND and SAVE.
     */
    private static Playlist sharedPlaylist;
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
     * and expander that the worker thread created.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;	// for sending status notifications as broadcasts
    /**
     * Mirrors the last value passed to setStatus; sendErrorBroadcast and the NOT_LOADED broadcast
     * read it to fill the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio141955_PlaylistManager() {
		super(SERVICE_NAME);
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so any existing file is accepted
	 * whatever its age.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio141955_PlaylistManager.class);
		intent.putExtra(PM_EXTRA_FILENAME, fileName);
		intent.putExtra(PM_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the parsed playlist, or null when the file is stale, missing or unreadable, or when
	 * the loader was cancelled or failed; each of the first three sets its own status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.readFile(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = now - loader.lastModifiedMillis;
					// Age is measured from a time taken before reading. Example: with maxAgeMillis
					// 86400000 and a file last modified 90000000 ms earlier, the age exceeds the
					// limit and the status becomes STALE; a negative age, from a modification time
					// later than now, is also stale.
					if (maxAgeMillis > 0L && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// while loading just hand the playlist over, do not send load broadcast
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, so NOT_LOADED receivers can tell it apart
				// from a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Lets any component query the state without binding to the service; gives UNKNOWN when no
	 * status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if (prefs != null && prefs.contains(PREF_STATUS)) {
	    	value = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
	    }
	    return value;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty name, or an IOException while writing all end in
	 * ERROR_SAVING and an error broadcast carrying the name; only a completed write sends SAVED.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
		    setStatus(PlaylistStatus.SAVING);
		    loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.writeFile(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSavedBroadcast(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(fileName, null);
	}

	/**
	 * Every status change goes through here, so the field and the stored preference stay in step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus(PREF_STATUS, newStatus);
	}

	private void sendPlaylistSavedBroadcast(String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PM_EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	private void persistStatus(String key, PlaylistStatus newStatus) {
	    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
		    	editor.putString(key, newStatus.name());
		    	// commit writes synchronously, so the status is stored before the worker moves on
		    	// to the next step or broadcast.
		    	editor.commit();
	    	}
	    }
	}

	private void sendErrorBroadcast(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PM_EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(PM_EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(PM_EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Either loading or expanding is running.
	 * @param context
	 * @return
	 */	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Either saving or expanding is running.
	 * @param context
	 * @return
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
    public void onCreate() {
       super.onCreate();
       localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isSaving())) {
			loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
    	if (expander != null && (expander.isRunning() || expander.isDone())) {
    		expander.cancelExpanding();
    	}
		super.onDestroy();
	}
    
    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(PM_EXTRA_FILENAME);
				// Falls back to one day when the extra is absent; createLoadIntent sets 0 instead,
				// which accepts a file of any age.
				final long maxAge = intent.getLongExtra(PM_EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked before the result, so a cancel that arrived during
					// the read discards the playlist and reports CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled())
							|| expander != null && expander.isCancelled()) {
						// the cancel action stopped loading or expanding
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(fileName, null);
					} else if (playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist set, for example STALE or
						// NOT_FOUND.
						broadcast.putExtra(PM_EXTRA_STATUS, status.name());
						broadcast.putExtra(PM_EXTRA_FILENAME, fileName);
						localBroadcastManager.sendBroadcast(broadcast);
					} else if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only on success and before the
						// broadcast, so receivers that call getSharedPlaylist see the new one.
						sharedPlaylist = playlist;
						broadcast.putExtra(PM_EXTRA_FILENAME, fileName);
						broadcast.putExtra(PM_EXTRA_PLAYLIST_ID, playlist.playlistId);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always works on the shared playlist, so a load or setSharedPlaylist
				// must come first; with none set, the result is ERROR_EXPANDING.
				final Playlist currentPlaylist = sharedPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				} else {
					final String playlistId = currentPlaylist.playlistId;
					// All four string-array resource ids must come from the intent; a missing one
					// reads as 0.
					final int filesResId = intent.getIntExtra(PM_EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(PM_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(PM_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(PM_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String sourceFile = intent.getStringExtra(PM_EXTRA_FILENAME);
					// Saving needs the flag and a non-empty sourceFile; a null name passes this
					// check, and savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(sourceFile) && intent.getBooleanExtra(PM_EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					if (cancelled) {
						// the cancel action stopped loading or expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, currentPlaylist.playlistId);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.playlistId, currentPlaylist.playlistName);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
							    String[] descriptions = resources.getStringArray(descriptionsResId);
							    String[] trackTypes = resources.getStringArray(trackTypesResId);
							    // These fields are copied so the expanded playlist keeps the
							    // source file, assets folder, base url and extension of the one it
							    // replaces.
							    expander.sourceFile = currentPlaylist.sourceFile;
							    expander.assetsFolder = currentPlaylist.assetsFolder;
							    expander.baseUrl = currentPlaylist.baseUrl;
							    expander.extension = currentPlaylist.extension;
							    newPlaylist = expander.withTrackData(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
					// A cancel from onStartCommand during expansion is checked before the null
					// result, so it gives CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist first, then the shared field
						// is replaced and the broadcast sent, and saving runs last, so its SAVING
						// and SAVED statuses follow EXPANDED.
						AudioService.onPlaylistExpanded(newPlaylist);
						// broadcast after expanded, save after broadcast
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = newPlaylist;
							broadcast.putExtra(PM_EXTRA_PLAYLIST_ID, newPlaylist.playlistId);
							localBroadcastManager.sendBroadcast(broadcast);	
						}
						if (save) {
							savePlaylist(newPlaylist, sourceFile);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whichever shared playlist is current; if there is none, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(sharedPlaylist, intent.getStringExtra(PM_EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, before it is queued, so a cancel
        // reaches a load or expansion the worker is still running instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
            		loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancelExpanding();
            	}
                // The CANCEL intent is still passed to super below and queued; onHandleIntent does
                // nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
