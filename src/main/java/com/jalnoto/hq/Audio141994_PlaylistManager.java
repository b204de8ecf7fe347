/*
 * Runs playlist work on the IntentService worker thread: load intents read a playlist file through
 * Playlist.PlaylistLoader and check its age, expand intents build a new playlist from four
 * string-array resources using the settings of the static shared playlist, and save intents write
 * the shared playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, where the static is… helpers read it, and reports its outcome by local
 * broadcast. Expand and save work on the shared playlist, which is set by setSharedPlaylist or
 * after a successful load or expansion. Cancel intents are caught in onStartCommand on the main
 * thread and set flags that the worker checks after its long steps.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists on a separate handler thread.
 */
public class Audio141994_PlaylistManager extends IntentService
{

    /**
     * Every action and broadcast name begins with the prefix returned by getActionPrefix;
     * ACTION_CANCEL is intercepted in onStartCommand before the intent is queued.
     */
    private static final String ACTION_LOAD = "com.jalnoto.hq.Audio141994.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.jalnoto.hq.Audio141994.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.jalnoto.hq.Audio141994.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.jalnoto.hq.Audio141994.PlaylistManager.action.SAVE";

    /**
     * Extra keys use a different prefix from the actions, so getActionPrefix does not match them.
     */
    private static final String EXTRA_FILENAME = "com.jalnoto.hq.PlaylistManager.extra.FILENAME";

    /**
     * 86400000 = 24 × 60 × 60 × 1000; used only when a load intent has no max-age extra, and
     * createLoadIntent always puts 0 instead.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;	// 24 hours, if not changed by ACTION_LOAD
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.jalnoto.hq.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalnoto.hq.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = "com.jalnoto.hq.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.jalnoto.hq.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = "com.jalnoto.hq.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.jalnoto.hq.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalnoto.hq.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalnoto.hq.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.jalnoto.hq.Audio141994.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.jalnoto.hq.Audio141994.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.jalnoto.hq.Audio141994.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.jalnoto.hq.Audio141994.PlaylistManager.broadcast.ERROR";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jalnoto.hq.Audio141994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String PREFERENCES_NAME = "com.jalnoto.hq.Audio141994.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";


    /**
     * Static, so it outlives a single service instance; read by the expand and save branches and
     * replaced by setSharedPlaylist, broadcastPlaylistLoaded and broadcastPlaylistExpanded.
     */
    private static Playlist sharedPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read and write these fields.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;


    /**
     * The in-memory status starts as UNKNOWN; the persisted status is only changed by setStatus.
     */
    public Audio141994_PlaylistManager() { super("Audio141994_PlaylistManager"); this.status = PlaylistStatus.UNKNOWN; }


