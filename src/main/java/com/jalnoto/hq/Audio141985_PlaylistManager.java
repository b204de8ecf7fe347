/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the intent action. LOAD reads a file
 * through Playlist.PlaylistLoader and checks its age. EXPAND builds a full playlist from the
 * static currentPlaylist plus four string-array resources. SAVE writes currentPlaylist to a file.
 * Every step records a PlaylistStatus both in a field and in SharedPreferences, so other
 * components can query progress through the static helpers without an instance. A CANCEL intent is
 * handled in onStartCommand on the main thread, which flags the worker and the active loader or
 * expander; EXPAND and SAVE need currentPlaylist to be set first by LOAD or setCurrentPlaylist.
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

public class Audio141985_PlaylistManager extends IntentService {
    /**
     * Name of the SharedPreferences file that holds the persisted status; getPrefix returns it
     * with a trailing dot.
     */
    static final String PREFS_NAME = "com.jalnoto.hq.Audio141985.PlaylistManager";
    static final String ACTION_LOAD = "com.jalnoto.hq.Audio141985.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.jalnoto.hq.Audio141985.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.jalnoto.hq.Audio141985.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.jalnoto.hq.Audio141985.PlaylistManager.action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = "com.jalnoto.hq.Audio141985.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.jalnoto.hq.Audio141985.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.jalnoto.hq.Audio141985.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.jalnoto.hq.Audio141985.PlaylistManager.broadcast.ERROR";
    /**
     * Sent when a load ends without a playlist and without cancellation; its status extra carries
     * the reason, such as STALE or NOT_FOUND.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jalnoto.hq.Audio141985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String EXTRA_STATUS = "com.jalnoto.hq.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "com.jalnoto.hq.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.jalnoto.hq.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.jalnoto.hq.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.jalnoto.hq.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.jalnoto.hq.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalnoto.hq.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalnoto.hq.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalnoto.hq.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Default maximum age for LOAD intents that carry no max-age extra.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;
    /**
     * Static so the playlist outlives this service instance, which IntentService destroys once its
     * queue is empty; getCurrentPlaylist, EXPAND and SAVE all read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcaster;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to updateStatus; broadcastError, the not-loaded
     * broadcast and onDestroy read it instead of the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio141985_PlaylistManager() {
        super("Audio141985_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip its age check, so any readable file is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio141985_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, or the loader is busy or
     * failed. In the busy or failed case no status is written, so it stays LOADING. Example: max
     * age 86400000 and lastModifiedMillis 25 h ago gives age 90000000, so the result is STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            playlist = null;
        } else {
            try {
                final long now = System.currentTimeMillis();
                playlist = null;
                loader.readFile(this, filename);
                if (!loader.isBusy() && !loader.hasFailed()) {
                    // Age is measured from the time taken before the read. A timestamp in the
                    // future gives a negative age, which counts as stale only when a positive max
                    // age is set.
                    long age = now - loader.lastModifiedMillis;
                    if (maxAgeMillis > 0 &&
                            (age < 0L || age > maxAgeMillis)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent stores it
                        // in currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads only the persisted value, so it works from any component whether or not the service is
     * running. Returns UNKNOWN when nothing is stored. The stored string must be a PlaylistStatus
     * constant name, because valueOf throws otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            ret = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends as ERROR_SAVING with an error broadcast.
     * Otherwise the status moves from SAVING to SAVED, or to ERROR_SAVING on an IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.writeFile(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the field before persisting, so a broadcast sent right after this call carries the new
     * status.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a getStatus call made after
                // updateStatus returns already sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra comes from the field, so callers call updateStatus before this to
        // report the right reason.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * All three checks read the persisted status, so they reflect the last state written by any
     * instance of the service.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Both broadcast helpers and onHandleIntent send through this, so it must be set before
        // any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is left alone so that an in-progress write is not marked
        // cancelled. A running or pending expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancelExpanding();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this for one queued intent at a time on a single worker thread, so
        // the load, expand and save steps never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first; if the loader ends busy or failed, loadPlaylist
                // writes nothing more, and the broadcast below reports that state.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: an intent without the extra gets 86400000, so a file last modified 25
                // hours ago loads as STALE.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLIS);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel flag, a loader still busy after the read, or a cancelled expander
                    // all end as CANCELLED_LOADING, even if a playlist was read.
                    if (cancelled ||
                            (loader != null && loader.isBusy()) ||
                            (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist; // Make the playlist available to other components
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared playlist, so a concurrent setCurrentPlaylist call cannot
                // swap it out partway through expansion.
                final Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = unexpandedPlaylist.playlistId;
                    // Callers must supply all four array IDs; 0 is not a valid resource ID, so
                    // getStringArray would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. With the flag set it reaches
                    // savePlaylist, which then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist playlist;
                    // Returns early with status CANCELLED_EXPANDING and the playlist ID of the
                    // unexpanded playlist in the error broadcast.
                    if (cancelled) {
                        playlist = null;
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.playlistId);
                        return;
                    } else if (unexpandedPlaylist == null) {
                        playlist = null;
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.playlistId, unexpandedPlaylist.assetsFolder);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Header fields are copied from the unexpanded playlist, so the
                                // expanded one keeps the same base URL, extension, name and count.
                                expander.baseUrl = unexpandedPlaylist.baseUrl;
                                expander.extension = unexpandedPlaylist.extension;
                                expander.playlistName = unexpandedPlaylist.playlistName;
                                expander.count = unexpandedPlaylist.count;
                                playlist = expander.withTrackData(files, titles, descriptions, trackTypes).getPlaylist();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // A cancel that arrives during withTrackData is detected here, and any
                    // playlist built is then discarded.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, before
                            // currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist; // Make the playlist available to other components
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // With saving, the status moves from EXPANDED to SAVING and then to
                            // SAVED or ERROR_SAVING. The expanded broadcast has already gone out
                            // by then.
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // NOP
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // work already running on the worker thread. The flag is never cleared, so it applies to
        // every intent this instance still handles.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancelExpanding();
                }
                stopSelf();
            }
        }
        // The superclass queues every intent, including CANCEL, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
