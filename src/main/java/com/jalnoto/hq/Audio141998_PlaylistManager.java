/*
 * Runs playlist loading, saving and expansion on an IntentService worker thread, and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the intent action. Loading and saving
 * go through a Playlist.PlaylistLoader, and expansion builds a Playlist.PlaylistExpander from
 * string-array resources around the current playlist. A successful load or expansion is stored in
 * a static field that callers share through getCurrentPlaylist and setCurrentPlaylist, and
 * AudioService is told of it. Every status change goes through setStatus into shared preferences,
 * where readStatus and the is* helpers query it; cancel intents are intercepted in onStartCommand
 * on the main thread so they reach a running job.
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
 * IntentService handles queued intents one at a time on a single worker thread, so load, expand
 * and save in one instance never overlap; only onStartCommand and onDestroy run on the main thread
 * alongside them.
 */
public class Audio141998_PlaylistManager extends IntentService {

    /**
     * getActionPrefix returns this prefix, which all four action names share.
     */
    static final String ACTION_PREFIX =
        "com.jalnoto.hq.Audio141998.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
        // -- parameters: FILENAME, MAX_AGE_MILLISECS
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
        // -- parameters: FILENAME
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
        // -- parameters: FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID,
        // TRACK_TYPES_RES_ID, FILENAME, SAVE_AFTER_EXPANDING
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
        // -- no parameters

    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers registered with this
     * process's manager get them, and each carries CATEGORY_DEFAULT.
     */
    static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";
        // -- parameters: FILENAME, PLAYLIST_ID          
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
        // -- parameters: STATUS, FILENAME
    static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
        // -- parameters: PLAYLIST_ID
    static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";
        // -- parameters: FILENAME
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
        // -- parameters: STATUS, FILENAME (may be null), PLAYLIST_ID (may be
        // null)
    static final String EXTRA_PREFIX =
        "com.jalnoto.hq.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
        "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
        "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
        "SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, well inside int range; used only when a load intent has
     * no EXTRA_MAX_AGE_MILLISECS.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; 
        // -- default is 1 day
    
    private static final String PREFS_NAME = "com.jalnoto.hq." +
        "Audio141998.PlaylistManager";
    /**
     * Key under PREFS_NAME that holds the PlaylistStatus enum name written by setStatus.
     */
    private static final String PREFS_KEY_STATUS = "STATUS";
    
    /**
     * Static, so it outlives any single service instance while the process lives; set by
     * successful load and expand broadcasts and by setCurrentPlaylist, and read by expand and
     * save.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Volatile because the worker thread writes it while onDestroy and broadcast code read it;
     * change it only through setStatus so the stored preference stays in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load or save, so a cancel from onStartCommand always targets the most
     * recent loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel intent and never cleared in this class, so any later request this instance
     * handles sees it as true.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio141998_PlaylistManager() {
        super("Audio141998_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so cancellation state is not set on a write in
        // progress; the expander is cancelled in every status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isStarted() || playlistLoader.isRunning()) {
                    playlistLoader.loadState =
                        Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isStarted() || playlistExpander.isRunning()) {
                playlistExpander.cancelExpanding();
            }
        }
        super.onDestroy();
    }    
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename,
                        maxAgeMillisecs);
                    // Cancellation wins even when loadPlaylist returned a playlist, though by then
                    // it may already have set FRESH and notified AudioService; an expander left
                    // from an earlier expand in this instance also counts.
                    if (cancelled ||
                        playlistLoader != null && playlistLoader.isCancelled() ||
                        playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Also stores the playlist in currentPlaylist before sending.
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // The status sent is whatever loadPlaylist set (STALE, NOT_FOUND or
                        // ERROR_LOADING), or still LOADING when the loader reported failure
                        // without throwing.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    // Reached for a missing or empty filename, before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy so that setCurrentPlaylist from another thread cannot swap the
                // playlist mid-expansion.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.playlistId;
                    // Each resource ID falls back to 0 when its extra is missing.
                    final int
                        filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                        descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0),
                        trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String
                        filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving, but a null one does not: "".equals(null)
                    // is false, so the extra is read, and savePlaylist later rejects null with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) ?
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false) : false;
                    
                    Playlist expandedPlaylist = null;
                    // Checked once before any resources are read; a cancel after this point is
                    // caught through the expander instead.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander =
                                new Playlist.PlaylistExpander(playlist.playlistId,
                                    playlist.playlistName);
                            if (playlistExpander != null) {
                                final String[]
                                    files = resources.getStringArray(filesResId),
                                    titles = resources.getStringArray(titlesResId),
                                    descriptions = resources.
                                        getStringArray(descriptionsResId),
                                    trackTypes = resources.
                                        getStringArray(trackTypesResId);
                                // Metadata is copied from the current playlist onto the expander
                                // before the track data is applied, so the expanded playlist keeps
                                // it.
                                playlistExpander.description = playlist.description;
                                playlistExpander.version = playlist.version;
                                playlistExpander.author = playlist.author;
                                playlistExpander.language = playlist.language;
                                expandedPlaylist = playlistExpander.withTrackData(
                                    files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }
                    // A cancel during withTrackData/getPlaylist is reported as cancelled, even if a playlist
                    // was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Order on success: AudioService first, then the broadcast, which also
                        // replaces currentPlaylist, then the optional save, which moves status on
                        // to SAVED or ERROR_SAVING and sends its own broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Covers both getResources returning null (no expander built) and
                        // getPlaylist yielding null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expansion needs a current playlist from an earlier load or from
                    // setCurrentPlaylist; without one, the error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current; savePlaylist itself rejects a null playlist or a null
                // or empty filename.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here ...
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the loader or
     * expander of a job already inside onHandleIntent; super still queues the cancel intent, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.loadState =
                        Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancelExpanding();
                }
                // stopSelf() without a start id stops the service whatever intents are still
                // pending, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Passes a max age of 0, which makes loadPlaylist skip the age check and accept a file of any
     * age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
            Audio141998_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the read, so read time is not counted in the file's age.
                final long now = System.currentTimeMillis();
                playlistLoader.readFile(this, filename);
                if (!playlistLoader.isCancelled() &&
                        !playlistLoader.hasFailed()) {
                    // Example: with max age 86,400,000 and a file modified 2 hours earlier, age is
                    // 7,200,000, so the load is FRESH; at 30 hours it is STALE and null is
                    // returned. A negative age, meaning a modification time after now, is STALE
                    // unless max age is 0 or below.
                    final long age = now - playlistLoader.lastModifiedMillis;
                    if (maxAgeMillisecs <= 0 || (age >= 0 &&
                        age <= maxAgeMillisecs)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first to keep NOT_FOUND distinct from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in playlistLoader, so a cancel arriving during the write sets its load state;
            // onDestroy skips this because status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.writeFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status name tells receivers which operation failed, because every error path calls
     * setStatus before this; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename,
            Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is updated before the broadcast goes out, so a receiver calling
            // getCurrentPlaylist sees the new one.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates the field and the preference together, so readers in other components see the same
     * status the broadcasts carry.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREFS_KEY_STATUS, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored name that matches no enum constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, since an expand request may save its result afterwards.
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Replaces the shared playlist that expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
