/*
 * Shows the tracks of one playlist in a RecyclerView and drives playback through a bound
 * AudioService and download caching through a bound AudioCacheService. onCreate either builds the
 * playlist directly from resource arrays or asks Audio141985_PlaylistManager to load or expand it.
 * That service replies with local broadcasts, and PlaylistManagerReceiver swaps in the new list
 * and hands it to the audio service. onStart binds both services and registers four local
 * receivers, and onStop unbinds and unregisters them, so broadcasts only arrive while the activity
 * is started. Buttons and menus send intents to the services, and shuffle and repeat modes persist
 * in shared preferences.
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
 * Activity for displaying a list of audio tracks.
 */
public class Audio141985 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Prefix for the saved playlist file, the cache file and the playlist id built in onCreate and
     * expandPlaylist. For example it gives "Audio141985_playlist.json", "Audio141985_cache.dat"
     * and "Audio141985/playlist_6".
     */
    private static final String PLAYLIST_NAME_IDENTIFIER = "Audio141985";
    private static final String PLAYLIST_FILENAME = PLAYLIST_NAME_IDENTIFIER + "_playlist.json";
    private static final String AUDIO_CACHE_FILENAME = PLAYLIST_NAME_IDENTIFIER + "_cache.dat";
    /**
     * Resource array IDs that describe the tracks. The arrays go to Playlist.isExpandable and
     * PlaylistExpander.fromResources, or as integer extras to the playlist manager's EXPAND
     * action, which reads them itself.
     */
    private static final int PLAYLIST_TYPES = R.array.Audio141985_track_types;
    private static final int PLAYLIST_TITLES = R.array.Audio141985_track_titles;
    private static final int PLAYLIST_DESCRIPTIONS = R.array.Audio141985_track_descriptions;
    private static final int PLAYLIST_FILES = R.array.Audio141985_track_files;
    /**
     * Maximum age in milliseconds of a saved playlist before loadPlaylist asks for a reload: 24 ×
     * 60 × 60 × 1000 = 86400000.
     */
    private static final long PLAYLIST_REFRESH_INTERVAL = 86400000L; // One day
    private static final String MIME_TYPE_TEXT_PLAIN = "text/plain";

    // Permission request codes
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * REQUEST_SET_RINGTONE and these two codes are used as runtime permission request codes, and
     * they also choose the RingtoneManager type in requestSoundPermission and
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Passed to startActivityForResult for the system write-settings screen. onActivityResult uses
     * it to resume the storage-permission step.
     */
    private static final int REQUEST_CAN_WRITE_SETTINGS = 50;

    // Context menu group IDs
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    /**
     * In the context menu each item's ID carries the track position and its group ID carries one
     * of these actions. onContextItemSelected switches on the group. Only the track info,
     * ringtone, notification, alarm and share groups are added by onCreateItemContextMenu.
     */
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_SHOW_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GET_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_STOP_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GET_AND_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_DELETE_CACHE = 19;

    // Dialog IDs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * IDs for the managed dialogs. DIALOG_GET_TRACK_INFO is a progress dialog whose
     * onPrepareDialog starts the metadata fetch. DIALOG_TRACK_INFO shows the fields that fetch
     * produced.
     */
    static final int DIALOG_GET_TRACK_INFO = 3;

    // Helper class for handling parent activity logic
    private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();

    // Used for the app theme; initially, assume the app theme has not been set yet
    int themeColor = -1;
    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;
    // Local broadcast receiver for AudioService
    private AudioServiceReceiver audioServiceReceiver;
    // Local broadcast receiver for SetRingtoneService
    private SetRingtoneReceiver ringtoneReceiver;
    // Local broadcast receiver for playback list manager
    private PlaylistManagerReceiver playlistReceiver;
    // Local broadcast receiver for AudioCacheService
    private AudioCacheServiceReceiver cacheReceiver;
    // AsyncTask that syncs the audio item list with the audio cache
    private CacheSyncTask cacheTask;
    /**
     * URI of the last track whose info lookup produced no metadata. isNewHtml compares against it
     * to skip a repeat HTML fetch, and it is kept across recreation in the saved instance state.
     */
    volatile String lastBadHtml;
    // Dialog views
    private View trackInfoView;
    // Saved track info scroll position
    int trackInfoScrollY;
    // Saved track info items
    String trackInfoTitle;
    /**
     * These strings feed onPrepareDialog for DIALOG_TRACK_INFO, and a null or empty value hides
     * the matching heading, divider and text. They are written by showTrackInfo and round-trip
     * through the saved instance state, so the dialog can be rebuilt after recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Async task to fetch track info for current showing item
    TrackInfoTask infoTask;
    /**
     * Item whose track info is being fetched. It must be set before
     * showDialog(DIALOG_GET_TRACK_INFO) because onPrepareDialog reads it to start the fetch. It is
     * saved as a parcelable so recreation can treat a lookup in progress as showing, and it is
     * cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    // True while the track info dialog is showing
    boolean showingTrackInfo;
    /**
     * True when the resource arrays must be expanded by the playlist manager. onRestart checks the
     * manager's status only in that case, and onStop saves the list only in that case.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the service and the list are ready. It is consumed in
     * onServiceConnected and refreshList.
     */
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Used to show refresh progress when expanding playlist
    private MenuItem refreshMenuItem;
    /**
     * needRefresh decides whether onCreateOptionsMenu keeps the refresh item. Both flags are
     * written to the saved state and read back in onCreate.
     */
    private boolean startProgressWhenReady;
    private boolean needRefresh;
    // Active playlist
    private Playlist playlist;
    // AudioService member objects
    private AudioService audioService;
    // The current "request code" for handling an Activity result
    private int pendingRequestCode = -1;
    // The current listening status text
    private String statusText;
    // The track position waiting for a sound to be set
    private int pendingSoundType = -1;
    // The current player type
    private PlayerType playerType = PlayerType.STREAM;
    // Toast popup used to display messages
    private Toast toast = null;
    // Resolved primary and secondary text colors
    private int primaryColor = 0xdfffffff;
    /**
     * Both colors start as 0xdfffffff until applyThemeColors resolves them. The shuffle and repeat
     * indicators use secondaryColor for an inactive mode and primaryColor for an active one.
     */
    private int secondaryColor = 0xdfffffff;
    // Player is bound to service
    private boolean serviceBound = false;
    /**
     * serviceBinding is set as soon as a bind is requested, before onServiceConnected sets
     * serviceBound. This keeps onStart from binding twice, and it lets onStop unbind even when the
     * connection has not arrived yet.
     */
    private boolean serviceBinding = false;
    // Internal controls that can be disabled to simplify the interface
    private boolean ringtoneAllowed = true;
    /**
     * The three sound flags and shareAllowed gate both the context-menu entries added in
     * onCreateItemContextMenu and their handling in onContextItemSelected. showShareAction decides
     * whether the share item stays in the options menu.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    // Visibility state of the blinking current time text
    private boolean blinkVisible = false;
    // UI controls
    private SeekBar seekBar;
    /**
     * These views are looked up lazily by the setters and by updatePlaybackUi. onStop clears
     * trackTitleView and seekBar so that the next lookup finds the views of the current layout.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // UI handler for delayed updates
    private final Handler handler = new Handler();
    // Display rotation
    private int rotation = -1;
    // Track that should be played automatically after reloading a playlist
    private int autoPlayTrack = -1;
    // Set while a configuration change is retaining the instance
    private boolean configRetained;
    // Cache the toolbar color as soon as it is available
    private int toolbarColor;
    /**
     * cacheBound holds the result of bindService for the cache service. cacheService is set only
     * while the connection is up; several callers fall back to starting AudioCacheService with an
     * intent when it is null.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCacheControl cacheControl;

    // Service connection for playback
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs on the main thread once the bind succeeds. It stores the service, refreshes the
        // controls, and reconciles the activity's playlist with the service's. Only then does it
        // consume a pending auto-play request, so auto-play waits until a service is available to
        // receive the PLAY intent.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Get an instance of the service
            ServiceBinder binder = (ServiceBinder) service;
            // The binder keeps a reference to the service, and get() can return null. That is why
            // the later steps each check audioService before using it.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Service is bound; update UI
            updatePlaybackUi();

            // Blink the current time while this playlist is paused
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Check if the service has a playlist set; if so, make sure it's set the same current track as the activity
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();

                // Three cases. A non-empty service list that isSameAs this one is adopted
                // wholesale, so the screen shows the service's current track and state. A
                // non-empty but different list is left alone. A null or empty service list is
                // replaced with the activity's list.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // Let's see if this is the same playlist as we have
                    if (playlist.isSameAs(audioPlaylist)) {
                        // After this assignment the activity and the service share one Playlist
                        // object. setShuffleMode relies on hasSameOrder to avoid shuffling such a
                        // shared list twice.
                        playlist = audioPlaylist;
                        // Every hand-over to the service pairs the list with startIndex 0 and
                        // setShouldPlay(false); keep these together.
                        audioService.startIndex = 0;
                        audioService.setShouldPlay(false);
                        // Make sure the adapter has the new playlist
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // The service playlist does not exist or is empty; set it now
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setShouldPlay(false);
                }

                // Now that everything is synced, make sure the selected item starts playing
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Runs even when playlist is null; the indicators then show the saved or default
            // shuffle and repeat modes.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    // Service connection for the cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Once bound, the cache service gets audio_cache.dat as its current file name and this
        // playlist's own cache file name through requestMergeAndDelete. A CacheSyncTask then
        // reconciles the list's items with the service's records on a background thread.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Get an instance of the service
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.requestMergeAndDelete(AUDIO_CACHE_FILENAME);

            // Bring the list's cache states in line with the cache service
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio141985.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    // Timer used to blink the current time text while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // blinkVisible is the visibility to apply on this tick; it flips after every tick.
        @Override
        public final void run() {
            // With blinkVisible false, the first tick hides the time, the next tick shows it, and
            // so on. If currentTimeView is null the flag is not flipped, so the phase stays where
            // it was.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself one second later only while the service reports that it is playing.
        // After a pause or stop the loop therefore ends at the next tick. A position of -1 means
        // the position is unknown and is shown as 0:00.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // -1 is passed to setProgress here, and ProgressBar clamps the value to
                        // its range, so the bar shows its start.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * AsyncTask that merges played/paused states of the playlist with those in the cache service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reads playlist, cacheService and audioService
         * through this reference off the main thread.
         */
        Audio141985 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Which loop runs depends on whether the audio service is bound. In both loops a pinned
         * (cached) record stays pinned only if keep-all-downloads is on and its file exists. An
         * unpinned DOWNLOADED record becomes pinned under the same test, or else is reset to NONE.
         * With the audio service bound, the loop also resumes queued downloads, marks PLAYING or
         * STREAMING records of other tracks STOPPED, and copies the live state of the service's
         * current track into its record.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changesMade = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean keepCached = CachePreferences.isCacheAllDownloads();
                boolean autoDownload = CachePreferences.isQueueDownloadEnabled();
                if (activity.audioService != null) {
                    // Traverse the list and copy the download status for matching items
                    boolean same = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds a different list, current is AudioItem.empty(). The
                    // per-item match flag below is only acted on together with same.
                    AudioItem current = same ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String id = item.uri;
                        // Example: the service is on track B of this same list. For item B, same
                        // and match are both true, so B's record is set from the service state
                        // below. For item A in state PLAYING, match is false, so A becomes
                        // STOPPED.
                        boolean match = item.isSameTrack(current);

                        // Is this item in the cache service?
                        if (activity.cacheService.containsItem(id)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(id);
                            // Pinned records: with keep-all off, any pinned record is unpinned.
                            // With keep-all on, a pinned record whose file has gone missing is
                            // unpinned too.
                            if (cacheItem.cached) {
                                // Unpin the item unless it is kept cached and its file still exists
                                if (!(keepCached && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(id, false);
                                    changesMade = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download that is not yet pinned gets pinned when kept
                                // and present. Otherwise its state drops back to NONE, so the row
                                // no longer shows it as downloaded.
                                if (keepCached && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(id, true);
                                } else {
                                    activity.cacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                }
                                changesMade = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // A queued download resumes only when queue downloading is enabled and
                            // the item is cacheable and not a live stream. Resuming does not set
                            // changesMade.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                // Continue a queued download
                                if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) && (!same || !match)) {
                                // The item is no longer the one playing in the audio service
                                activity.cacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
                                changesMade = true;
                            }
                        }

                        // The current track's record mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. In any other service state the
                        // continue leaves the record as it is.
                        if (same && match) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setItemStatus(id, newState);
                            changesMade = true;
                        }
                    }
                } else {
                    // Audio service is not running; just make sure the cached files match the cache states
                    int size = activity.playlist.size();
                    // Without the audio service only the pin and DOWNLOADED checks run; PLAYING,
                    // STREAMING and QUEUED records are left untouched.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String id = item.uri;

                        // Is this item in the cache service?
                        if (activity.cacheService.containsItem(id)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(id);
                            if (cacheItem.cached) {
                                if (keepCached && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(id, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepCached && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(id, true);
                                } else {
                                    activity.cacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                }
                            }
                            // Reached only after a record was unpinned, pinned or reset, because
                            // every no-change case continues before this line.
                            changesMade = true;
                        }
                    }
                }
            }

            // Autoboxed to Boolean; onPostExecute unboxes it to decide whether to redraw.
            return changesMade;
        }

        /**
         * Runs on the main thread. The rows are redrawn only when something changed and the task
         * was not cancelled, for example by onStop. Cancelling normally routes to onCancelled
         * instead of this method.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changesMade = (Boolean) result;
            if (!isCancelled() && changesMade && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receiver for setting ringtones.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.jalnoto.hq.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jalnoto.hq.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receiver for playlist loading/expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both install the manager's current playlist with the effective
         * shuffle and repeat modes, resync the audio service and redraw. Only LOADED also saves
         * the list and refreshes the playback controls, while EXPANDED stops the refresh spinner.
         * NOT_LOADED starts an expansion instead. ERROR with status ERROR_EXPANDING stops the
         * spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Status is received via broadcast
            String action = intent.getAction();
            if ("com.jalnoto.hq.Audio141985.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Was the audio service playing this list when the list refresh started?
                boolean wasPlaying = audioService != null;
                // wasPlaying starts true whenever a service is bound, and it is cleared only when
                // the service holds a non-null list that differs from the old playlist. The check
                // must run before playlist is replaced below, because it compares against the old
                // list.
                if (wasPlaying) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null) {
                        if (!serviceList.isSameAs(playlist)) {
                            wasPlaying = false;
                        }
                    }
                }

                // The modes are read before the swap, so any fallback inside getEffective*Mode
                // comes from the old list rather than the new one.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                // Playlist was loaded; get list and start playing if needed
                Playlist newList = Audio141985_PlaylistManager.getCurrentPlaylist();
                // A null result from the manager leaves the current list, UI and service
                // untouched.
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Make sure the audio service uses the new list on the same track
                    syncServicePlaylist(playlist);

                    // Refresh the UI (list, indicators etc)
                    refreshList();
                    updateIndicators();

                    // Save the (possibly updated) playlist
                    savePlaylist();

                    // syncServicePlaylist above has already given the service this list with
                    // startIndex 0. This branch sets it again for a service that was on this
                    // playlist. savePlaylist, just before it, writes the refreshed list to
                    // PLAYLIST_FILENAME through the manager.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // Blink the current time while this playlist is paused
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.jalnoto.hq.Audio141985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Expand the list
                expandPlaylist();
            } else if ("com.jalnoto.hq.Audio141985.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Was the audio service playing this list when the list refresh started?
                boolean wasPlaying = audioService != null;
                if (wasPlaying) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null) {
                        if (!serviceList.isSameAs(playlist)) {
                            wasPlaying = false;
                        }
                    }
                }

                // Same steps as the LOADED branch except that nothing is saved here, since
                // expandPlaylist asked the manager to save after expanding.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                // Playlist was expanded; get copy and start playing if needed
                Playlist newList = Audio141985_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Make sure the audio service uses the new list on the same track
                    syncServicePlaylist(playlist);

                    // Refresh the UI (list, indicators etc)
                    refreshList();
                    updateIndicators();

                    // The spinner is stopped after this block even when the manager returned no
                    // list.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // After expanding the list, stop the spin of the refresh item
                stopRefreshSpin();
            } else if (!"com.jalnoto.hq.Audio141985.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.jalnoto.hq.Audio141985.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this point; PLAYLIST_SAVED needs no handling. The
                // status extra holds an enum name, and valueOf throws on an unknown one.
                String statusCode = intent.getStringExtra("com.jalnoto.hq.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates. STATE_CHANGED switches the buttons, blinking
     * and seek bar; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED updates the
     * title; ERROR shows its message in the title's place.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react to events while this playlist is the one in the audio service
            if (!isPlayingThisPlaylist()) {
                // While the service is on some other playlist, every broadcast is ignored so that
                // playlist's progress cannot appear on this screen.
                return;
            }

            if ("com.jalnoto.hq.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.jalnoto.hq.extra.STATE");
                intent.getIntExtra("com.jalnoto.hq.extra.PLAYER_TYPE", 0);

                // valueOf throws NullPointerException for a missing STATE extra and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Pause is shown as soon as the service starts preparing, and the seek bar
                        // and time are reset to 0:00 for the incoming track.
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The title is cleared only when it shows something other than "No track",
                        // so a stopped service keeps the no-track message.
                        resetSeekBar();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // Clear the text unless it already shows "No track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    case Paused:
                        // Show the play button and hide the pause button
                        updatePlayPauseButtons(false);

                        // Blink the current time while paused
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Update the entire playlist item list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state, including those in the default branch, ends with all rows redrawn.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.jalnoto.hq.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when absent. It is formatted with the same
                    // TimeFormatter as the values from getCurrentPosition.
                    int seekPosition = intent.getIntExtra("com.jalnoto.hq.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    String currentTime = TimeFormatter.format(seekPosition);
                    setCurrentTime(currentTime);
                }
            } else if ("com.jalnoto.hq.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleExtra = intent.getStringExtra("com.jalnoto.hq.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows "No track". A non-empty text is blanked instead
                // when the service is stopped and the title is not already "No track", which
                // matches the Stopped branch above.
                if (titleExtra == null || titleExtra.length() == 0) {
                    titleExtra = getString(R.string.no_track);
                } else {
                    // Clear the text if playback is stopped and the last text wasn't "No track"
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                titleExtra = "";
                            }
                        }
                    }
                }
                setTrackTitle(titleExtra);
            } else if (!"com.jalnoto.hq.broadcast.TRACK_CHANGED".equals(action)
                    && "com.jalnoto.hq.broadcast.ERROR".equals(action)) {
                // Show the error message instead of the track title
                String errorText = intent.getStringExtra("com.jalnoto.hq.extra.ERROR_MESSAGE");
                // The error text replaces the title and is stored in statusText. updatePlaybackUi
                // keeps such a text until it becomes "No track" or null.
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache map is synced with the list; any other cache change redraws the list
            if ("com.jalnoto.hq.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                // A LOADED broadcast triggers a fresh sync, and the reference is replaced so that
                // onStop cancels the newest task. Any other cache broadcast only redraws the rows.
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio141985.this;
                cacheTask.execute();
            } else if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows the track info dialog without metadata.
     */
    final class ShowTrackDialogRunnable implements Runnable {
        private final Audio141985 activity;
        private final AudioItem item;

        /**
         * Posted through handler from onPrepareDialog when the asset cannot be opened. Passing
         * DownloadResult.empty() makes showTrackInfo fill in only the item's own title and
         * description.
         */
        ShowTrackDialogRunnable(Audio141985 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.showTrackInfo(item, DownloadResult.empty());
        }
    }

    /**
     * Closes the progress dialog when there's no item to get track info for.
     */
    final class TrackInfoErrorRunnable implements Runnable {
        private final Audio141985 activity;

        /**
         * Posted from onPrepareDialog when no pending item exists. removeDialog therefore runs
         * after that prepare call has returned, not during it.
         */
        TrackInfoErrorRunnable(Audio141985 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(DIALOG_GET_TRACK_INFO);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities, read from a resource array and returned to
        // the base class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        // This activity is the top level in the navigation hierarchy, so it's not a detail activity
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // navHelper is static, so one ParentChecker is shared by every instance of this activity.
        return navHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its localized name for the toast texts. Any value other than
     * the three TYPE_ constants throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * The first argument is a playlist index; callers pass the value held in pendingSoundType. The
     * checks run in order: storage mounted, playlist present, item found, not a live stream, and
     * ringtone only on phone devices. The first failure shows a toast and stops. On success
     * SetRingtoneService receives the item, the assets folder and the type.
     */
    private void setAsSound(int position, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // An out-of-range position yields a null item and the could-not-get toast instead of
            // an exception.
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                // Don't allow setting sounds from live streams
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Don't allow setting a ringtone if this is not a phone device
                if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Start service to set ringtone
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.jalnoto.hq.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.jalnoto.hq.SetRingtoneService.AUDIO_FOLDER", playlist.assetsFolder);
                intent.putExtra("com.jalnoto.hq.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // The device counts as a phone unless the TelephonyManager reports PHONE_TYPE_NONE; a null
        // manager also counts as a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The list travels through the manager's static setCurrentPlaylist, not through the intent. It
     * is set before startService, which delivers the SAVE action asynchronously.
     */
    private void savePlaylist() {
        // Save the expanded list to a file
        Intent intent = new Intent("com.jalnoto.hq.Audio141985.PlaylistManager.action.SAVE", null, this,
                Audio141985_PlaylistManager.class);
        intent.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio141985_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) writing system settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isCachedFilePresent(String fileName) {
        // False when the cache service is unbound or the name is null or empty. Otherwise it
        // checks for the file inside the service's cache directory.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    private boolean isNewHtml(String url) {
        // A null URL is never new. A URL equal to lastBadHtml, the last lookup that returned no
        // metadata, is treated as already tried.
        return url != null && !url.equals(lastBadHtml);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing with back or an outside touch calls
        // cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * soundType here is the track position; it waits in pendingSoundType until the permission
     * outcome is known. If the permission is already held, the sound is set at once and the
     * pending fields are cleared. After an earlier denial, a rationale dialog appears whose OK
     * asks the system. Otherwise the system dialog opens directly. In the last two cases
     * onRequestPermissionsResult completes the request.
     */
    private void requestSoundPermission(int requestCode, int soundType) {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;

        // Check if write permission has been granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The user has previously denied access and should be shown the rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's OK asks the system with pendingRequestCode, which at this
                // point equals requestCode.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining or cancelling clears both pending fields, so a
                                        // later activity result cannot act on stale values.
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show system dialog to obtain permission
                                        ActivityCompat.requestPermissions(Audio141985.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });
                return;
            }
            // Show system dialog to obtain permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Permission was granted previously; set the sound right away
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // Example: long-press row 4 and pick Ringtone with permission held.
                // pendingSoundType is 4, so setAsSound(4, TYPE_RINGTONE) runs.
                setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Clear pending values
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Asks the user to grant write-settings access and opens the system screen for this package.
     * When the user comes back, onActivityResult with REQUEST_CAN_WRITE_SETTINGS continues with
     * requestSoundPermission using the stored pending values. Cancel or back clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int soundType) {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Show system screen to obtain permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" URI names this app, so the settings screen opens on its
                        // entry.
                        intent.setData(Uri.parse("package:com.jalnoto.hq"));
                        startActivityForResult(intent, REQUEST_CAN_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        });
    }

    /**
     * startProgressWhenReady means a spin is still owed. If the menu item exists, the animation
     * starts now and nothing is owed. If not, the flag asks onCreateOptionsMenu to start it once
     * the item is created.
     */
    private void startRefreshSpin() {
        // Relies on onCreateOptionsMenu getting the menu item
        if (refreshMenuItem != null) {
            // The spin is shown by expanding the refresh item's action view; stopRefreshSpin
            // collapses it again.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpin() {
        // Relies on onCreateOptionsMenu getting the menu item
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even when the item is missing, so a later onCreateOptionsMenu does not restart a
        // spin that has already ended.
        startProgressWhenReady = false;
    }

    private void showToast(String messageText) {
        if (messageText != null && messageText.length() > 0) {
            // One Toast is created lazily and reused, so repeated messages replace the shown text.
            // Null or empty text shows nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(messageText);
                toast.show();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get position, also known as track index
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_SHOW_TRACK_INFO:
                    // If we have a playlist and a valid item, show the track info dialog
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // onPrepareDialog reads pendingItem to start the fetch, so it has to
                            // be set before showDialog.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_RINGTONE:
                    if (ringtoneAllowed) {
                        // Write-settings access is checked first. Without it the settings screen
                        // is shown, and the storage-permission step follows in onActivityResult.
                        if (canWriteSettings()) {
                            requestSoundPermission(REQUEST_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermission(REQUEST_SET_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    if (shareAllowed) {
                        // An ACTION_SEND text intent carries the row's description from
                        // describeItem. With no playlist or no item only a toast appears and
                        // nothing is started.
                        Intent intent = null;

                        // If a playlist is set and position is valid, continue
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlaying = describeItem(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            ColorUtils.getDisplayName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType(MIME_TYPE_TEXT_PLAIN);
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(Audio141985.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio141985.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_GET_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            String uri = audioItem.uri;
                            // Download then play: a PLAY intent for AudioService is built with
                            // this position, the playlist id, the manager prefix and the title,
                            // and it is wrapped in a PendingIntent. The cache service receives it
                            // as the autoplay intent with the download request. The intent also
                            // carries a second PendingIntent that can load this playlist from
                            // PLAYLIST_FILENAME.
                            int resultCode = RequestCodes.nextCode();

                            // Keep a reference to the playlist in case the user switches playlists before the
                            // download is complete
                            Playlist postDownloadPlaylist = playlist;

                            String postDownloadTitle = audioItem.title;
                            Intent wrapper = new Intent("com.jalnoto.hq.audio.action.PLAY", null, this,
                                    AudioService.class);
                            wrapper.putExtra("com.jalnoto.hq.extra.TRACK_INDEX", position);
                            wrapper.putExtra("com.jalnoto.hq.extra.PLAYER_TYPE", 0);
                            if (postDownloadPlaylist != null) {
                                wrapper.putExtra("com.jalnoto.hq.extra.PLAYLIST_ID", postDownloadPlaylist.playlistId);
                            }
                            wrapper.putExtra("com.jalnoto.hq.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio141985_PlaylistManager.getPrefix());
                            if (postDownloadTitle != null && !postDownloadTitle.isEmpty()) {
                                wrapper.putExtra("com.jalnoto.hq.extra.TITLE", postDownloadTitle);
                            }
                            // Add an intent to load the playlist if needed
                            Intent loadPostDownloadIntent = Audio141985_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_FILENAME);
                            // Both PendingIntents take fresh codes from RequestCodes.nextCode.
                            // With flags 0, an intent that matches an existing one would return
                            // the existing PendingIntent with its old extras, so distinct codes
                            // keep each download's extras apart.
                            wrapper.putExtra("com.jalnoto.hq.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.nextCode(), loadPostDownloadIntent, 0));
                            PendingIntent postDownloadIntent = PendingIntent.getService(this, resultCode, wrapper, 0);

                            if (postDownloadIntent != null) {
                                // The player may hold another list: it loads this one from the file.
                                savePlaylist();
                                if (cacheService != null) {
                                    cacheService.requestDownload(uri, false, true, postDownloadIntent);
                                } else {
                                    Intent intent = new Intent("com.jalnoto.hq.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.jalnoto.hq.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.jalnoto.hq.extra.AUTOPLAY", true);
                                    intent.putExtra("com.jalnoto.hq.extra.AUTOPLAY_INTENT",
                                            postDownloadIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            // With the cache service unbound, a DOWNLOAD intent starts it with
                            // AUTOPLAY false. Otherwise the bound service downloads the file
                            // directly.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.jalnoto.hq.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalnoto.hq.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.jalnoto.hq.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_STOP_DOWNLOAD:
                    // Stopping a download needs the bound service. Without it the selection is
                    // consumed and nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case CONTEXT_MENU_GET_AND_PLAY:
                // Both groups take the same path as tapping the row.
                case CONTEXT_MENU_PLAY:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when this row is the current index of the list
                        // the service is playing. Otherwise the selection is consumed silently.
                        boolean currentList = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (currentList) {
                            audioService.startIndex = 0;
                            audioService.setShouldPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null) {
                        boolean currentList = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (currentList) {
                            audioService.startIndex = 0;
                            audioService.setShouldPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean refreshListView = false;
                        // On the service's current track, restart seeks to 0 and zeroes the cache
                        // service's size record for the item. On any other row only the size
                        // record is zeroed, and only when the cache service is bound. The rows are
                        // redrawn only after one of these changes.
                        boolean matchListAndAudioService = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (matchListAndAudioService) {
                            audioService.startIndex = 0;
                            audioService.setShouldPlay(false);
                            // Seek to position 0
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemUri(position), 0);
                            }
                            refreshListView = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(position), 0);
                            refreshListView = true;
                        }

                        // Update UI to show change in status
                        if (refreshListView) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DELETE_CACHE:
                    // Deleting goes to the bound service, or otherwise to a DELETE intent that
                    // starts AudioCacheService.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.jalnoto.hq.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalnoto.hq.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Any known group reports the item as handled, even when its guards led to no action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio141985_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate runs its steps in a set order. It inflates and wires the controls, sets up the
        // list, restores the saved state, and then starts the playlist from the manager or from
        // resources. Volume, ad, rotation and colors come last.
        super.onCreate(savedInstanceState);

        // Get the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio141985_activity_title);

        // Music controls are contained within a ViewStub; if it could not be inflated, hide it
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID the inflated root keeps the id from its own layout instead of taking the
        // stub's id.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already cached. The activity is the OnClickListener
        // for all six controls wired here, and onClick dispatches by view ID.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Set prev and next controls
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Set shuffle and repeat mode indicators
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up the player list item collection
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // which lets it skip a full layout pass.
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the theme color as unset. The default from ColorUtils is later shown in share
        // text through getDisplayName.
        if (themeColor == -1) {
            themeColor = ColorUtils.getDefaultColor(this);
        }

        // The local copy becomes true when either the dialog was showing or a fetch was pending,
        // while the field keeps only the saved dialog flag. Both are used to choose the refresh
        // interval below.
        boolean showingTrackInfo;
        // Reads back every key written in onSaveInstanceState, so the key names here must match
        // the ones used there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // If track info was being fetched, treat it as showing
            if (pendingItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restoring the saved title also re-sets statusText through setTrackTitle.
                setTrackTitle(statusText);
            }

            // A spin that was owed before recreation is carried over and started once
            // onCreateOptionsMenu finds the refresh item.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation does not auto-play the track
        // again.
        if (intent != null && savedInstanceState == null) {
            // If a particular track needs to be played, get the index
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is already loading or expanding, for example because an earlier instance
        // started it, no second request is sent. Only the flags and the spinner are set up.
        if (!Audio141985_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable lists go through the manager service and arrive later in
            // PlaylistManagerReceiver. Other lists are built synchronously below and shown at once
            // by refreshList.
            playlistExpandable = Playlist.isExpandable(this, PLAYLIST_TYPES, PLAYLIST_FILES);
            if (playlistExpandable) {
                // The refresh interval is chosen from the two flags. Example: recreated while the
                // info dialog was open or a fetch was pending gives 0, so the saved list is
                // reloaded whatever its age. Otherwise a saved list younger than a day may be
                // reused.
                needRefresh = true;
                // Giving 0 as the refresh interval always reloads the list
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? PLAYLIST_REFRESH_INTERVAL : 0L);
            } else {
                // Build the playlist directly from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Uses the same id and settings as expandPlaylist, so lists built by either path
                // carry the same identity.
                expander.playlistId = PLAYLIST_NAME_IDENTIFIER + "/playlist_6";
                expander = expander.fromResources(this, PLAYLIST_FILES, PLAYLIST_TITLES, PLAYLIST_DESCRIPTIONS,
                        PLAYLIST_TYPES);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getEffectiveShuffleMode();
                expander.repeatMode = getEffectiveRepeatMode();
                // Track the current class to figure out how to go back if needed
                expander.ownerClassName = this.getClass().getName();
                // With a non-expandable list, refreshList runs before any service is bound.
                // refreshList then creates the adapter, but auto-play has to wait for
                // onServiceConnected.
                playlist = expander.getPlaylist();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, the flags are computed here. After
                // recreation they come from the saved state instead.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, PLAYLIST_TYPES, PLAYLIST_FILES);
            }

            // Only an expansion makes the refresh item spin; a plain load does not.
            if (Audio141985_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // While this activity is in front, the hardware volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up banner ad
        AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Record the current rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can be null, in which case rotation stays at -1.
        if (display != null) {
            rotation = display.getRotation();
        }

        // Set controls to the default theme color
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch is available: the background is left as it is and only the text
        // colors are resolved. A real color is stored in toolbarColor and applied as the
        // background of the playback controls.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            // Set the playback control background, if available
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * textColor -1 means the color is resolved from the toolbar_theme attribute. If the theme has
     * no such attribute, primaryColor keeps its previous value, which is initially 0xdfffffff.
     * Play, pause, prev, next, the title and both times use primaryColor; the shuffle and repeat
     * indicators use secondaryColor.
     */
    private void applyThemeColors(int textColor) {
        // Resolve primary icon/text color
        if (textColor == -1) {
            // If the theme has a toolbar theme, resolve it to an actual color
            int iconTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (iconTheme != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, iconTheme));
                primaryColor = textColor;
            }
        } else {
            primaryColor = textColor;
        }

        // Resolve secondary icon/text color
        secondaryColor = primaryColor;
        // secondaryColor starts equal to primaryColor and is replaced by the theme's secondary
        // text color only when a toolbar theme exists.
        int iconTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (iconTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, iconTheme), primaryColor);
        }

        // Update control colors if controls are displayed
        ImageView view;
        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        // Track title and current time
        if ((textView = (TextView) findViewById(R.id.track_title)) != null) {
            textView.setTextColor(primaryColor);
        }
        if ((textView = (TextView) findViewById(R.id.time_current)) != null) {
            textView.setTextColor(primaryColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat indicators
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Total time text
        if ((textView = (TextView) findViewById(R.id.time_total)) != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // The receivers were unregistered while the activity was stopped, and local broadcasts are
        // not kept for later. The manager's status therefore decides what to redo: an EXPANDED
        // status starts a new expansion, and SAVED loads the saved file. Only expandable lists go
        // through the manager.
        if (playlistExpandable) {
            AdManager.refreshAdState();

            // After a restart, a save or load might be pending
            PlaylistStatus status = Audio141985_PlaylistManager.getStatus(this);
            // Example: an expansion finished while the activity was stopped, so the status is
            // EXPANDED and expandPlaylist runs again, now with the receiver registered.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_REFRESH_INTERVAL);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After returning from the write-settings screen, the storage step resumes only if the
        // grant is now present and both pending values are still set. Otherwise they are cleared.
        switch (requestCode) {
            case REQUEST_CAN_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Continue with the storage permission request
                    if (pendingRequestCode != -1 && pendingSoundType != -1) {
                        requestSoundPermission(pendingRequestCode, pendingSoundType);
                    }
                } else {
                    // Clear pending fields if not allowed
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                }
                break;
        }

        // Finally, pass result onto superclass
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // grantResults is empty when the request is interrupted, hence the length checks. The
        // pending fields are cleared whatever the outcome, including for codes passed on to the
        // base class.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear pending request fields
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        // When the base class signals a delayed ad load, the banner is loaded into contentAdLayout
        // again.
        super.onDelayedAdLoad();

        // Set up banner ad
        AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to audio service if not already bound - this is needed to monitor playback
        if (!serviceBound && !serviceBinding) {
            // The flag is set before bindService so that a second onStart, or playTrack, does not
            // bind again before onServiceConnected arrives.
            serviceBinding = true;
            Intent playbackIntent = new Intent("com.jalnoto.hq.audio.action.START", null, this,
                    AudioService.class);
            playbackIntent.putExtra("com.jalnoto.hq.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running. The binding keeps it
            // alive until onStop unbinds.
            bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service to keep the cache states of the list up to date
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Receive notifications from the audio service
        if (audioServiceReceiver == null) {
            // Each receiver is registered only while its field is null, and onStop nulls the field
            // after unregistering. Every start/stop cycle therefore registers each receiver once.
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

        // Receive status updates from the playlist service
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.jalnoto.hq.Audio141985.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.jalnoto.hq.Audio141985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.jalnoto.hq.Audio141985.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.jalnoto.hq.Audio141985.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.jalnoto.hq.Audio141985.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Receive status updates from the cache service
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jalnoto.hq.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.jalnoto.hq.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.jalnoto.hq.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.jalnoto.hq.AudioCache.broadcast.DELETED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Runs with whatever audioService is already known. audioService survives onStop, so after
        // a restart the controls may show real state before the new connection arrives.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on the way out unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio141985_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // cancel(true) stops the sync loop at its next isCancelled check and keeps
            // onPostExecute from running.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds once a bind was asked for, connected or not. serviceBinding is reset with it, so
        // the next onStart binds again.
        if (serviceBound || serviceBinding) {
            // Unbind from playback service so it can be stopped, if needed
            unbindService(playbackConnection);
            // Unbinding a service whose connection has not arrived yet is still valid, because the
            // bind request itself was registered.
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache connection is unbound only if the bind in onStart succeeded.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Null out views in case orientation changes
        trackTitleView = null;
        seekBar = null;

        // Only the spinner stops. needRefresh and the refresh item remain for the next menu
        // creation.
        stopRefreshSpin();
    }

    /**
     * Called before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        // Stop any pending track info attempt
        if (infoTask != null) {
            // Cancelling the fetch and clearing pendingItem abandons a track-info lookup still in
            // progress.
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        // Stops the blink ticks that startBlinking may have scheduled.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the current list scroll position
        saveListPosition();

        // configRetained is set in onRetainCustomNonConfigurationInstance and cleared again on
        // every pause.
        configRetained = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private boolean isPlayingThisPlaylist() {
        // A null playlist or an unbound service gives false. Otherwise isSameAs decides whether
        // the service holds this list.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Save scrolling position for the list.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved, or 0 if no row is fully visible.
            // restoreListPosition scrolls back to it after the next refreshList. The player state
            // and current track are saved alongside it in getPreferences, which is private to this
            // activity class.
            int completelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (completelyVisiblePosition == RecyclerView.NO_POSITION) {
                completelyVisiblePosition = 0;
            }

            // Write the index and player state to shared preferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", completelyVisiblePosition);
                    if (playlist != null) {
                        // Written only with a playlist, so the player state and current track keys
                        // can be missing or stale when none exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entry for the effective mode is checked.
        // SEQUENTIAL checks "off" and any other shuffle mode checks "on". ONE_TRACK and ALL_TRACKS
        // check their entries, and any other repeat mode checks "off".
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null) {
                int id;
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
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
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        // The menu XML is inflated first, and then items are removed or adjusted.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Check if sharing is shown in the action bar
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Hide the refresh item if it is not needed
        if (needRefresh) {
            // refreshMenuItem is captured so that startRefreshSpin can expand it, and a spin owed
            // from before the menu existed starts now. Without needRefresh the item is removed and
            // the reference cleared, so spin requests only set the flag.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpin();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument variant finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called when a menu item has been selected in the ActionBar.
     *
     * @param item The menu item that was selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // The shuffle items leave handled false and so also reach the base class. The repeat items
        // count as handled only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.refresh:
                // Save the current list position so it can be restored once the playlist is refreshed
                saveListPosition();

                // The position is saved first so that refreshList can scroll back once the
                // expanded list arrives.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.goto_current_track:
                // This item only shows a toast; it does not scroll to any track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                // Stopping needs a service; without one the item is still reported as handled.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Figure out a String to share
                String nowPlaying = "";
                // The text is chosen in order. First comes the service's now-playing text, unless
                // it reads "No track", plus a shareable URI. Next comes the description of the
                // list's current item. Last comes a generic line with the theme color's display
                // name. Example: now-playing "Song" with shareable URI u gives
                // listening_to("Song") + " " + u.
                if (audioService != null && audioService.hasActiveTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    // Add the stream or file URI so the recipient can listen too
                    AudioItem audioItem = audioService.getCurrentItem();
                    // The URI is appended even when the now-playing text is empty, and in that
                    // case without a leading space.
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        // Insert a leading space if needed
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when no service track is active and the list has a current index.
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = describeItem(audioItem);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ColorUtils.getDisplayName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(MIME_TYPE_TEXT_PLAIN);
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The result is always wrapped in listening_to. Example: title "T", artist "A", year "Y" and
     * no album give "T (A, Y)", plus " " and the URI if hasShareableUri. An empty title uses the URI
     * alone.
     */
    private String describeItem(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                // Get the other fields and see if they are empty
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // If all are empty, skip the description
                if (haveArtist || haveAlbum || haveYear) {
                    // Example: no artist, album "B", year "1999" gives "T (B, 1999)". Artist "A"
                    // alone gives "T (A)". With none of the three the title stands alone.
                    nowPlaying = title + " (";
                    if (haveArtist) {
                        nowPlaying += artist;
                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlaying += album;
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                // Check if URL should be shown
                if (audioItem.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                // Without a title the URI is used whether it is shareable or not. A null or empty
                // URI leaves the text empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Indicate that we are in the middle of a configuration change
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstance) {
        // Writes the dialog, refresh and title state that onCreate reads back. The keys here must
        // match the ones in onCreate.
        super.onSaveInstanceState(savedInstance);

        if (pendingItem != null) {
            savedInstance.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstance.putString("LastBad7Html", lastBadHtml);

        // If the app is showing track info dialog, save the scroll position
        savedInstance.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the dialog's ScrollView only while the dialog is
        // showing. Otherwise the key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstance.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstance.putString("TrackInfoTitle", trackInfoTitle);
        savedInstance.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstance.putString("TrackInfoArtist", trackInfoArtist);
        savedInstance.putString("TrackInfoYear", trackInfoYear);
        savedInstance.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstance.putString("TrackInfoDescription", trackInfoDescription);

        // Saving the refresh flags lets a recreated activity rebuild the refresh item and keep an
        // unfinished spin.
        savedInstance.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstance.putBoolean("NeedRefreshAction", needRefresh);
        savedInstance.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstance.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstance) {
        super.onRestoreInstanceState(savedInstance);
    }

    /**
     * Restore the scrolling position of the list.
     */
    private void restoreListPosition() {
        // Scrolls to the index stored by saveListPosition, or 0 if none was stored. refreshList
        // calls it after the adapter has received the new list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scroll the index back into view
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs are created once per id and then reused, and onPrepareDialog refreshes
        // them before each showing. removeDialog discards the instance so the next showDialog
        // creates it again.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its fields and its ScrollView.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Closing by OK or by cancel clears the flag that onPrepareDialog
                                // and the saved state rely on.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch, forgets the item and
                        // discards the dialog. If no task is running, the dialog simply closes.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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
     * Fills in the track info dialog, or starts fetching the track info for the pending item.
     *
     * @param id     The dialog ID to prepare.
     * @param dialog Dialog instance to prepare.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The optional sections are artist, album, year, the trackInfoShoutcast block and
                // description. Each one shows its heading, divider and text together only when its
                // string is non-empty. The title is always filled, falling back to
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    // Title section
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    // Artist section
                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    // Album section
                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    // Year section
                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast section
                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    // Description section
                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so that it runs after layout, when the
                            // ScrollView knows its content height; a scroll before that would be
                            // clamped to zero.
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
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.GONE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO:
                // A live stream fetches HTML metadata from its URI unless that URI failed last
                // time. An asset is opened as a file descriptor under the playlist's assets
                // folder. Any other track is fetched remotely by URI. A null pendingItem only
                // removes the progress dialog.
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // Only do the HTML lookup if the URL has changed
                        String url = item.uri;
                        // Example: the last lookup for URI u returned nothing, so lastBadHtml is
                        // u. Asking again for u skips the fetch and shows the dialog from the item
                        // alone.
                        if (isNewHtml(url)) {
                            // Keep a reference to the AudioItem being fetched so it survives an orientation change
                            pendingItem = item;

                            // infoTask keeps the running task so that onDestroy and the progress
                            // dialog's cancel listener can cancel it.
                            AudioLoadCallback callback = new AudioLoadCallback(this, item);
                            HtmlFetchTask fetchTask = new HtmlFetchTask(callback);
                            infoTask = fetchTask;
                            fetchTask.execute(url);
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        // Keep a reference to the AudioItem being fetched so it survives an orientation change
                        pendingItem = item;

                        // Local and remote files share an AudioInfoCallback, while live streams
                        // use AudioLoadCallback.
                        AudioInfoCallback callback = new AudioInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetFetchTask task = new AssetFetchTask(callback);
                            infoTask = task;

                            try {
                                String trackUri = item.uri;
                                String tempFolder = playlist != null ? playlist.assetsFolder : null;
                                // Example: assetsFolder "audio" and uri "a.mp3" open
                                // "audio/a.mp3"; a null or empty folder opens "a.mp3".
                                String filePath = tempFolder != null && !"".equals(tempFolder)
                                        ? tempFolder + "/" + trackUri : trackUri;
                                // openFd throws for assets stored compressed in the package. Such
                                // a failure lands in the catch below and shows the plain dialog.
                                AssetFileDescriptor descriptor = getAssets().openFd(filePath);
                                task.execute(descriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // The fetch state is cleared before posting, and the plain
                                    // dialog is shown after this prepare call has returned.
                                    handler.post(new ShowTrackDialogRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        // Posted so that the progress dialog is removed only after it has finished
                        // preparing.
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the fetch state once the track info callback has the result, as showTrackInfo does.
     */
    @Override
    void clearPendingTrackInfo() {
        // Leaves both dialogs as they are; only the fetch state is dropped.
        infoTask = null;
        pendingItem = null;
    }

    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // The fetch state is cleared at once. The dialog work is posted to handler, which was
        // created on the main thread with the activity, so the dialogs always change there.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // Example: item title "Radio" with song title "Tune" gives "Radio", two line
                    // separators, then "Tune". An empty song title leaves the item title alone.
                    if (result != null && result != DownloadResult.empty()) {
                        String newline = System.getProperty("line.separator");

                        // Append the stream title, if any
                        String titleText = result.getSongTitle();
                        if (titleText.length() > 0) {
                            trackInfoTitle = item.title + newline + newline + titleText;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // streamStatus 0 reads as offline and any other value as online. The
                        // listener counts and bitrate are formatted into the status block one per
                        // line.
                        String status = getString(result.streamStatus != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners, result.currentListeners,
                                result.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, result.bitrate);

                        // Show the shoutcast status
                        trackInfoShoutcast = status + newline + listeners + newline + peakListeners + newline
                                + maxListeners + newline + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so that their sections stay hidden. The
                    // description comes from the item, and the scroll is reset so the new dialog
                    // opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog because onPrepareDialog fills the fields
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // Recorded only after a lookup without metadata, so isNewHtml skips the next
                    // fetch for the same URI. A successful lookup leaves the previous value.
                    if (result == null || result == DownloadResult.empty()) lastBadHtml = item.uri;
                }
            });
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position yields an empty menu. Every entry uses the position as its item ID
        // and an action constant as its group ID, which onContextItemSelected decodes.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_SHOW_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Check whether to set ringtone
            if (ringtoneAllowed && isPhoneDevice()) {
                // The ringtone entry appears only on phone devices, matching the check in
                // setAsSound.
                menu.add(CONTEXT_MENU_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            // Check whether to set notification sound
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            // Check whether to set alarm sound
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            // Check whether to share file
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    private void startBlinking() {
        // Starting is left to BlinkTimer, which runs the blink Runnable defined above.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Stops only when the time view exists. The time is left visible in whichever phase the
        // blinking stopped.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // The seek bar is looked up again if onStop cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateIndicators() {
        // Both indicators show the effective modes, which come from preferences first.
        updateShuffleIndicator(getEffectiveShuffleMode());
        updateRepeatIndicator(getEffectiveRepeatMode());
    }

    /**
     * Hands the new playlist to the audio service, keeping the track the service is on.
     */
    private void syncServicePlaylist(Playlist newList) {
        // Keeps the service on the same track when the list is replaced. If the service list is
        // not equal to the current playlist but is the same playlist, the index comes from the
        // service's own current index. When that index is -1 or points at a different item than
        // the service's current one, the current item is searched in newList, first as an item and
        // then by its URI. A service list that is not the same playlist returns without any
        // change.
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetComparison();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newList)) {
                        return;
                    }
                    // Example: the service list's current index is 2 and its item 2 is the
                    // service's current item, so newList is set to index 2. If the service reports
                    // -1, the current item's position in newList is used instead.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Try and find the right track by comparing the current item, then its URI
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newList.indexOfItem(item);
                            if (index == -1) {
                                index = newList.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves newList's own current index as it
                    // is.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // Whenever the service had a list, its playback state is copied, even when the
                // lists were equal.
                newList.playbackState = audioService.getPlaybackState();
            }
            // A service without a list receives newList as it is, with no matching.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    private SharedPreferences getPrefs() {
        // A preference file by name, so the modes saved here apply across launches and to any code
        // using the same name.
        return getSharedPreferences("com.jalnoto.hq.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // A missing key falls back to SEQUENTIAL. A stored string that is not an enum name makes
        // valueOf throw.
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        // The saved preference wins. The playlist and then the service are consulted only when the
        // preferences are null, with SEQUENTIAL as the last resort.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getEffectiveRepeatMode() {
        // Same fallback order as the shuffle mode, ending with OFF.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        // Set the playlist mode
        if (playlist != null) {
            // Turning shuffle on reshuffles the activity's list. Turning it off only changes the
            // mode, so the order is not restored here.
            playlist.shuffleMode = newMode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Also update the playlist of the audio service
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only if its order differs from the activity's
                // list. A list object shared by both was just shuffled above and is not shuffled
                // twice.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator, preference and toast follow after both lists have been updated.
        updateShuffleIndicator(newMode);

        // Save the new shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", newMode.name());
                edit.commit();
            }
        }

        // Finally, show the Toast message
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        // Set the playlist mode
        if (playlist != null) {
            // Unlike shuffle, the service is told through its own setRepeatMode instead of by
            // editing its list.
            playlist.repeatMode = newMode;
        }
        // Set repeat mode of service accordingly
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        updateRepeatIndicator(newMode);

        // Save the new repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", newMode.name());
                edit.commit();
            }
        }

        // Finally, show the Toast message
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updatePlayPauseButtons(boolean showPause) {
        // Pause is shown only when asked and the service is on this playlist; otherwise play is
        // shown. When both buttons exist, exactly one of them is visible afterwards.
        boolean show = showPause && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            // OFF uses the plain icon in secondaryColor, ONE_TRACK the repeat-one icon in
            // primaryColor, and ALL_TRACKS the plain icon in primaryColor. The filter set after
            // the switch decides the final tint.
            switch (newMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            // SHUFFLE keeps the current drawable and only tints it with primaryColor. SEQUENTIAL
            // and the default branch reset the icon and tint it with secondaryColor.
            switch (newMode) {
                case SEQUENTIAL:
                    // Inactive shuffle uses the secondary color
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    // Active shuffle uses the primary color
                    color = primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlaybackUi() {
        // Two outcomes. When the service is on this playlist, the seek bar is enabled and set to
        // the duration, the times are shown, a one-second updater starts while playing, and a seek
        // listener is attached. Otherwise everything is disabled and zeroed, "No track" is shown,
        // blinking stops and the rows are redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasActiveTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view was cached, no
                    // text was set, or it says "No track". An error message shown by
                    // AudioServiceReceiver is therefore kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 means the position is unknown and is shown as 0 and 0:00. The same rule
                    // applies to the duration below.
                    int position = audioService.getCurrentPosition();
                    String currentTimeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTime(currentTimeText);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Keep the progress updated while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one each time this branch runs.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek. The progress updater's own setProgress calls
                        // arrive with fromUser false and do not loop back into seekTo. The time
                        // label moves even when the service is on another list.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Pause is shown only while the service reports that it is playing.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Without a service on this playlist the bar is disabled so that drags cannot seek.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void expandPlaylist() {
        // The manager receives the track arrays as resource IDs in the intent and the playlist
        // settings through a builder playlist passed via the shared static setCurrentPlaylist.
        // SAVE_AFTER_EXPANDING makes it save to PLAYLIST_FILENAME. The result arrives as
        // PLAYLIST_EXPANDED, which stops the spin started here.
        Intent expandIntent = new Intent("com.jalnoto.hq.Audio141985.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio141985_PlaylistManager.class);
        // Create a new Playlist builder with the current modes for the expander service
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Uses the same id as the resource-built list in onCreate.
        builder.playlistId = PLAYLIST_NAME_IDENTIFIER + "/playlist_6";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        // Track the current class to figure out how to go back if needed
        builder.ownerClassName = this.getClass().getName();
        // Save the playlist reference in the variable shared with the playlist manager
        Audio141985_PlaylistManager.setCurrentPlaylist(builder.getPlaylist());
        // Pass in the raw resource array IDs
        expandIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILES_RES_ID", PLAYLIST_FILES);
        expandIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.TITLES_RES_ID", PLAYLIST_TITLES);
        expandIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                PLAYLIST_DESCRIPTIONS);
        expandIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.TRACK_TYPES_RES_ID", PLAYLIST_TYPES);
        // Save the list after expanding it
        expandIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Because of this flag, onStop skips its own save while the manager is expanding.
        expandIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Make the refresh action item spin
        startRefreshSpin();
    }

    private void refreshList() {
        // Before setContentView has given a RecyclerView there is nothing to fill.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on first use and afterwards receives each new list through
        // setPlaylist, so row views are reused.
        if (recyclerView.getAdapter() == null) {
            // this is passed three times, as the Context, the ItemClickListener and the
            // ContextMenuListener this class implements.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio141985));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Restore the list position
        restoreListPosition();

        // If there is something to play, start the requested track
        if (playlist != null && audioService != null) {
            // Auto-play is attempted only when both the list and the service exist; otherwise the
            // requests wait for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // A request plays only if the service is preparing, or paused on a different
                // playlist. Example: AutoPlayTrack=2 with the service stopped is neither, so
                // nothing plays, yet autoPlayTrack still becomes -1.
                if (audioService.isPreparing() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isPreparing() || audioService.isPaused() && !samePlaylist) {
                        // Start over at the beginning of the list
                        playTrack(0);
                    }
                } else {
                    // Nothing requested: return early, leaving autoPlayPending untouched.
                    return;
                }
            }

            // Reached only after a request was handled, whether or not it played.
            autoPlayPending = false;
        }
    }

    private void loadPlaylist(long refreshInterval) {
        // The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver call expandPlaylist.
        Intent loadIntent = new Intent("com.jalnoto.hq.Audio141985.PlaylistManager.action.LOAD", null, this,
                Audio141985_PlaylistManager.class);
        loadIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // A saved list older than this is reloaded
        loadIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshInterval);
        startService(loadIntent);
    }

    private void setCurrentTime(String timeDisplay) {
        // Update the current time text field, if available
        if (currentTimeView == null) {
            // Looked up once and cached until the view is found.
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeDisplay);
        }
    }

    private void setTotalTime(String timeDisplay) {
        // Update the total time text field, if available
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeDisplay);
        }
    }

    private void setTrackTitle(String title) {
        // statusText records every title, including empty and error texts. The Stopped and
        // NOW_PLAYING checks compare it with "No track", and it is saved with the instance state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    public void onClick(View v) {
        // Play hands the activity's list to the service and plays its current index, or 0 without
        // a list. Prev and next go through the service when it is on this playlist; otherwise they
        // move the list's own current index and redraw the rows. Shuffle toggles, and repeat
        // cycles OFF, ONE_TRACK, ALL_TRACKS, OFF with a toast at each step.
        if (v != null) {
            // Pressed a player button?
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Send intent to start playing the current track
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        // The list's current index, not a tapped row, decides which track plays.
                        playIntent.putExtra("com.jalnoto.hq.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.jalnoto.hq.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // When the service is on another list, prev changes only this list's current
                    // index and starts no playback.
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                        startService(prevIntent);
                    } else {
                        // Control playlist itself
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        // Control playlist itself
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                    // The toggle starts from the effective mode, so it follows the saved
                    // preference even when the list holds another mode.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                    // Example: from ONE_TRACK a tap moves to ALL_TRACKS and shows
                    // repeating_all_songs.
                    switch (repeatMode) {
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
                    break;
            }
        }
    }

    private void playTrack(int position) {
        // Always set the current track in the playlist first
        if (playlist != null) {
            // The index is set on the list first, so that both the adapter and the service see the
            // new current track.
            playlist.setCurrentIndex(position);
        }

        // Playback starts only when the adapter has an item at this position and a service
        // reference exists.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            // Make sure the list in the player service is kept in sync with the activity's list
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setShouldPlay(false);
            // Start playback
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The PLAY intent carries only the index, and the list is given to the service
            // directly above.
            intent.putExtra("com.jalnoto.hq.extra.TRACK_INDEX", position);
            startService(intent);

            // Clear the current title view so it is looked up again
            trackTitleView = null;
            // Bind now to get updates
            if (!serviceBound) {
                // If the connection is not up yet, playTrack binds with the PLAY intent and
                // returns. onServiceConnected then refreshes the UI.
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
}