    static Intent createLoadIntent(Context context, String filename)
    { final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio141994_PlaylistManager.class);
        // A max age of 0 makes loadPlaylist skip the staleness check, so any readable file is
        // accepted.
        loadIntent.putExtra(EXTRA_FILENAME, filename); loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); return loadIntent; }

    static PlaylistStatus readStatus(ContextWrapper cw) { PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Restore last status from shared preferences
        SharedPreferences settings = cw.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Returns UNKNOWN when nothing has been stored yet; valueOf throws
        // IllegalArgumentException if the stored string is not a PlaylistStatus name.
        if(null != settings) { if(settings.contains(STATUS_KEY)) { status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name())); }}
        return status; }

    public static String getActionPrefix() { return PREFERENCES_NAME + "."; }

    /** Cancels a running load (unless the playlist is being saved) and a running expansion. */
    @Override
    public void onDestroy() { if(this.status != PlaylistStatus.SAVING) { if(null != this.fileLoader && (this.fileLoader.isPending() || this.fileLoader.isRunning())) { this.fileLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED; }}
        if(null != this.expander && (this.expander.isPending() || this.expander.isRunning())) { this.expander.cancelExpanding(); }  super.onDestroy(); }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // This runs on the main thread before the intent reaches the queue, so a cancel takes
        // effect while a long load or expansion is still running on the worker. The cancelled flag
        // is never reset, so later loads and expansions handled by this instance report
        // cancellation. The cancel intent is still passed to super, queued, and reaches the empty
        // branch in onHandleIntent.
        if(null != startIntent && ACTION_CANCEL.equals(startIntent.getAction())) { this.cancelled = true; if(null != this.fileLoader) { this.fileLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED; } if(null != this.expander) { this.expander.cancelExpanding(); } this.stopSelf(); }
        return super.onStartCommand(startIntent, flags, startId); }

    static void setSharedPlaylist(Playlist sharedPlaylist) { Audio141994_PlaylistManager.sharedPlaylist = sharedPlaylist; }


    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so it must be set before any intent is
        // handled; local broadcasts stay inside the app process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    { if(null != intent)
    {
        final String action = intent.getAction();
        if(ACTION_LOAD.equals(action))
        { setStatus(PlaylistStatus.LOADING);
            long maxAge;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);

            // A null or empty filename ends with ERROR_LOADING; a null filename is then left out
            // of the error broadcast.
            if(null != filename && !"".equals(filename)) {
                final Playlist loadedPlaylist = loadPlaylist(filename, maxAge); // also calls setStatus
                // Checked after loading, so a playlist already read and passed to AudioService
                // inside loadPlaylist is still reported as CANCELLED_LOADING. An expander from an
                // earlier cancelled expansion in this instance also leads here.
                if(this.cancelled || (null != this.fileLoader && this.fileLoader.isCancelled()) || (null != this.expander && this.expander.isCancelled()))
                { setStatus(PlaylistStatus.CANCELLED_LOADING); broadcastError(filename, null); }
                else
                {
                    // A null result carries the status loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the loader failed without throwing.
                    if(null != loadedPlaylist) { broadcastPlaylistLoaded(filename, loadedPlaylist); }
                    else { broadcastPlaylistNotLoaded(filename); }
                }
            } else { setStatus(PlaylistStatus.ERROR_LOADING); broadcastError(filename, null); } }

        else if(ACTION_EXPAND.equals(action))
        { setStatus(PlaylistStatus.EXPANDING);
            Playlist resultPlaylist = null;
            // The static reference is read once, so a concurrent setSharedPlaylist cannot swap the
            // playlist mid-expansion.
            final Playlist loadedPlaylist = sharedPlaylist;
            if(null == loadedPlaylist) { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, null); }
            else {
                final String playlistId = loadedPlaylist.playlistId;
                // A missing extra gives id 0, and getStringArray throws
                // Resources.NotFoundException for an id it cannot find; that exception is not
                // caught here.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a null filename with the flag set still requests a
                // save, which savePlaylist then reports as ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if(this.cancelled) { setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, loadedPlaylist.playlistId); return; }
                else { final Resources res = this.getResources();
                    if(null != res)
                    {
                        this.expander = new Playlist.PlaylistExpander(loadedPlaylist.playlistId, loadedPlaylist.playlistName);
                        if(null != this.expander)
                        {
                            final String[] filePaths = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            final Playlist.PlaylistExpander playlistExpander = this.expander;
                            // Mirror and URL settings are copied from the source playlist so the
                            // expanded playlist keeps them.
                            playlistExpander.mirror = loadedPlaylist.mirror;
                            playlistExpander.aboutMeExtension = loadedPlaylist.aboutMeExtension;
                            playlistExpander.aboutMeBaseUrl = loadedPlaylist.aboutMeBaseUrl;
                            playlistExpander.lyricsBaseUrl = loadedPlaylist.lyricsBaseUrl;
                            // The four arrays are handed over in the order files, titles,
                            // descriptions, track types.
                            resultPlaylist = playlistExpander.withTrackData(filePaths, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }
                }

                // Cancellation takes precedence over success: an expansion cancelled from
                // onStartCommand during withTrackData is reported as CANCELLED_EXPANDING even if a
                // playlist came back.
                if (null != this.expander && this.expander.isCancelled()) { setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, playlistId); }
                else if (resultPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the playlist before the broadcast, and
                    // broadcastPlaylistExpanded makes the result the shared playlist, so later
                    // saves write the expanded version.
                    AudioService.onPlaylistExpanded(resultPlaylist);
                    broadcastPlaylistExpanded(resultPlaylist);
                    // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the final stored
                    // status after a save is a saving state, not EXPANDED.
                    if (saveAfterExpanding) { savePlaylist(resultPlaylist, filename); } // Write the playlist to its file after expanding
                } else { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, playlistId); }
            }
        }

        else if(ACTION_SAVE.equals(action))
        { setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever shared playlist is current; if none has been set, the result is
            // ERROR_SAVING.
            savePlaylist(sharedPlaylist, filename); // Will also call setStatus(...), even when "cancelled"
        }

        else if(ACTION_CANCEL.equals(action))
        { } // Cancellation is handled in onStartCommand()
    }
    }

    /**
     * These helpers read the persisted status rather than the field, so they work without a
     * service instance; the stored value stays as is until the next setStatus, even after the
     * process ends.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) { final PlaylistStatus status = readStatus(cw); if(PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status) { return true; } else { return false; } }
    static boolean isSavingOrExpanding(ContextWrapper cw) { final PlaylistStatus status = readStatus(cw); if(PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status) { return true; } else { return false; } }
    static boolean isExpanding(ContextWrapper cw) { if(PlaylistStatus.EXPANDING == readStatus(cw)) { return true; } else { return false; } }

    static Playlist getSharedPlaylist() { return sharedPlaylist; }


    /** Loads the playlist from the given file.
     * @param filename
     * @param maxAge Time in milliseconds that the loaded file may not exceed to be valid
     * @return The loaded playlist, or null.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist loadedPlaylist = null;
        this.fileLoader = new Playlist.PlaylistLoader();
        if (null != this.fileLoader) {
            try {
                // The time is taken before reading, so the time spent in readFile does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                this.fileLoader.readFile(this, filename);

                // On cancel or failure the status is left as LOADING for the caller to handle.
                if (this.fileLoader.isCancelled() || this.fileLoader.hasFailed()) {
                    /* Nothing to return if loading was cancelled or failed */
                } else {
                    // Example: maxAge 86400000 and a file modified 25 hours ago give sinceChanged
                    // 90000000, which exceeds maxAge, so the status becomes STALE and null is
                    // returned. A modification time in the future makes sinceChanged negative,
                    // which is also treated as stale.
                    long sinceChanged = now - this.fileLoader.lastModifiedMillis;

                    if (maxAge > 0 && (sinceChanged < 0 || sinceChanged > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = this.fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist); // Share playlist with "AudioService"
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // or Java rejects the second clause as unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /** Saves the playlist with the given filename. Send broadcast intents with success or failure messages. */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // A null playlist or a null or empty filename never reaches the loader and is reported as
        // ERROR_SAVING with the current filename.
        if(null == playlist || null == filename || "".equals(filename)) { setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null); }
        else { setStatus(PlaylistStatus.SAVING); this.fileLoader = new Playlist.PlaylistLoader(playlist);
            if(null == this.fileLoader) { return; }
            // SAVED and the saved broadcast happen only when writeFile returns without throwing.
            try { this.fileLoader.writeFile(this, filename); setStatus(PlaylistStatus.SAVED); broadcastPlaylistSaved(filename); }
            catch(IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null); }
        }
    }


    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist)
    {
        // The shared playlist is replaced only here, so a cancelled or stale load leaves the
        // previous one in place. Receivers get just the filename and id and must fetch the
        // playlist through getSharedPlaylist.
        if(null != playlist) { final Intent playlistLoadedIntent = new Intent(); playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED); playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT); sharedPlaylist = playlist; playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename); playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId); broadcastManager.sendBroadcast(playlistLoadedIntent); }
    }

    private void broadcastPlaylistNotLoaded(final String filename)
    {
        // The status name lets receivers tell STALE from NOT_FOUND or ERROR_LOADING.
        final Intent playlistNotLoadedIntent = new Intent(); playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED); playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT); playlistNotLoadedIntent.putExtra(EXTRA_STATUS, this.status.name()); playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename); broadcastManager.sendBroadcast(playlistNotLoadedIntent);
    }

    private void broadcastPlaylistSaved(final String filename) { final Intent playlistSavedIntent = new Intent(); playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED); playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT); playlistSavedIntent.putExtra(EXTRA_FILENAME, filename); broadcastManager.sendBroadcast(playlistSavedIntent); }

    private void broadcastPlaylistExpanded(final Playlist playlist) { if(null != playlist) { final Intent playlistExpandedIntent = new Intent(); playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED); playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT); sharedPlaylist = playlist; playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId); broadcastManager.sendBroadcast(playlistExpandedIntent); }}

    /* Broadcasts the current status as an error, with the filename and the playlist id when they are not null. */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so each caller sets the error status before calling;
        // every caller in this class does.
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if(null!= filename) { errorIntent.putExtra(EXTRA_FILENAME, filename); }
        if(null != playlistId) { errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }

        broadcastManager.sendBroadcast(errorIntent);
    }

    /** Also saves status in Shared Preferences */
    private void setStatus(PlaylistStatus status) { this.status = status; saveStatus(STATUS_KEY, status); }

    private void saveStatus(String statusKey, PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(null != settings) { final SharedPreferences.Editor editor = settings.edit();
            // commit writes synchronously on the worker thread, so the status is stored before the
            // broadcast that follows it is sent.
            if (null != editor) { editor.putString(statusKey, status.name()); editor.commit(); }}
    }
}
