package com.jalnoto.hq;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.jalnoto.hq.Playlist.PlaylistExpander;
import com.jalnoto.hq.Playlist.PlaylistLoader;
import com.jalnoto.hq.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving a playlist on a background thread.
 */

public class Audio142002_PlaylistManager extends IntentService {

	/** A PlaylistLoader object used for loading or saving a playlist. */
	private volatile PlaylistLoader loader;

	/** A PlaylistExpander object used for expanding a playlist. */
	private volatile PlaylistExpander expander;

	/** The LocalBroadcastManager object. */
	private LocalBroadcastManager broadcastManager;

    /**
     * The current playlist: the one most recently loaded, expanded or set with setCurrentPlaylist().
     * May be null.
     */
    private static Playlist currentPlaylist;

    /**
     * A value indicating whether this service has been cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The PlaylistStatus which indicates what was last done to the playlist.  It is also saved in
     * SharedPreferences, so that it can be read with readStatus().
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The name given to IntentService is used for its worker thread, which handles queued intents
	 * one at a time.
	 */
	public Audio142002_PlaylistManager() {
		super("Audio142002_PlaylistManager");
	}

	/** 
	 * Creates a new Intent object that asks this service to load a playlist.
	 *
	 * @param fileName the playlist filename
	 * @return the new Intent object
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// The full action string must match the LOAD check in onHandleIntent(); it starts with the
		// prefix returned by getPrefix().
		Intent loadIntent = new Intent("com.jalnoto.hq.Audio142002.PlaylistManager.action.LOAD",
				null, context, Audio142002_PlaylistManager.class);
		loadIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME", fileName);
		// A maximum age of 0 means that the saved file is never treated as stale.
		loadIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	/** 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	} 

	/**
	 * Cancels any loading or expanding that is still going on.
	 */
	@Override
	public void onDestroy() {
		// A loader that was created for saving is left to finish. Only a load or a pending load is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.loadState = LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancelExpanding();
		}
		super.onDestroy();
	}

	/**
	 * Handles a cancel request at once, rather than queuing it for onHandleIntent().
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued. A cancel handled only in
		// onHandleIntent() would wait until the current load or expand had finished.
		if (intent != null) {
		    final String action = intent.getAction();
		    if ("com.jalnoto.hq.Audio142002.PlaylistManager.action.CANCEL".equals(action)) {
		        cancelled = true;
                if (loader != null) {
                    loader.loadState = LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancelExpanding();
                }
                // The cancel intent is still passed to super below, so it is queued too;
                // onHandleIntent() ignores it.
                stopSelf();
            }
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles a new Intent containing data that has been delivered when this service has been started.
	 * 
	 * Loads, expands or saves the playlist, as the intent's action asks.
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.jalnoto.hq.Audio142002.PlaylistManager.action.LOAD".equals(action)) {
			    setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME");
				// Without the extra, the maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms.
				// createLoadIntent() always sets 0, which accepts any age.
				final long maxAgeMillisecs = intent.getLongExtra("com.jalnoto.hq.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A missing or empty file name is reported as ERROR_LOADING without creating a
				// loader.
				if (fileName == null || "".equals(fileName)) {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(fileName, null);
	                return;
				} 
				final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                // Cancellation is checked before the result, so a playlist loaded just before a
                // cancel is dropped and does not become current.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, fileName);
                } else { 
                    // The broadcast carries whatever status loadPlaylist() left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING if readFile() left the loader cancelled or
                    // failed.
                    broadcastPlaylistNotLoaded(fileName);
                }
			}

            else if ("com.jalnoto.hq.Audio142002.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist, not on data in the intent. Its
                // id is kept for the error broadcasts.
                final Playlist sourcePlaylist = Audio142002_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = sourcePlaylist.playlistId;
                // Each resource id defaults to 0 when its extra is absent. All four ids must name
                // string arrays, because each one is passed to getStringArray().
                final int filesResId = intent.getIntExtra("com.jalnoto.hq.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.jalnoto.hq.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.jalnoto.hq.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.jalnoto.hq.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String fileName = intent.getStringExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME");
                // A null file name still passes this test. savePlaylist() then rejects it and
                // reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.jalnoto.hq.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                final Playlist playlist;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    playlist = null;
                    return;
                } else if (sourcePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new PlaylistExpander(sourcePlaylist.playlistId, sourcePlaylist.playlistName);
                        if (expander != null) {
                             // Read the track data from the resource arrays.
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // These fields are copied from the source playlist onto the expander
                            // before withTrackData() runs.
                            expander.path = sourcePlaylist.path;
                            expander.downloadResultListener = sourcePlaylist.downloadResultListener;
                            expander.artist = sourcePlaylist.artist;
                            expander.imageUrl = sourcePlaylist.imageUrl;
                            playlist = expander.withTrackData(files, titles, descriptions, trackTypes).getPlaylist();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }
                else {
                    playlist = null;
                }
                // Cancellation takes precedence over a non-null result, as in the load branch.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist. The broadcast that follows makes it
                    // current, and only after that is it saved.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }

            else if ("com.jalnoto.hq.Audio142002.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves the static current playlist. If it is null, or the file name is null
                // or empty, ERROR_SAVING is broadcast.
                final Playlist playlist = Audio142002_PlaylistManager.getCurrentPlaylist();
                String fileName = intent.getStringExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);
            }

            else if ("com.jalnoto.hq.Audio142002.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is done in onStartCommand().
            }
		}
	}

	/**
	 * Loads the playlist from the given file, unless the file is older than maxAgeMillisecs
	 * (a value of 0 or less accepts any age).
	 * 
	 * The outcome is recorded in the status.
	 * 
	 * @param fileName the local filename of the playlist
	 * @param maxAgeMillisecs the maximum age of the file in milliseconds
	 * @return the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		// The field is replaced on each load so that onStartCommand() and onDestroy() can cancel
		// the loader now in use.
		loader = new PlaylistLoader();
		if (loader != null) {
		    try {
		        // The time is taken before readFile(), so the time spent opening does not count
		        // towards the file's age.
		        final long nowMillisecs = System.currentTimeMillis();
		        loader.readFile(this, fileName);
		        if (!loader.isCancelled() && !loader.hasFailed()) {
		            final long ageMillisecs = nowMillisecs - loader.lastModifiedMillis;
		            // A negative age, meaning a timestamp later than now, counts as stale unless
		            // maxAgeMillisecs <= 0. For example, a file written 25 hours ago has an age of
		            // 90,000,000 ms, which is over 86,400,000, so it is STALE.
		            if (maxAgeMillisecs <= 0L || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
		                final Playlist playlist = loader.getPlaylist(this);
		                setStatus(PlaylistStatus.FRESH);
		                AudioService.onPlaylistLoaded(playlist);
		                return playlist;
		            }
	                setStatus(PlaylistStatus.STALE);
	                return null;
		        }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
		// This is reached after an exception, or when readFile() leaves the loader cancelled or
		// failed. In that last case the status is left unchanged.
		return null;
	}

	/**
	 * Saves the playlist to local internal storage.
	 * 
	 * Notifies client code whether it was successful or not.
	 *
	 * @param playlist the playlist to save
	 * @param fileName the filename under which to save it 
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
	    // A null playlist or a null or empty file name skips the save and falls through to
	    // ERROR_SAVING.
	    if (playlist != null && fileName != null && !"".equals(fileName)) {
	        setStatus(PlaylistStatus.SAVING);
	        // The loader field is reused for saving. onDestroy() checks for SAVING so that it does
	        // not cancel this save.
	        loader = new PlaylistLoader(playlist);
	        if (loader == null) {
	            return;
	        }
	        try {
                loader.writeFile(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
	    }
        // This is reached for invalid arguments or after an IOException from writeFile().
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
	}

    // -------------------------------------------------------------------------
    // -
    // Notification methods.
    // -
    // -------------------------------------------------------------------------

    /** 
     * Notifies receivers that the playlist has been expanded, and makes the expanded playlist the current one.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        // Broadcast an Intent indicating that the playlist has been expanded.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.jalnoto.hq.Audio142002.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist is made current before the broadcast is handed over.
        setCurrentPlaylist(playlist);
        broadcastIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Notifies receivers that the playlist has been loaded, and makes it the current one.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.jalnoto.hq.Audio142002.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        broadcastIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME", fileName);
        broadcastIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /** 
     * Notifies receivers that the playlist was not loaded.
     */
    private void broadcastPlaylistNotLoaded(String fileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.jalnoto.hq.Audio142002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name; PlaylistStatus.valueOf() turns it back into the
        // constant.
        broadcastIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Notifies receivers that the playlist has been saved.
     */
    private void broadcastPlaylistSaved(String fileName) {
        // Broadcast an Intent indicating that the playlist has been saved.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.jalnoto.hq.Audio142002.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /** 
     * Notifies receivers that a request to load, expand or save the playlist resulted in an error
     * or was cancelled.
     */
    private void broadcastError(String fileName, String id) {
        // Broadcast an Intent carrying the current status.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.jalnoto.hq.Audio142002.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Filename and playlist id are added only when non-null, so receivers must allow for
        // either one being absent.
        broadcastIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcastIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME", fileName);
        }
        if (id != null) {
            broadcastIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    // -------------------------------------------------------------------------
    // -
    // Accessor methods.
    // -
    // -------------------------------------------------------------------------

    /**
     * Returns the current playlist, if any.  May be null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so the playlist outlives this service instance for as long as the
        // process lives.
        currentPlaylist = playlist;
    }

    /**
     * Returns the prefix of this manager's action and broadcast names.
     */
    public static String getPrefix() {
        return "com.jalnoto.hq.Audio142002.PlaylistManager.";
    }

    /**
     * Sets the PlaylistStatus value which indicates what was last done to the playlist, and saves it
     * in SharedPreferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Every change is persisted, so readStatus() reflects it even after the service has
        // stopped.
        writeStatus("STATUS", status);
    }

    /**
     * Writes a persistent variable for this manager.
     */
    private void writeStatus(String keyName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.jalnoto.hq.Audio142002.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor sharedEditor = prefs.edit();
            if (sharedEditor != null) {
                sharedEditor.putString(keyName, status.name());
                // commit() writes synchronously, so the new status is stored before the caller
                // goes on.
                sharedEditor.commit();
            }
        }
    }

    /**
     * Reads the persistent status of the playlist manager.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Get the preferences.
        SharedPreferences prefs = context.getSharedPreferences("com.jalnoto.hq.Audio142002.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The stored string must be a PlaylistStatus constant name, which is what
            // writeStatus() stores.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns a value indicating whether the playlist manager has started expanding the playlist but has not
     * yet finished.
     */
    static boolean isExpanding(ContextWrapper context) {
        // This is based on the last status written, not on whether the service is running.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns a value indicating whether the playlist manager is loading or expanding the playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading as well.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns a value indicating whether the playlist manager is saving or expanding the playlist.
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving as well.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

}
