/*
 * Runs a music player screen that shows one playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloaded copies, and keeps its buttons, seek bar and
 * title in step with local broadcasts from both services and from Audio141955_PlaylistManager. The
 * playlist is either built straight from resource arrays or, when Playlist.isExpandable says so,
 * loaded or expanded by the manager service, which hands it back through getSharedPlaylist plus a
 * broadcast. Binding and receiver registration happen in onStart and are undone in onStop, so any
 * method that touches audioService, cacheService or the receivers must cope with them being null.
 * Context-menu actions set ringtones through a settings-write and storage-permission flow, drive
 * cache downloads and deletions, or fetch track details by showing progress dialog 3, which in
 * turn opens info dialog 2.
 */
package com.jalnoto.hq;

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
 * The activity is its own click listener for the transport buttons and its own PlaylistAdapter
 * item-click and context-menu listener, which is why refreshList passes this three times to the
 * adapter constructor.
 */
public class Audio141955 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Each receiver field is created and registered in onStart only while null, and unregistered
     * and set back to null in onStop, so a non-null field means the receiver is currently
     * registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * The list on screen. It can be replaced by the manager's loaded list, or by the service's own
     * instance when isSameAs matches, and isPlaylistPlaying compares it with whatever list the
     * service holds.
     */
    private Playlist playlist;
    /**
     * 0xffffffff marks the colour as unset; onCreate swaps it for ColorUtils.getDefaultColor, and
     * share text falls back to that colour's display name.
     */
    int accentColor = 0xffffffff;
    /**
     * When true, the first track is played once the service and the list are both ready; onCreate
     * always resets it to false, and onServiceConnected or refreshList clear it after use.
     */
    private boolean autoPlayFirst;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is set only for expandable
     * playlists and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh-animation request made before the menu existed, so onCreateOptionsMenu can
     * start the animation once refreshItem is found.
     */
    private boolean startRefreshWhenReady;
    /**
     * Null whenever the menu is not built yet or has no refresh action; startRefreshAnimation and
     * stopRefreshAnimation check it before use.
     */
    private MenuItem refreshItem;
    private boolean playlistExpandable;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * Vertical scroll of the track-info dialog; onSaveInstanceState captures it while the dialog
     * is showing, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    private SeekBar seekBar;
    private TextView titleView;
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * True while info dialog 2 should be visible. It is saved across recreation and cleared by the
     * dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Track-info fields fill dialog 2 section by section; an empty or null field hides its
     * section, and all of them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Uri of the last live stream whose metadata fetch gave no result. isNewHtml skips a second
     * fetch for the same uri, and the field is volatile because result callbacks and the main
     * thread both touch it.
     */
    volatile String lastBadHtml;
    /**
     * The running fetch behind progress dialog 3; it is cancelled when that dialog is cancelled or
     * the activity is destroyed, and set to null when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched. It is parcelled into the saved state, so a recreated
     * activity sees fetchPending and shows dialog 3 again.
     */
    AudioItem pendingTrackItem;
    private View trackInfoView;
    /**
     * Pending ringtone request: type 1 is ringtone, 2 notification and 3 alarm, with position as
     * the list index; -1 in either field means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both tints are rewritten by applyColors from the toolbar theme or swatch; the shuffle and
     * repeat icons use activeColor when on and inactiveColor when off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * serviceBound turns true in onServiceConnected; binding covers the gap between bindService
     * and that callback, so onStart does not bind twice and onStop unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean binding = false; // started but not connected yet
    private AudioService audioService;
    private AudioCacheControl cacheControl;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Turns AudioService broadcasts into seek bar, title, play/pause and blink updates for this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The early return covers every action, errors included, whenever the service is not
            // bound or holds a different list.
            if (!isPlaylistPlaying()) {
                // ignore broadcasts that aren't about the current playlist
                return;
            }
            if ("com.jalnoto.hq.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.jalnoto.hq.extra.STATE");
                intent.getIntExtra("com.jalnoto.hq.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws if the STATE extra is missing or is not a PlaybackState
                // name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is starting, so the title comes from the service and the
                    // progress and current time go back to zero.
                    case Preparing:
                        if (Audio141955.this.audioService != null) {
                            String title = Audio141955.this.audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it is not already the no-track
                        // placeholder, so the placeholder stays visible once set.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused is the one state that starts the blinking current time; every other
                    // handled state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after each state change so row markers follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.jalnoto.hq.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio141955.this.seekBar != null) {
                    // The SEEK_POSITION extra defaults to 0, and the same number drives both the
                    // bar and the formatted current time.
                    int position = intent.getIntExtra("com.jalnoto.hq.extra.SEEK_POSITION", 0);
                    Audio141955.this.seekBar.setProgress(position);
                    Audio141955.this.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.jalnoto.hq.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.jalnoto.hq.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no-track string. Non-empty text is blanked
                // when the service reports Stopped and the title is not already the placeholder;
                // for example, a late "Song A" after a stop shows "" rather than the old track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Audio141955.this.audioService != null &&
                        (Audio141955.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.jalnoto.hq.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.jalnoto.hq.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.jalnoto.hq.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {}

        /**
         * A loaded cache map starts the sync; any other cache change redraws the list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each LOADED broadcast replaces the field with a new task; onStop cancels only the
            // task the field holds at that time.
            if ("com.jalnoto.hq.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio141955.this;
                cacheSyncTask.execute();
            } else {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.jalnoto.hq.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jalnoto.hq.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager service's load, expand and error results to this screen's playlist and
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalnoto.hq.Audio141955.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out before playlist is replaced, so it compares the service's
                // list with the old playlist. It is true when the service has no list or already
                // plays this one.
                boolean playerUsesList = Audio141955.this.audioService != null &&
                    (Audio141955.this.audioService.getPlaylist() == null || Audio141955.this.audioService.getPlaylist().isSameAs(Audio141955.this.playlist));
                // Repeat and shuffle are read from the preferences and forced onto the loaded
                // list, so they follow the user's saved choice rather than whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands results over through this static, so the broadcast itself
                // carries no playlist.
                Playlist loadedList = Audio141955_PlaylistManager.getSharedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronising runs before refreshList so the adapter sees the player's
                    // current index. The field is assigned just above, so playlist and the
                    // argument are the same object here.
                    synchronizePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the loaded list back through the manager's SAVE action;
                    // savePlaylistToFile also publishes this list as the shared playlist again.
                    savePlaylistToFile();

                    // Only a service that was already using this list gets the new instance, so
                    // playback of some other list is left alone.
                    if (playerUsesList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();

                    // After a reload the paused state has to show again, because the blink is not
                    // part of the list data.
                    if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.jalnoto.hq.Audio141955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved list, the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.jalnoto.hq.Audio141955.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED but with no save or seek bar update, since the
                // expand request already asks the manager to save afterwards.
                boolean playerUsesList = Audio141955.this.audioService != null &&
                    (Audio141955.this.audioService.getPlaylist() == null || Audio141955.this.audioService.getPlaylist().isSameAs(Audio141955.this.playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio141955_PlaylistManager.getSharedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    synchronizePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playerUsesList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The refresh animation stops even when no list came back.
                stopRefreshAnimation();
            } else if ("com.jalnoto.hq.Audio141955.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.jalnoto.hq.Audio141955.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A status name the PlaylistStatus enum does not know would make valueOf throw;
                // only ERROR_EXPANDING has an effect, which is to end the refresh animation.
                String statusName = intent.getStringExtra("com.jalnoto.hq.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Joins this activity to AudioService; the list exchange below decides whose Playlist instance
     * both sides share.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder svc)
        {
            // The service is reached through the binder's serviceReference, and the checks that
            // follow allow get() to return null.
            audioService = (AudioService) ((ServiceBinder) svc).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist playerList = audioService.getPlaylist();
                // An idle player with no list, or an empty one, receives this screen's playlist,
                // with retries reset and auto-resume off.
                if (playerList == null || playerList.size() == 0) {
                    // give player a copy of the active playlist
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    // When the player already plays this list, the activity and adapter adopt the
                    // service's instance so that index changes on either side are seen by both.
                    if (playlist.isSameAs(playerList)) {
                        // set playlist in the service to the currently playing list
                        playlist = playerList;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerList);
                        }
                    }
                }
                // A pending track from the launch intent takes priority over autoPlayFirst, and
                // each is consumed once. If playlist is still null here, refreshList consumes it
                // later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Joins this activity to AudioCacheService; on connect it picks the shared cache file, asks
     * the service to merge in and delete the older per-activity file, then starts a sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder svc)
        {
            Audio141955.this.cacheService = (AudioCacheService) ((ServiceBinder) svc).serviceReference.get();
            cacheBound = true;
            Audio141955.this.cacheService.setCurrentFilename("audio_cache.dat");
            Audio141955.this.cacheService.requestMergeAndDelete("Audio141955_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio141955.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            Audio141955.this.cacheService = null;
        }
    };

    /**
     * Each tick toggles the current-time view between visible and invisible; blinkVisible flips
     * only while that view exists, so the phase does not drift when the view is missing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;
    /**
     * Created on the main thread with the activity, so posting to it moves fetch results from
     * background callbacks onto the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index taken from the launch intent's AutoPlayTrack extra; -1 means none, and it goes
     * back to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Refreshes progress once a second while the service plays, and stops rescheduling itself as
     * soon as isPlaying is false.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && Audio141955.this.seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position; the time then shows 0:00 while the bar is
                // handed -1, which ProgressBar clamps to its minimum.
                if (position != -1) {
                    Audio141955.this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    Audio141955.this.seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (Audio141955.this.audioService.isPlaying()) {
                    Audio141955.this.seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Background pass that matches each playlist item's cache record against the files on disk and
     * against the player's current item, and returns a Boolean saying whether anything was
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio141955 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;
            // Without both a list and a bound cache service there is nothing to check, and the
            // task returns false.
            if (activity.playlist != null && activity.cacheService != null) {
                // Global cache settings: cachingAll decides whether cached files count as valid at
                // all, and enqueuingAll lets queued downloads restart.
                boolean cachingAll = CachePreferences.isCacheAllDownloads();
                boolean enqueuingAll = CachePreferences.isQueueDownloadEnabled();
                int len;
                if (activity.audioService != null) {
                    // activePlaylist tells whether the player holds this list; playing and
                    // streaming marks are kept only for its current item.
                    boolean activePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the player is on another list, AudioItem.empty() is the comparison item
                    // for isPlayingItem.
                    AudioItem playingItem = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            // Computed before the cache lookup because the playback-state block
                            // below needs it even for items with no cache record.
                            boolean isPlayingItem = item.isSameTrack(playingItem);
                            if (activity.cacheService.containsItem(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                                // The cached flag survives only when caching-all is on and the
                                // file exists. For example, with caching-all off, every flagged
                                // item loses its flag and updated becomes true.
                                if (cacheItem.cached) {
                                    boolean valid = cachingAll && activity.cacheFileExists(cacheItem.fileName);
                                    if (!valid) {
                                        activity.cacheService.setItemFlag(itemUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean valid = cachingAll && activity.cacheFileExists(cacheItem.fileName);
                                    if (valid) {
                                        activity.cacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // The state comes from the CacheItem fetched above, before any
                                // setItemStatus call in this pass.
                                CacheItem.CacheState savedStatus = cacheItem.state;
                                // Queued items restart only when queued downloads are enabled, the
                                // item is cacheable and it is not a live stream.
                                if (enqueuingAll && savedStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.trackType.isLiveStream()) {
                                            activity.cacheService.downloadFile(item.uri);
                                        }
                                    }
                                } else if (savedStatus == CacheItem.CacheState.PLAYING || savedStatus == CacheItem.CacheState.STREAMING) {
                                    if (!activePlaylist || !isPlayingItem) {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The player's current item gets STREAMING, PLAYING or PAUSED from the
                            // live service state, whether or not it already had a cache record.
                            if (activePlaylist && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player bound, only the file checks run and no playback marks are
                    // touched.
                    len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.cacheService.containsItem(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                                if (cacheItem.cached) {
                                    boolean valid = cachingAll && activity.cacheFileExists(cacheItem.fileName);
                                    if (!valid) {
                                        activity.cacheService.setItemFlag(itemUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean valid = cachingAll && activity.cacheFileExists(cacheItem.fileName);
                                    if (valid) {
                                        activity.cacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.cacheService;
            }
            // The flag is boxed as a Boolean for onPostExecute.
            return updated;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only when the pass changed a record and the task was not
            // cancelled, for example by onStop.
            Boolean updated = (Boolean)result;
            if (!isCancelled()) {
                if (updated && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Be sure to call the super class.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio141955_activity_title);

        // View.NO_ID leaves the inflated root with the id from its own layout instead of
        // assigning a new one.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are kept in fields; updatePlayPauseButtons repeats the lookup lazily if they
        // are still null.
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The code assumes R.id.recycler exists; many later methods use recyclerView without a
        // null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The colour is replaced only while it still holds the unset sentinel.
        if (accentColor == 0xffffffff) {
            accentColor = ColorUtils.getDefaultColor(this);
        }

        // fetchPending is true when a track-info fetch was running at save time; it forces a fresh
        // playlist load below.
        boolean fetchPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) fetchPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Scroll defaults to 0 when the key is absent.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the saved status text puts the last title back at once, before the service
            // connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startRefreshWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The AutoPlayTrack extra is honoured only on a fresh launch, so a recreated activity does
        // not replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // There are three paths: when the manager is idle and the list is expandable, load the
        // saved file; when it is idle and not expandable, build the list from resources at once;
        // when it is busy, wait for its broadcast.
        if (!Audio141955_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio141955_track_types, R.array.Audio141955_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 ms when track info is involved, to force a reload, and
                // 86400000 ms, which is 24 hours, otherwise.
                loadPlaylist(showingTrackInfo || fetchPending ? 0 : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The playlist id and owner class name set here match those used by
                // expandPlaylist.
                expander.playlistId = "Audio141955/playlist_7";
                expander = expander.fromResources(this, R.array.Audio141955_track_files, R.array.Audio141955_track_titles,
                                R.array.Audio141955_track_descriptions, R.array.Audio141955_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.getPlaylist();
                refreshList();
            }
        } else {
            // On recreation these flags were already restored from the bundle, so they are only
            // worked out on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio141955_track_types, R.array.Audio141955_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If an expansion is still running, the animation is requested; startRefreshAnimation
            // defers it until the menu exists.
            if (Audio141955_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Handle volume keys.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is only stored in lastRotation.
            lastRotation = display.getRotation();
        }

        // The sentinel asks applyColors to use the toolbar theme's text colours until a swatch
        // arrives.
        applyColors(0xffffffff);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    setRingtoneWithPermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The list scroll is saved here, and restoreScrollPosition reads it back after the next
        // refreshList.
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refreshAdState();
            PlaylistStatus status = Audio141955_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on each start so a changed preference takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // The binding flag stops a second bindService while the first is still waiting for
        // onServiceConnected.
        if (!serviceBound && !binding) {
            binding = true;
            Intent intent = new Intent("com.jalnoto.hq.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jalnoto.hq.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService reports whether the bind started, and onStop unbinds only when this is true.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            // All four local receivers use CATEGORY_DEFAULT filters on LocalBroadcastManager, so
            // they only hear broadcasts sent inside this app process.
            IntentFilter filter = new IntentFilter("com.jalnoto.hq.broadcast.STATE_CHANGED");
            filter.addAction("com.jalnoto.hq.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalnoto.hq.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalnoto.hq.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalnoto.hq.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalnoto.hq.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalnoto.hq.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalnoto.hq.Audio141955.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalnoto.hq.Audio141955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalnoto.hq.Audio141955.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalnoto.hq.Audio141955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalnoto.hq.Audio141955.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalnoto.hq.AudioCache.broadcast.LOADED");
            filter.addAction("com.jalnoto.hq.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.jalnoto.hq.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.jalnoto.hq.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // Called before the service connects, so it usually shows the no-track placeholder until
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    /*
    ** Called when your activity's options menu needs to be created.
    */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With showShareAction on, the share item is pinned to the toolbar with its icon;
        // otherwise it is removed.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // When the refresh action is kept, any animation requested before the menu existed is
        // started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startRefreshWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /*
     * Called right before your activity's option menu is displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu item matching the saved mode is checked each time the menu opens; any
        // shuffle mode other than SEQUENTIAL checks the "on" item.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode savedMode = getShuffleMode();
                MenuItem menuOption = shuffleMenu.findItem(savedMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuOption != null) {
                    menuOption.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode savedMode = getRepeatMode();
                int menuId;
                // A repeat mode not listed falls back to the "off" item.
                switch (savedMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuOption = repeatMenu.findItem(menuId);
                if (menuOption != null) {
                    menuOption.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /*
    ** Builds the context menu for the track at the given position.
    */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Positions outside the playlist, such as headers or footers, get no menu at all.
        if (playlist == null || !playlist.isValidIndex(position)) {
            // ignore long click on header or footer
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Each group id picks an action and the item id carries the list position;
            // onContextItemSelected reads them back that way. Track info appears only when the
            // item exists.
            menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only on devices with a phone radio; notification, alarm and share
        // depend on their flags alone.
        if (showRingtoneMenu && isCellularCapable()) {
            menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationMenu) {
            menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmMenu) {
            menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareMenu) {
            menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /*
    ** Called when a context menu option for the specified MenuItem is selected.
    **
    ** Return false to allow normal context menu processing to proceed, true to consume it here.
    */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position was stored as the menu item id, so -1 means the item did not come from a
        // row.
        int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }
        int type = item.getGroupId();
        // onCreateItemContextMenu here adds groups Menu.FIRST to FIRST + 3 and FIRST + 5; groups
        // 11 to 19 are handled with the same position-as-item-id convention.
        switch (type) {
            // Each ringtone-type group goes straight to the storage step when settings can be
            // written, and first asks for write access otherwise.
            case Menu.FIRST:
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, pos);
                    } else {
                        requestWriteSettings(1, pos);
                    }
                }
                break;
            case Menu.FIRST + 1:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, pos);
                    } else {
                        requestWriteSettings(2, pos);
                    }
                }
                break;
            case Menu.FIRST + 2:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, pos);
                    } else {
                        requestWriteSettings(3, pos);
                    }
                }
                break;
            case Menu.FIRST + 3:
                if (showShareMenu) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            // Empty text falls back to the listening-to string built from the
                            // accent colour's display name.
                            String statusText = formatListeningTo(audioItem);
                            if (statusText.length() == 0) {
                                statusText = getString(R.string.listening_to, ColorUtils.getDisplayName(this, accentColor));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", statusText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Showing dialog 3 starts the fetch from onPrepareDialog, so the item has to be stored
            // first.
            case Menu.FIRST + 5:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        this.pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download and then autoplay: a PLAY PendingIntent carrying the track index, list id
            // and manager prefix, plus a second PendingIntent that reloads the playlist file, is
            // passed to the cache service to fire when the download finishes.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        // Each PendingIntent here gets its own request code from
                        // RequestCodes.nextCode.
                        int requestCode = RequestCodes.nextCode();
                        Playlist list = playlist;
                        String title = audioItem.title;
                        Intent startIntent = new Intent("com.jalnoto.hq.audio.action.PLAY", null, this, AudioService.class);
                        startIntent.putExtra("com.jalnoto.hq.extra.TRACK_INDEX", pos);
                        startIntent.putExtra("com.jalnoto.hq.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            startIntent.putExtra("com.jalnoto.hq.extra.PLAYLIST_ID", list.playlistId);
                        }
                        startIntent.putExtra("com.jalnoto.hq.extra.PLAYLIST_MANAGER_PREFIX", Audio141955_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            startIntent.putExtra("com.jalnoto.hq.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio141955_PlaylistManager.createLoadIntent(this, "Audio141955_playlist.json");
                        startIntent.putExtra("com.jalnoto.hq.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.nextCode(), loadIntent, 0));
                        PendingIntent intent = PendingIntent.getService(this, requestCode, startIntent, 0);
                        if (intent != null) {
                            // The player may hold another list: it loads this one from the file.
                            savePlaylistToFile();
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD start command with the autoplay intent as an
                            // extra.
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri, false, true, intent);
                            } else {
                                Intent cacheIntent = new Intent("com.jalnoto.hq.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.jalnoto.hq.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.jalnoto.hq.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.jalnoto.hq.extra.AUTOPLAY_INTENT", intent);
                                startService(cacheIntent);
                            }
                            String eventName = getEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only: the same two routes as above with AUTOPLAY false and no
            // PendingIntent; live streams and non-cacheable items are skipped.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        Intent intent = null;
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.jalnoto.hq.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalnoto.hq.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.jalnoto.hq.extra.AUTOPLAY", false);
                        }

                        if (intent != null) {
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13: {
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Deletion goes straight to a bound cache service, or else through a DELETE start
            // command.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        Intent intent = null;
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.jalnoto.hq.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalnoto.hq.extra.FROM_URI", audioItem.uri);
                        }
                        if (intent != null) {
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(pos);
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            }
            // Pause acts only when the player holds this list and the chosen row is its current
            // index.
            case 16: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(pos)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Stop uses the same guard as pause.
            case 17: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(pos)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // For the current track, playback seeks back to 0 and the cached size is reset; for
            // any other row only the size is reset, and that needs a bound cache service. The list
            // is redrawn only when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(pos), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(pos), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            default:
                // Unknown groups go to the superclass; every handled group returns true even when
                // its guards stopped it.
                return super.onContextItemSelected(item);
        }
        return true;
     }

    /*
     * Plays the tapped track.
     */
    @Override
    public void onItemClick(int position) {
        // A negative position does not stand for a track row and is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this list to the service and starts its current index, or 0 when
                // there is no list; nothing happens until the service is bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.jalnoto.hq.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.jalnoto.hq.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the player holds this list, the service moves tracks; otherwise only the
                // list's own current index moves and the rows are redrawn.
                if (isPlaylistPlaying()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Next follows the same rule as previous, and a manual advance is tagged with
                // AdvanceReason.MANUAL.
                if (isPlaylistPlaying()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The button switches between sequential and shuffle, and setShuffleMode saves the
                // choice and shows the toast.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Each press moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /*
    ** Called to retrieve per-instance state from an activity before being killed so that the state can be restored in onCreate() or onRestoreInstanceState()
    ** (the bundle populated by this method will be passed to both).
    */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are the ones onCreate reads back. The info-dialog scroll is
        // captured only while that dialog is showing and its view exists.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startRefreshWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is saved here unless the manager is already saving or expanding, since that
        // work writes the file itself.
        if (playlistExpandable && !Audio141955_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        // A running sync is cancelled so it does not redraw a stopped screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still waiting to connect; audioService itself is kept until
        // onDestroy.
        if (serviceBound || binding) {
            unbindService(audioConnection);
            serviceBound = false;
            binding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // The cached title and seek bar views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled so its callback does not show a dialog on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        // The blink timer is stopped here even though onStop leaves it running.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                {
                    // Share text comes from the player's now-playing title plus a shareable uri
                    // when a track is active, otherwise from the list's current item, and finally
                    // from the accent-colour fallback.
                    String statusText = "";
                    if (audioService != null && audioService.hasActiveTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            statusText = getString(R.string.listening_to, title);
                        }

                        AudioItem playerItem = audioService.getCurrentItem();
                        if (playerItem != null && playerItem.hasShareableUri()) {
                            if (statusText.length() > 0) {
                                statusText += " ";
                            }
                            statusText += playerItem.uri;
                        }
                    } else {
                        if (playlist != null && playlist.getCurrentIndex() != -1) {
                            statusText = formatListeningTo(playlist.getCurrentItem());
                        }
                    }
                    if (statusText.length() == 0) {
                        statusText = getString(R.string.listening_to, ColorUtils.getDisplayName(this, accentColor));
                    }
                    Intent sendIntent = new Intent();
                    sendIntent.setAction("android.intent.action.SEND");
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra("android.intent.extra.TEXT", statusText);
                    startActivity(sendIntent);
                }
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                {
                    // Refresh saves the scroll first so the rebuilt list can return to the same
                    // row.
                    saveScrollPosition();
                    expandPlaylist();
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // handled stays false for the shuffle ids, so super.onOptionsItemSelected also
                // receives them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices count as handled only when a playlist exists.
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
            case R.id.goto_current_track:
                // This item always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /*
     * Creates a dialog.  Called when showDialog() is called, only if the dialog hasn't been created yet or if removeDialog() was called.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 shows progress while it is fetched; any other id
        // goes to the superclass.
        Dialog dialog = null;
        switch (id) {
            case 2:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    // The inflated view is kept in a field so onPrepareDialog can fill it and
                    // onSaveInstanceState can read its scroll.
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                    dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog clears the flag so it is not reopened after
                                // recreation.
                                Audio141955.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio141955.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                }
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling stops the fetch and removes the dialog so the next
                            // showDialog(3) builds it afresh; with no task running, nothing is
                            // cleared.
                            if (Audio141955.this.trackInfoTask != null) {
                                Audio141955.this.trackInfoTask.cancel(true);
                                Audio141955.this.trackInfoTask = null;
                                Audio141955.this.pendingTrackItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    // Returned at once because the dialog is built entirely inside this case.
                    return progressDialog;
                }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /*
     * Prepares a dialog created by onCreateDialog() before it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Each section's heading, divider and text are shown when its field has text and hidden
        // with GONE when the field is null or empty; the title alone falls back to a placeholder
        // string.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }

                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistPlate = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    boolean hasArtist = trackInfoArtist != null;
                    if (hasArtist && trackInfoArtist.length() > 0) {
                        String info = trackInfoArtist;
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (artistPlate != null) {
                            artistPlate.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(info);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (artistPlate != null) {
                            artistPlate.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumPlate = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    boolean hasAlbum = trackInfoAlbum != null;
                    if (hasAlbum && trackInfoAlbum.length() > 0) {
                        String info = trackInfoAlbum;
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                        if (albumPlate != null) {
                            albumPlate.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(info);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.GONE);
                        }
                        if (albumPlate != null) {
                            albumPlate.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }

                    }

                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearPlate = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    boolean hasYear = trackInfoYear != null;
                    if (hasYear && trackInfoYear.length() > 0) {
                        String info = trackInfoYear;
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                        if (yearPlate != null) {
                            yearPlate.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(info);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.GONE);
                        }
                        if (yearPlate != null) {
                            yearPlate.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }

                    }

                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastPlate = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean hasShoutcast = trackInfoShoutcast != null;
                    if (hasShoutcast && trackInfoShoutcast.length() > 0) {
                        String info = trackInfoShoutcast;
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastPlate != null) {
                            shoutcastPlate.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(info);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.GONE);
                        }
                        if (shoutcastPlate != null) {
                            shoutcastPlate.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }

                    }

                    View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionPlate = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    boolean hasDescription = trackInfoDescription != null;
                    if (hasDescription && trackInfoDescription.length() > 0) {
                        String info = trackInfoDescription;
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.VISIBLE);
                        }
                        if (descriptionPlate != null) {
                            descriptionPlate.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(info);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the description has been laid
                            // out; an earlier scroll would be clamped to the old content height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio141955.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.GONE);
                        }
                        if (descriptionPlate != null) {
                            descriptionPlate.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                {
                    // The fetch starts here, so showing dialog 3 also launches it. handler below
                    // is a local TrackInfoTask.Callback that shadows the activity's Handler field. That
                    // is why the Handler is reached as this.handler and Audio141955.this.handler.
                    final AudioItem item = pendingTrackItem;
                    if (item != null) {
                        TrackInfoTask.Callback handler = new TrackInfoTask.Callback() {

                            @Override
                            public void handleResult(final TrackFileInfo trackInfo) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (Audio141955.this.handler != null) {
                                    Audio141955.this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            // TrackFileInfo.empty() is compared by identity as the
                                            // no-data marker. A year of -1 becomes an empty
                                            // string, so that section hides; for example 1999
                                            // becomes "1999".
                                            if (trackInfo != null && trackInfo != TrackFileInfo.empty()) {
                                                trackInfoAlbum = trackInfo.album;
                                                trackInfoArtist = trackInfo.artist;
                                                trackInfoYear = trackInfo.year != -1 ? Integer.toString(trackInfo.year) : "";
                                                trackInfoDescription = item.description;
                                                trackInfoTitle = item.title;
                                                trackInfoShoutcast = "";
                                            } else {
                                                trackInfoAlbum = trackInfoArtist = trackInfoYear = "";
                                                trackInfoDescription = item.description;
                                                trackInfoTitle = item.title;
                                                trackInfoShoutcast = "";
                                            }
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // For live streams the server page is fetched unless this uri failed last
                        // time, in which case dialog 2 opens at once with only title and
                        // description.
                        if (item.trackType.isLiveStream()) {
                            if (isNewHtml(item.uri)) {
                                pendingTrackItem = item;
                                HtmlFetchTask.DownloadListener htmlHandler = new HtmlFetchTask.DownloadListener() {

                                    @Override
                                    public void onDownloadFinished(final DownloadResult result) {
                                        onStreamInfoReady(item, result);
                                    }
                                };
                                HtmlFetchTask task = new HtmlFetchTask(htmlHandler);
                                trackInfoTask = task;
                                task.execute(new String[] { item.uri });
                            } else {
                                onStreamInfoReady(item, DownloadResult.empty());
                            }
                        } else {
                            pendingTrackItem = item;
                            // Bundled assets are opened as a file descriptor, with the playlist's
                            // assets folder in front; for example folder "clips" and uri "a.mp3"
                            // open "clips/a.mp3".
                            if (item.isAsset()) {
                                AssetFetchTask task = new AssetFetchTask(handler);
                                trackInfoTask = task;
                                try {
                                    String filename = item.uri;
                                    String subdir = playlist != null ? playlist.assetsFolder : null;
                                    if (subdir != null && !"".equals(subdir)) {
                                        filename = subdir + "/" + filename;
                                    }
                                    AssetFileDescriptor afd = getAssets().openFd(filename);
                                    task.execute(new AssetFileDescriptor[] { afd });
                                } catch (IOException e) {
                                    // If the asset cannot be opened, the fetch is dropped and
                                    // dialog 2 shows the item's title with an "unable to get audio
                                    // file" description.
                                    e.printStackTrace();
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    if (this.handler != null) {
                                        this.handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                trackInfoArtist = trackInfoYear = trackInfoAlbum = trackInfoShoutcast = "";
                                                trackInfoTitle = item.title;
                                                trackInfoDescription = getString(R.string.unable_to_get_audio_file);
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        });
                                    }
                                }
                            } else {
                                // Any other track is read remotely from its uri.
                                RemoteInfoTask task = new RemoteInfoTask(handler);
                                trackInfoTask = task;
                                task.execute(new String[] { item.uri });
                            }
                        }
                    } else {
                        // With no pending item, such as after a cancel, the progress dialog is
                        // removed and the info dialog stays closed.
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showingTrackInfo = false;
                                }
                            });
                        }
                    }
                }
                break;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the parent activity classes come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isParentReachable() {
        // The reachability check is delegated to the shared ParentChecker with the "material" key.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio141955_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // 0xffffffff means no swatch was found; the controls bar keeps its colour, and only the
        // tints are updated.
        if (swatchColor != 0xffffffff) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    private static String getEventName() {
        // The result is "audio_event".
        String eventName = "Audio".toLowerCase();
        eventName += "_event";
        return eventName;
    }

    /**
     * Builds share text as "title (album, artist, year)" with missing parts left out, adds the uri
     * when it is shareable, and wraps the whole in the listening-to string. For example, title
     * "Song" with artist "Band" only gives "Song (Band)"; with no title the uri alone is used.
     */
    private String formatListeningTo(AudioItem item) {
        String statusText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    statusText = title + " (";
                    if (hasAlbum) {
                        statusText += album;
                        if (hasArtist) {
                            statusText += ", " + artist;
                        }
                        if (hasYear) {
                            statusText += ", " + year;
                        }
                    } else if (hasArtist) {
                        statusText += artist;
                        if (hasYear) {
                            statusText += ", " + year;
                        }
                    } else if (hasYear) {
                        statusText += year;
                    }
                    statusText += ")";
                } else {
                    statusText = title;
                }
                if (item.hasShareableUri()) {
                    if (statusText.length() > 0) {
                        statusText += " ";
                    }
                    statusText += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    statusText = item.uri;
                }
            }
        }
        statusText = getString(R.string.listening_to, statusText);
        return statusText;
    }

    // Fills the track info fields from the stream's server metadata.
    private void applyStreamInfo(AudioItem item, DownloadResult result) {
        // A result other than the empty marker adds the stream's current song below the item title
        // and a block of online or offline status, listeners, peak, maximum and bitrate lines; the
        // artist, album and year sections are always blanked.
        String shoutcastText;
        if (result != null && result != DownloadResult.empty()) {
            String eol = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + eol + eol + result.getSongTitle() : item.title;
            shoutcastText = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + eol
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + eol
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be reached from the download callback or called directly; the pending fields are cleared
     * at once and the dialog switch is posted to the main thread. An empty or null result marks
     * the uri in lastBadHtml.
     */
    private void onStreamInfoReady(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyStreamInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if (result == null || result == DownloadResult.empty()) lastBadHtml = item.uri;
                }
            });
        }
    }

    private boolean cacheFileExists(String filename) {
        // True only for a bound cache service and a non-empty filename whose path under the cache
        // directory exists on disk.
        return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getItemPath(filename)).exists();
    }

    private static boolean isExternalStorageMounted() {
        // Compares with the "mounted" state string from Environment.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // Before API 23 no runtime settings-write permission exists, so this always returns true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    private boolean isCellularCapable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no TelephonyManager counts as phone-capable; one reporting PHONE_TYPE_NONE
        // does not.
        return (telephonyManager == null) ?  true : (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Remembers the request and asks the user; OK opens the system write-settings screen for this
     * package with request code 50, which onActivityResult picks up, while cancel or dismiss
     * clears the pending request.
     */
    private void requestWriteSettings(final int type, final int position) {
        pendingType = type;
        pendingPosition = position;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent i = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            i.setData(Uri.parse("package:com.jalnoto.hq"));
                            Audio141955.this.startActivityForResult(i, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingPosition = -1;
                }
            }
        );
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Checks the storage permission and either explains first, requests it directly with the type
     * as the request code, or, when already granted, sets the sound at once and clears the pending
     * request.
     */
    private void setRingtoneWithPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        int granted = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (granted != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio141955.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingType = -1;
                                    pendingPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingPosition = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Refuses without external storage, for live streams, or for a ringtone on a device without
     * telephony; otherwise it starts SetRingtoneService with the item, the assets folder and the
     * RingtoneManager type.
     */
    private void setAsRingtone(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                } else {
                    if (!isCellularCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jalnoto.hq.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jalnoto.hq.SetRingtoneService.AUDIO_FOLDER", playlist.assetsFolder);
                        intent.putExtra("com.jalnoto.hq.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeName(int type) {
        // Only the three RingtoneManager types used here are accepted; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Publishes an unexpanded list as the shared playlist, then asks the manager to expand from
     * the resource arrays and save to the playlist file; the result comes back as
     * PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.jalnoto.hq.Audio141955.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio141955_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio141955/playlist_7";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio141955_PlaylistManager.setSharedPlaylist(expander.getPlaylist());
        expandIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILES_RES_ID", R.array.Audio141955_track_files);
        expandIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio141955_track_titles);
        expandIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio141955_track_descriptions);
        expandIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio141955_track_types);
        expandIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME", "Audio141955_playlist.json");
        expandIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * age is the maximum file age in milliseconds; the manager answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long age) {
        Intent loadIntent = new Intent("com.jalnoto.hq.Audio141955.PlaylistManager.action.LOAD", null, this, Audio141955_PlaylistManager.class);
        loadIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME", "Audio141955_playlist.json");
        loadIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(loadIntent);
    }

    /**
     * The shared playlist is set before the service starts so the SAVE action finds this list.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.jalnoto.hq.Audio141955.PlaylistManager.action.SAVE", null, this, Audio141955_PlaylistManager.class);
        saveIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME", "Audio141955_playlist.json");
        Audio141955_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter once and later swaps its list, restores the scroll, then consumes any
     * pending autoplay. Playback starts only when the player is stopped, or paused on a different
     * list, so a list reload does not interrupt current playback.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio141955));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playerUsesList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playerUsesList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean playerUsesList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playerUsesList)) {
                    playTrack(0);
                }
            } else {
                // Without a pending autoplay there is nothing more to do, so autoPlayFirst is left
                // as it was.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Copies the player's current track and playback state onto a freshly loaded list, then gives
     * that list to the service. Nothing happens when the service or the new list is null.
     */
    private void synchronizePlaylist(Playlist newList) {
        if (audioService == null || newList == null) {
            return;
        }
        Playlist playerList = audioService.getPlaylist();
        if (playerList != null) {
            Playlist.resetComparison();
            // Callers assign the field before calling, so playlist and newList are the same
            // object. Index copying runs only when the player's list differs from it in content
            // yet isSameAs reports the same playlist.
            if (!playerList.isEqualTo(playlist)) {
                if (!playerList.isSameAs(newList)) {
                    return;
                }
                int index = playerList.getCurrentIndex();
                // If the player's index is unset or no longer points at the service's current
                // item, the item is looked up in the new list first by item and then by uri.
                if (index == -1 || !AudioItem.areSameTrack(playerList.getItem(index), audioService.getCurrentItem())) {
                    // the active item is not set or isn't the same as the active item in the player service
                    AudioItem audioItem = audioService.getCurrentItem();
                    index = -1;
                    if (audioItem != null) {
                        index = newList.indexOfItem(audioItem);
                        if (index == -1) {
                            index = newList.indexOfUri(audioItem.uri);
                        }
                    }
                }
                // An index that was not found, -1, leaves the new list's current index alone.
                if (newList.isValidIndex(index)) {
                    newList.setCurrentIndex(index);
                }
            }
            newList.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newList);
        audioService.retryCount = 0;
    }

    /**
     * The list's current index moves first, then the adapter item is checked; playback starts only
     * when that item exists and the service is bound, and the PLAY intent is also used to bind if
     * no connection is up.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.jalnoto.hq.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the title view makes the next setTrackTitle look it up again.
            titleView = null;
            if (!serviceBound) {
                binding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }


    /**
     * The view is looked up once and cached; a missing view makes this a no-op.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, so onSaveInstanceState can store the
        // latest title.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Applies the mode to the service and the list, updates the icon, stores the name under
     * REPEAT_MODE with a synchronous commit, and shows the toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences saved = getPrefs();
        if (saved != null) {
            SharedPreferences.Editor editor = saved.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK and ALL_TRACKS take the active tint and OFF the inactive one; the final
        // setColorFilter decides the icon colour.
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int tint;
            switch (mode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeColor;
                    break;
                case ALL_TRACKS:
                    {
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                        imageView.setColorFilter(colorPrimary);
                        tint = activeColor;
                    }
                    break;
                default:
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveColor;
                    break;
            }
            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffling the local list first means a service holding the same order, such as the same
     * instance, is not shuffled a second time; a service list in a different order is reshuffled
     * on its own.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist list = (audioService != null) ? audioService.getPlaylist() : null;
        if (list != null) {
            list.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !(list.hasSameOrder(playlist))) {
                    list.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences saved = getPrefs();
        if (saved != null) {
            SharedPreferences.Editor editor = saved.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches the tint to active.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int tint;
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveColor;
                    break;
                case SHUFFLE:
                    tint = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveColor;
                    break;
            }
            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One Toast is reused, so a rapid second message replaces the first instead of queuing behind
     * it.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast == null) {
            return;
        }
        toast.setText(message);
        toast.show();
    }

    /**
     * The sentinel 0xffffffff makes the active colour come from the toolbar theme's primary text;
     * the inactive colour starts equal to it and becomes the theme's secondary text colour when a
     * theme is found. Playback controls and times get the active colour, the shuffle and repeat
     * icons the inactive one.
     */
    private void applyColors(int textColor) {
        if (textColor == 0xffffffff) {
            int paletteId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (paletteId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, paletteId));
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int paletteId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (paletteId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, paletteId), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }
    private void restoreScrollPosition() {
        // Reads from this activity's own preferences, not the shared getPrefs file; a missing key
        // scrolls to row 0.
        SharedPreferences saved = getPreferences(MODE_PRIVATE);
        if (saved != null) {
            int listIndex = saved.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which
            // is stored as 0; the list's playback state and current index are saved alongside.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences saved = getPreferences(MODE_PRIVATE);
            if (saved != null) {
                SharedPreferences.Editor editor = saved.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Without a refresh item the request is only remembered, and onCreateOptionsMenu starts it
     * once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startRefreshWhenReady = false;
        } else {
            startRefreshWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startRefreshWhenReady = false;
    }

    /**
     * Looks up the seek bar again on every call. When the service is missing or holds another
     * list, the controls reset to the placeholder state; otherwise max, progress, times and title
     * come from the service, and the once-a-second updater starts while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlaylistPlaying()) {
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
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasActiveTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The service title is used only when no title is shown yet or the placeholder is
            // showing, so error text set by a broadcast is not overwritten.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only while the player holds this list; the time label
                // follows the drag either way.
                if (fromUser && Audio141955.this.audioService != null) {
                    if (Audio141955.this.isPlaylistPlaying()) {
                        Audio141955.this.audioService.seekTo(progress);
                    }
                    Audio141955.this.setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });
        // The button state follows the service's isPlaying value.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Resets the bar and time without changing max, enabled state or title.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing and the player holds this list; for example,
        // another list playing leaves the play button visible here.
        boolean showPause = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // The timer stops only if the time view has been looked up, and the view is then forced
        // visible so a blink cannot leave it hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlaylistPlaying() {
        // True for any playback state as long as the service's list isSameAs this one, so a paused
        // or stopped player also counts.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Defaults to OFF when the key is missing and returns null only when no preferences are
     * available; a stored name that is not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences saved = getPrefs();
        if (saved != null) {
            String modeName = saved.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences saved = getPrefs();
        if (saved != null) {
            String modeName = saved.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * The saved preference comes first; if it is null, the list's mode, then the service's, then
     * OFF are used.
     */
    private Playlist.RepeatMode getRepeatMode() {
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

    /**
     * Same fallback order as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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

    /**
     * False for a null uri or for the uri whose last fetch failed, so that stream's page is not
     * fetched again.
     */
    private boolean isNewHtml(String uri) {
        boolean isNew = false;
        if (uri != null && !uri.equals(lastBadHtml)) {
            isNew = true;
        }
        return isNew;
    }

    private SharedPreferences getPrefs() {
        // The file name is fixed rather than based on the activity, so the REPEAT_MODE and
        // PLAYLIST_MODE keys are read and written through this one preferences file.
        return getSharedPreferences("com.jalnoto.hq.AudioActivity", MODE_PRIVATE);
    }
}
