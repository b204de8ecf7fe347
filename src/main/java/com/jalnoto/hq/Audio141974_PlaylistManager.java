package com.jalnoto.hq;

import static com.jalnoto.hq.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.jalnoto.hq.Playlist.PlaylistExpander;
import com.jalnoto.hq.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService for performing long-running work on playlists with a background thread.
 */
public class Audio141974_PlaylistManager extends IntentService {
	
	/** The currently active and playing playlist. */
	private static Playlist currentPlaylist = null;
	
	/** The loader object for this thread. */
	private volatile PlaylistLoader playlistLoader;
	
	/** The expander object for this thread. */
	private volatile PlaylistExpander playlistExpander;
	
	/** Will be true if the currently executing intent has been cancelled, false otherwise */
	private volatile boolean cancelled;
	
	/** Broadcast Receiver Manager */
	private LocalBroadcastManager broadcastManager;
	
	/** The status of the current playlist. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Broadcast actions use this prefix and receivers can match on it through getActionPrefix().
	 * Extras use EXTRA_PARAM_PREFIX, which is a different string, so senders and readers must
	 * share these constants.
	 */
	private static final String HQ_PLAYLIST_MANAGER_ACTION_PREFIX = "com.jalnoto.hq.Audio141974.PlaylistManager.";

	/** Name of the shared preferences file holding the status. */
	private static final String PREFERENCES_NAME = "com.jalnoto.hq.Audio141974.PlaylistManager";

	/** Preference key of the saved status. */
	private static final String STATUS_PREFERENCE = "STATUS";

	/** Common prefix of the intent extras. */
	private static final String EXTRA_PARAM_PREFIX = "com.jalnoto.hq.PlaylistManager.";

	/** Playlist Manager Actions */
	private static final String ACTION_LOAD = HQ_PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = HQ_PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = HQ_PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = HQ_PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";

	/** Playlist Manager Broadcasts */
	private static final String BROADCAST_PLAYLIST_LOADED = HQ_PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = HQ_PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = HQ_PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = HQ_PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = HQ_PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";

	/** Parameter names */
	private static final String EXTRA_PARAM_FILENAME = EXTRA_PARAM_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = EXTRA_PARAM_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PARAM_FILES_RES_ID =  EXTRA_PARAM_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_PARAM_TITLES_RES_ID = EXTRA_PARAM_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = EXTRA_PARAM_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = EXTRA_PARAM_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = EXTRA_PARAM_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PARAM_STATUS = EXTRA_PARAM_PREFIX + "extra.STATUS";
	private static final String EXTRA_PARAM_PLAYLIST_ID = EXTRA_PARAM_PREFIX + "extra.PLAYLIST_ID";

	/** The default maximum cached playlist age, in milliseconds. */
	private static final long MAX_AGE_DEFAULT = 24 * 60 * 60 * 1000L; // 24hrs
	
	/**
     * Creates the service with the name of its worker thread.
     */
    public Audio141974_PlaylistManager() {
        // IntentService handles one intent at a time on a worker thread with this name, so LOAD,
        // EXPAND and SAVE never overlap within one instance.
        super("Audio141974_PlaylistManager");
    }

    /**
     * Creates an Intent which loads the playlist stored in the given file, regardless of its age.
     * 
     * @param context The Context in which to create the Intent.
     * @param filename The name of the file.
     * 
     * @return An Intent.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio141974_PlaylistManager.class);
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so the file is accepted however
        // old it is.
        intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Loads a playlist.
     * 
     * @param filename The name of the playlist file.
     * @param maxAge The maximum age of the file in milliseconds.
     * 
     * @return The loaded playlist, or null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
    	playlistLoader = new PlaylistLoader();
    	if (playlistLoader != null) {
    		try {
    	    	// Read before the file is parsed, so time spent reading does not count toward the
    	    	// file's age.
    	    	long now = System.currentTimeMillis();

    			// FileNotFoundException is a subclass of IOException, so its catch block has to
    			// stay ahead of the general one.
    			playlistLoader.readFile(this, filename);
    			
    			// A cancelled or failed read returns null without setting a new status. The
    			// caller's cancel check or NOT_LOADED broadcast handles it.
    			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
    				return playlist;
    			}
    			
    			long age = now - playlistLoader.lastModifiedMillis;
    			// maxAge <= 0 skips the check. A timestamp later than now gives a negative age and
    			// counts as stale. Example: with maxAge 86,400,000, a file written 90,000,000 ms
    			// ago is STALE.
    			if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
        			playlist = playlistLoader.getPlaylist(this);
        			setStatus(FRESH);

        	        // AudioService is told before onHandleIntent stores currentPlaylist and
        	        // broadcasts.
        	        AudioService.onPlaylistLoaded(playlist);
    			}
    			else {
        			setStatus(STALE);
    			}
    		}
    		catch (FileNotFoundException e) {
    			setStatus(NOT_FOUND);
    		}
    		catch (IOException e) {
    			e.printStackTrace();
    			setStatus(ERROR_LOADING);
			}
    	}

		return playlist;
    }

    /**
     * Retrieves the current status and returns it.
     * 
     * @param wrapper The ContextWrapper to use for the retrieval.
     * 
     * @return The current status, or PlaylistStatus.UNKNOWN if no status could be set.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus processedStatus = UNKNOWN;

        // Reads the persisted value rather than the instance field, so callers holding no service
        // instance can query it.
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
        	if (prefs.contains(STATUS_PREFERENCE)) {
        		// Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException
        		// if the stored string names no constant.
        		processedStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCE, UNKNOWN.name()));
        	}
        }	
        return processedStatus;
    }
    
    /**
     * Gets the common prefix shared by all Playlist Manager actions.
     * 
     * @return The common prefix string.
     */
    public static String getActionPrefix() {
    	return HQ_PLAYLIST_MANAGER_ACTION_PREFIX;
    }
    
