/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. LOAD reads a file through a
 * Playlist.PlaylistLoader. EXPAND rebuilds the stored playlist from string-array resources through
 * a Playlist.PlaylistExpander and may then save it. SAVE writes the stored playlist to a file. The
 * stored playlist is static, so it outlasts the service instance, and each status change is both
 * kept in a field and committed to SharedPreferences for the static isLoading, isSaving and
 * isExpanding checks.
 */
package com.jalnoto.hq;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio142003_PlaylistManager extends IntentService {

    private static final String PREFS_NAME = "com.jalnoto.hq.Audio142003.PlaylistManager";
    private static final String SP_STATUS = "STATUS";

    /**
     * The prefix of this manager's action and broadcast names: PREFS_NAME followed by a dot.
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it
     * to decide whether a save is under way; broadcasts send its name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so a playlist loaded by one service instance is still there for an EXPAND or SAVE
     * handled by a later one.
     */
    private static Playlist loadedPlaylist;
    /**
     * Kept in volatile fields so onStartCommand and onDestroy, on the main thread, can cancel the
     * helper the worker thread is using; savePlaylist also puts its writing loader here.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL in onStartCommand; nothing in this class resets it, so later requests
     * handled by the same instance see it too.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }
    static void setLoadedPlaylist(Playlist playlist) { Audio142003_PlaylistManager.loadedPlaylist = playlist; }
    static boolean isExpanding(ContextWrapper context) { return (readStatus(context) == PlaylistStatus.EXPANDING); }
    /**
     * EXPANDING counts as both loading and saving, so during an expand isLoading and isSaving both
     * return true; all three checks read the persisted status, so they need no service instance.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.jalnoto.hq.Audio142003.PlaylistManager.action.LOAD", null, context,
                Audio142003_PlaylistManager.class);
        intent.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist accept the file however old it is.
        intent.putExtra("com.jalnoto.hq.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Audio142003_PlaylistManager() { super("Audio142003_PlaylistManager"); }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is cancelled only while no save is under way, so a write in progress can finish; a
     * pending or running expander is cancelled either way.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancelExpanding();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Intent broadcast;
            String filename;
            // LOAD ends with exactly one broadcast: ERROR for a null or empty filename or a
            // cancellation, PLAYLIST_LOADED with the playlist ID when a playlist came back,
            // otherwise PLAYLIST_NOT_LOADED.
            if ("com.jalnoto.hq.Audio142003.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME");
                // Without this extra the file may be at most one day old.
                long maxAge = intent.getLongExtra("com.jalnoto.hq.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                boolean valid = ((filename != null) && !"".equals(filename));
                if (valid) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist that finished
                    // reading as a CANCEL arrived is dropped with CANCELLED_LOADING.
                    if (cancelled || (playlistLoader != null) && playlistLoader.isCancelled() ||
                            (playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            broadcast = new Intent();
                            broadcast.setAction("com.jalnoto.hq.Audio142003.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so a receiver calling
                            // getLoadedPlaylist gets this playlist.
                            setLoadedPlaylist(playlist);
                            broadcast.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.jalnoto.hq.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        broadcast = new Intent();
                        broadcast.setAction("com.jalnoto.hq.Audio142003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing came back: STALE, NOT_FOUND or
                        // ERROR_LOADING as set by loadPlaylist, or still LOADING when the loader
                        // failed without an exception.
                        broadcast.putExtra("com.jalnoto.hq.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.jalnoto.hq.Audio142003.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // EXPAND works on the stored playlist, not a file; with none stored it ends with
                // an ERROR broadcast carrying neither filename nor playlist ID.
                Playlist playlistToExpand = getLoadedPlaylist();
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.playlistId;
                    // Resources.getStringArray throws Resources.NotFoundException for an ID that
                    // does not exist, such as the default 0, so callers must send all four array
                    // IDs.
                    int filesResId = intent.getIntExtra("com.jalnoto.hq.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    int titlesResId = intent.getIntExtra("com.jalnoto.hq.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    int descriptionsResId = intent.getIntExtra("com.jalnoto.hq.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int trackTypesResId = intent.getIntExtra("com.jalnoto.hq.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    filename = intent.getStringExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag set and a filename other than the empty string; a null
                    // filename passes this test and is rejected later by savePlaylist with
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(
                            "com.jalnoto.hq.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.playlistId);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before it runs, so a CANCEL arriving meanwhile
                            // reaches it through cancelExpanding.
                            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.playlistId,
                                    playlistToExpand.playlistName);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.category = playlistToExpand.category;
                                playlistExpander.author = playlistToExpand.author;
                                playlistExpander.coverArt = playlistToExpand.coverArt;
                                playlist = playlistExpander.withTrackData(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }
                    // An expander cancelled mid-run wins over any playlist it returned.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist; the stored one is
                            // replaced just below.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                broadcast = new Intent();
                                broadcast.setAction("com.jalnoto.hq.Audio142003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                setLoadedPlaylist(playlist);
                                broadcast.putExtra("com.jalnoto.hq.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                                broadcastManager.sendBroadcast(broadcast);

                                // Saving moves the status past EXPANDED to SAVING and then SAVED
                                // or ERROR_SAVING, with its own PLAYLIST_SAVED or ERROR broadcast.
                                if (save) {
                                    savePlaylist(playlist, filename);
                                }
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.jalnoto.hq.Audio142003.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                filename = intent.getStringExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME");
                // With no playlist stored or no filename, savePlaylist reports ERROR_SAVING.
                savePlaylist(getLoadedPlaylist(), filename);
            } else if ("com.jalnoto.hq.Audio142003.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.jalnoto.hq.Audio142003.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancelExpanding();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file was read, not cancelled, not failed and not expired;
     * every other path returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before reading, so time spent in readFile does not add to the file's age.
                long now = System.currentTimeMillis();
                playlistLoader.readFile(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: with maxAgeMillis of one day (86,400,000) and a file last modified
                    // two days earlier, ageMillis is 172,800,000 and the file is STALE; a future
                    // modification time gives a negative age, which also counts as stale.
                    long ageMillis = now - playlistLoader.lastModifiedMillis;
                    // a max age of zero or less means the file never goes stale
                    boolean expired = (maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis));
                    if (!expired) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before the LOAD branch checks
                        // whether cancellation discards it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Because status is SAVING while the write runs, onDestroy leaves this loader alone. Success
     * returns early after PLAYLIST_SAVED; invalid arguments or an IOException fall through to
     * ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean valid = (playlist != null) && (filename != null) && !"".equals(filename);
        if (valid) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.writeFile(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The broadcast carries the current status name, so setStatus must run before this call;
     * filename and playlist ID are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jalnoto.hq.Audio142003.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jalnoto.hq.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcast.putExtra("com.jalnoto.hq.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jalnoto.hq.Audio142003.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Updates the field and the persisted copy before any broadcast, so a receiver calling
     * readStatus sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(SP_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences.Editor editor = null;

        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the value is stored before
                // the caller goes on to broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; a stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(SP_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }
}