    /**
     * Sets the currently playing Playlist.
     * 
     * @param playlist The Playlist which currently playing.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Saves a playlist to disk.
     * 
     * @param playlist The playlist object to save.
     * @param filename The name of the playlist file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// Null or empty input records ERROR_SAVING and broadcasts an error with no playlist ID.
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}

		setStatus(SAVING);
		// Kept in the field so that a cancel request can reach it. onDestroy leaves it running
		// while the status is SAVING.
		playlistLoader = new PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.writeFile(this, filename);
				setStatus(SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
    }
    
    /**
     * Sets the current status and saves it.
     * 
     * @param newStatus The new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	// Persisted so that the static getStatus, isLoading and isSaving see the same value.
    	saveStatus(STATUS_PREFERENCE, newStatus);
    }
    
    /**
     * Broadcasts a SAVED notification concerning the specified filename.
     * 
     * @param filename The filename which was saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves a status for the specified key.
     * 
     * @param key The key for the playlist manager status.
     * @param newStatus The new status to save.
     */
    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
        		editor.putString(key, newStatus.name());
        		// commit() writes synchronously, so getStatus sees the new value as soon as this
        		// returns. That is acceptable here because this runs on the worker thread.
        		editor.commit();
            }
        }	
    }
    
    /**
     * Broadcasts an error with the current status and the filename and/or playlist ID parameters.
     * 
     * @param filename The filename parameter.
     * @param id The playlist ID parameter.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status as it is at call time, so callers set the status before calling this.
        intent.putExtra(EXTRA_PARAM_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        }
        if (id != null) {
        	intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the current playing Playlist.
     * 
     * @return The current playing Playlist.
     */
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/*
     * Returns true if the status of the PlaylistManager service indicates that the playlist is
     * currently being expanded, or false otherwise.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
    	return getStatus(wrapper) == EXPANDING;
    }
    
    /*
     * Returns true if the status of the PlaylistManager service is in a loading state,
     * or false otherwise.
     */
    static boolean isLoading(ContextWrapper wrapper) {
    	PlaylistStatus stat = getStatus(wrapper);
    	// EXPANDING counts as loading, and isSaving also treats it as saving.
    	return stat == LOADING || stat == EXPANDING;
    }
    
    /*
     * Returns true if the status of the PlaylistManager service is in a saving state,
     * false otherwise.
     */
    static boolean isSaving(ContextWrapper wrapper) {
    	PlaylistStatus stat = getStatus(wrapper);
    	return stat == SAVING || stat == EXPANDING;
    }
    
	@Override
	public void onCreate() {
		super.onCreate();

	    // onCreate runs before onStartCommand and onHandleIntent, so every broadcast can use this
	    // manager.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    /**
     * Shuts down all currently running and remaining jobs.
     * 
     * @see android.app.Service#onDestroy()
     */
	@Override
	public void onDestroy() {
		// Shut down if we are in the middle of loading.
		if (status != SAVING) {
			// A loader that is writing a file (status SAVING) is not cancelled here.
			if (playlistLoader != null) {
				// Shut down the loader.
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.loadState = PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}

		// Shut down if we are in the middle of expanding.
		if (playlistExpander != null) {
			// Shut down the expander.
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancelExpanding();
			}
		}
		
	    // Called last, after the loader and expander have been told to stop.
	    super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
        	if (ACTION_LOAD.equals(action)) {
        		// Persisted first so that isLoading reports true for the whole read.
        		setStatus(LOADING);

        		final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
        		// An intent without this extra accepts files up to MAX_AGE_DEFAULT old: 24 * 60 *
        		// 60 * 1000 = 86,400,000 ms.
        		final long maxAge = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT);

        		Playlist playlist = null;
        		// A missing or empty filename sends only an error broadcast, not
        		// PLAYLIST_NOT_LOADED.
        		if (filename == null || "".equals(filename)) {
        			setStatus(ERROR_LOADING);
        			broadcastError(filename, null);
        		}
        		else {
            		playlist = loadPlaylist(filename, maxAge);
            		// Don't go to the next step if cancelled.
        			if (cancelled || 
        				(playlistLoader != null && playlistLoader.isCancelled()) ||
        				(playlistExpander != null && playlistExpander.isCancelled())) {
    					// cancelled is set only by onStartCommand and never reset. Once it is set,
    					// this instance reports every later LOAD as cancelled.
    					setStatus(CANCELLED_LOADING);
    					broadcastError(filename, null);
        				return;
        			}

            		if (playlist != null) {
            			// Broadcast the success.
            	        Intent successIntent = new Intent();
            	        successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            	        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	    		    // Set before broadcasting so that receivers calling getCurrentPlaylist()
    	    		    // get the new playlist.
    	    		    Audio141974_PlaylistManager.currentPlaylist = playlist;
            	        successIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
            	        successIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.playlistId);
            	        broadcastManager.sendBroadcast(successIntent);
            		}
            		else {
            			// Broadcast the failure.
            	        Intent failureIntent = new Intent();
            	        failureIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            	        failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	        // The status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the
            	        // loader reported an error without throwing.
            	        failureIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
            	        failureIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
            	        broadcastManager.sendBroadcast(failureIntent);
            		}
        		}
        	}
        	else if (ACTION_EXPAND.equals(action)) {
        		setStatus(EXPANDING);

        		String id = null;
        		Playlist playlist = null;

        		// Missing resource IDs default to 0. Resources.getStringArray(0) throws
        		// Resources.NotFoundException.
        		int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
        		int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
        		int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
        		int typesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
        		final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
        		// Saving needs the flag and a non-empty filename. A null filename passes this
        		// test, and savePlaylist then rejects it.
        		final boolean save = !"".equals(filename) &&
        			intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);

        		// Expansion starts from the playlist stored by LOAD or setCurrentPlaylist. Without
        		// one, only an error is broadcast.
        		if (currentPlaylist != null) {
            		id = currentPlaylist.playlistId;
        		}
        		else {
    				setStatus(ERROR_EXPANDING);
        			broadcastError(null, id);
        			return;
        		}
        		
        		// Don't expand if we have been cancelled already
        		if (cancelled) {
    				setStatus(CANCELLED_EXPANDING);
        			broadcastError(null, id);
    				return;
        		}
        		else {
        			if (currentPlaylist != null) {
        				// Expand the cached playlist with the resource arrays.
            			Resources resources = getResources();
            			if (resources != null) {
                    		// The new expander takes the current id and name. Playback position
                    		// and modes are copied into it below.
                    		playlistExpander = new PlaylistExpander(currentPlaylist.playlistId, currentPlaylist.playlistName);
                    		if (playlistExpander != null) {
                				String[] files = resources.getStringArray(filesResId);
                				String[] titles = resources.getStringArray(titlesResId);
                				String[] descriptions = resources.getStringArray(descriptionsResId);
                				String[] types = resources.getStringArray(typesResId);
                				
                				// Make sure that the previous playlist's status is carried over
                				// to the new Playlist.
                				playlistExpander.trackIndex = currentPlaylist.trackIndex;
                				playlistExpander.trackPosition = currentPlaylist.trackPosition;
                				playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
                				playlistExpander.repeatMode = currentPlaylist.repeatMode;
                				
                				playlist = playlistExpander.withTrackData(files, titles, descriptions, types).getPlaylist();
                    		}
            			}
        			}
        		}

        		// Don't go to the next step if cancelled.
        		if (playlistExpander != null && playlistExpander.isCancelled()) {
    				setStatus(CANCELLED_EXPANDING);
        			broadcastError(null, id);
    				return;
    			}

        		if (playlist != null) {
    				setStatus(EXPANDED);

    				// AudioService gets the expanded playlist. currentPlaylist still holds the
    				// one from before expansion and is replaced a few lines below.
    				AudioService.onPlaylistExpanded(playlist);

            		if (playlist != null) {
            			// Broadcast the success.
            	        Intent successIntent = new Intent();
            	        successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            	        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	    		    Audio141974_PlaylistManager.currentPlaylist = playlist;
            	        successIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.playlistId);
            	        broadcastManager.sendBroadcast(successIntent);
            		}

            		if (save) {
                		// Runs after the EXPANDED broadcast, so receivers get EXPANDED before
                		// SAVED or the save error.
                		savePlaylist(playlist, filename);
        			}
        		}
        		else {
    				setStatus(ERROR_EXPANDING);
        			broadcastError(null, id);
        		}
        	}
        	else if (ACTION_SAVE.equals(action)) {
        		setStatus(SAVING);

        		// With no current playlist or no filename, this ends in ERROR_SAVING.
        		savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PARAM_FILENAME));
        	}
        	else if (ACTION_CANCEL.equals(action)) {
        		// The rest of the steps will be bypassed.
        	}
		}
	}

	// Handles a cancel request immediately, before the queued intents are processed.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while another intent is still being handled.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistLoader != null) {
					// Shut down the loader.
					playlistLoader.loadState = PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					// Shut down the expander.
					playlistExpander.cancelExpanding();
				}
				// Stops the whole service rather than only this start request, which leads to
				// onDestroy.
				stopSelf();
			}
		}
        // The CANCEL intent is still queued. onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
	}
}
