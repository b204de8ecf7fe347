/*
 * Shows a playlist of audio tracks defined in resource arrays and controls playback through a
 * bound AudioService, while a bound AudioCacheService tracks download and play states for each
 * track. onStart binds both services and registers four local broadcast receivers that keep the
 * seek bar, time texts, title, buttons and list rows in step with the services; onStop saves the
 * playlist and undoes the binding and registration. An expandable playlist is loaded or expanded
 * by Audio141974_PlaylistManager, whose broadcasts hand the result to the activity and then to the
 * service; otherwise it is built directly from resources. Shuffle and repeat modes persist in
 * shared preferences.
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
import android.support.v7.app.AlertDialog;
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
 * An activity for playing a playlist of audio files from Android app resources.
 */
public class Audio141974 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /** Dialog showing the track info. */
    static final int DIALOG_TRACK_INFO = 2;

    /** Progress dialog shown while the track info is retrieved. */
    static final int DIALOG_GET_TRACK_INFO = 3;

    /** Brand color. Resolved in onCreate() if not set. */
    int brandColor = -1;

    /** True to offer setting a track as the ringtone. */
    private boolean allowRingtone = true;

    /** True to offer setting a track as the notification sound. */
    private boolean allowNotificationSound = true;

    /** True to offer setting a track as the alarm sound. */
    private boolean allowAlarmSound = true;

    /** True to offer sharing a track. */
    private boolean allowShare = true;

    private static boolean firstLaunch = true;

    /** True to show the share action on the action bar, otherwise it is removed from the menu. */
    private boolean showShareAction = true;

    /** Determines if the parent activity is reachable. */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /** A Broadcast Receiver that updates the activity when the media player state changes. */
    private AudioServiceReceiver audioServiceReceiver;

    /** Never assigned; audioCacheService is released when the audio cache service disconnects. */
    private AudioCacheControl cacheControl;

    /** A Broadcast Receiver that receives "playlist loaded," "playlist not loaded," and
     * "error" messages from the playlist manager service.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** A Broadcast Receiver that receives the audio cache service's messages. */
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /** A Broadcast Receiver that receives "ringtone set" and "error" messages from the
     * SetRingtoneService.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Delivers the local broadcasts of the services to the receivers. */
    private LocalBroadcastManager localBroadcastManager;

    /** The player type read from the podcast preferences. */
    private PlayerType playerType = PlayerType.STREAM;

    /** A task that synchronizes the cache states of the playlist's tracks. */
    private CacheSyncTask cacheTask;

    /** A reusable shared reference to the Toast view. */
    private Toast toast = null;

    /** The activity's primary (icon and text) color, based on Toolbar theme background color. */
    private int primaryColor = 0xdfffffff;

    /** The activity's icon color. Use this to set icons only. */
    private int iconColor = 0xdfffffff;

    /** Controls the audio service. */
    private AudioService audioService;

    /** True if the audio cache service is bound to the activity. */
    private boolean cacheServiceBound;

    /** Controls the audio cache service. */
    private AudioCacheService audioCacheService;

    /** True if player service bound to player activity. */
    private boolean serviceBound = false;

    /** True if player service bind is pending. */
    private boolean bindRequested = false;

    /**
     * Connects audio playback service to activity.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
    	/**
    	 * Gets playback service instance from the ServiceBinder.
    	 */
        @Override
        public void onServiceConnected(
        		ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service, and audioService may still come out
            // null, so the code below checks it before each use; serviceBound is set either way.
            ServiceBinder serviceBinder = (ServiceBinder)iBinder;
            audioService = (AudioService)serviceBinder.serviceReference.get();

            serviceBound = true;

            // The controls are refreshed before the playlist hand-off below, so they reflect the
            // service's playlist as it was at connect time; if the service held no playlist yet,
            // they show the no-track state until a state broadcast or playTrackAt refreshes them.
            refreshPlaybackUi();

            // The blink is restarted here because a Paused broadcast sent while the receivers were
            // unregistered in onStop never reached this activity.
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this one without a play
                // request: startPosition is zeroed and auto-resume turned off first.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // When the service already holds an equivalent playlist, the activity adopts
                    // the service's instance, so both share one object with one current index and
                    // playback state, and the adapter is pointed at the same instance so the rows
                    // match it.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }

                // A track requested by the starting intent wins over autoPlayPending. Both are
                // consumed here so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn once the service is known, because resolvePlaylistMode and
            // resolveRepeatMode can fall back to the service's modes when there is no playlist.
            updateShuffleIndicator(resolvePlaylistMode());
            updateRepeatIndicator(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared: audioService keeps its last reference until onDestroy, and
            // bindRequested stays set, so onStart does not bind again until onStop has unbound and
            // reset both flags.
            serviceBound = false;
        }
    };

    /**
     * Connects the audio cache service to the activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Once connected, the cache service is passed the two cache file names, then a new
            // CacheSyncTask reconciles every track's cache state on a worker thread; onStop
            // cancels whichever task cacheTask holds last.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio141974_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio141974.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // The service reference is released along with the connection.
            audioCacheService = null;
        }
    };

    /** True while the track info dialog is shown. */
    boolean showingTrackInfo;

    /** The view for the track info dialog. */
    private View trackInfoView;

    /** Track info dialog stores its scroll position in this variable so it may be restored when
     * the activity is recreated.
     */
    int trackInfoScrollY;

    /**
     * The task that is getting the track info.
     */
    TrackInfoTask infoTask;
    /**
     * A track to show info for after it is obtained.
     */
    AudioItem pendingItem;

    /** Compared with a stream's URL before its track info is fetched. */
    volatile String lastBadHtml;

    /** Stores track info dialog title text. */
    String trackInfoTitle;
    /** Stores track info dialog album text. */
    String trackInfoAlbum;
    /** Stores track info dialog artist text. */
    String trackInfoArtist;
    /** Stores track info dialog year text. */
    String trackInfoYear;
    /** Stores track info dialog shoutcast text. */
    String trackInfoShoutcast;
    /** Stores track info dialog description text. */
    String trackInfoDescription;

    /** True if the playlist is expanded and saved by the playlist manager. */
    private boolean playlistExpandable;

    /** True to start playing the first track once the service and the playlist are ready. */
    private boolean autoPlayPending;

    /** The display rotation when the activity was created. */
    private int lastRotation = -1;

    /** True while the activity is being recreated for a configuration change. */
    private boolean retainingInstance;

    /** Holds the text of the track title for when the activity restarts. */
    private String statusText;

    /**
     * If this activity was started with a track to play, its index is stored here so it can be
     * played when the playlist is ready.
     */
    private int autoPlayTrack = -1;

    /** The current playlist. */
    private Playlist playlist;

    /**
     * Manages the playlist RecyclerView.
     */
    protected RecyclerView recyclerView;

    /**
     * Manages the RecyclerView layout.
     */
    protected LinearLayoutManager layoutManager;

    /** List context menu action: track info */
    private static final int CONTEXT_ACTION_GROUP_TRACK_INFO = 6;

    /** List context menu action: set ringtone */
    private static final int CONTEXT_ACTION_GROUP_RINGTONE = 1;

    /** List context menu action: set notification sound */
    private static final int CONTEXT_ACTION_GROUP_NOTIFICATION = 2;

    /** List context menu action: set alarm sound */
    private static final int CONTEXT_ACTION_GROUP_ALARM = 3;

    /** List context menu action: share */
    private static final int CONTEXT_ACTION_GROUP_SHARE = 4;

    /** List context menu action: download and play */
    private static final int CONTEXT_ACTION_GROUP_DOWNLOAD_AND_PLAY = 11;

    /** List context menu action: download */
    private static final int CONTEXT_ACTION_GROUP_DOWNLOAD = 12;

    /** List context menu action: cancel download */
    private static final int CONTEXT_ACTION_GROUP_CANCEL_DOWNLOAD = 13;

    /** List context menu action: start playing track */
    private static final int CONTEXT_ACTION_GROUP_PLAY = 14;

    /** List context menu action: start playing track */
    private static final int CONTEXT_ACTION_GROUP_PLAY_FROM_STORE = 15;

    /** List context menu action: pause track playback */
    private static final int CONTEXT_ACTION_GROUP_PAUSE = 16;

    /** List context menu action: stop track playback */
    private static final int CONTEXT_ACTION_GROUP_STOP = 17;

    /** List context menu action: reset track playback */
    private static final int CONTEXT_ACTION_GROUP_RESET = 18;

    /** List context menu action: delete local cache file. */
    private static final int CONTEXT_ACTION_GROUP_DELETE = 19;

    /** Refresh the playlist. */
    private MenuItem refreshItem;

    /** True if a progress action should be started after the refresh item is created.
     */
    private boolean startProgressWhenReady;

    /** True if the refresh item is shown in the menu.
     */
    private boolean needRefresh;

    /** The toolbar swatch color used as the music controls background. */
    private int toolbarColor;

    /**
     * Together with pendingTrackIndex this parks which sound type (the CONTEXT_ACTION_GROUP_* id
     * for ringtone, notification or alarm) and which track were requested while the user visits
     * the write-settings screen or the storage permission prompt. -1 in either means nothing is
     * parked; each denial, cancel or completed request resets both.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * A handler that allows code that runs in the background to communicate with the activity's
     * UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * A Broadcast Receiver that updates the activity when the media player state changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * LocalBroadcastManager delivers these on the main thread. State changes update the
         * controls and list, position changes move the seek bar, and text changes update the
         * title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If our track isn't playing, ignore these messages. They could be for an activity
            // playing a different playlist.

            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The state extra is required: valueOf throws when it is missing or names no
            // PlaybackState constant.
            if ("com.jalnoto.hq.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateString = intent.getStringExtra(
                        "com.jalnoto.hq.extra.STATE");
                intent.getIntExtra("com.jalnoto.hq.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(playerStateString);

                switch (state) {
                    // Preparing shows the pause button and a zeroed position before the duration
                    // is known, and ends any blink left from an earlier pause.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // A stopped player blanks a real track title but keeps the no-track text, so
                    // after a stop the title area reads empty rather than naming the last track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // refreshPlaybackUi reloads duration and position and posts progressRunnable,
                    // which keeps the seek bar moving once a second while playing.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Every state change redraws all rows, so the per-track play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }

            else if ("com.jalnoto.hq.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent; the same value feeds the seek bar
                // and the formatted current time.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra(
                            "com.jalnoto.hq.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            }

            else if ("com.jalnoto.hq.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String track = intent.getStringExtra(
                        "com.jalnoto.hq.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track string. Non-empty text is blanked
                // instead when the service is stopped and the title shows something other than
                // no-track; for example, after a Stopped broadcast has set the title to empty, a
                // late title update keeps it empty.
                if (track == null || track.length() == 0) track = getString(R.string.no_track);
                else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            track = "";
                        }
                    }
                }
                setTrackTitle(track);
            }
            else if ("com.jalnoto.hq.broadcast.TRACK_CHANGED".equals(action)) {
            }

            // An error message from AudioService.

            else if ("com.jalnoto.hq.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a broadcast without the message
                // changes nothing.
                String error = intent.getStringExtra("com.jalnoto.hq.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * A Broadcast Receiver for the audio cache service. A loaded cache starts the cache sync;
     * any other cache change redraws the list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED starts a fresh sync task and stores it in cacheTask so onStop can cancel it;
            // status, download and delete broadcasts only redraw the list.
            if ("com.jalnoto.hq.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio141974.this;
                cacheTask.execute();
            } else {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A Broadcast Receiver that receives "ringtone set" and "error" messages from the
     * SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalnoto.hq.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }

            else if ("com.jalnoto.hq.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * A Broadcast Receiver that receives "playlist loaded," "playlist not loaded," and
     * "error" messages from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The playlist is loaded. Load it into the audio service.

            if ("com.jalnoto.hq.Audio141974.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service against the
                // previous playlist: true when the service holds no playlist or the one being
                // replaced.
                boolean playerUsesList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // Both modes are read before the swap and stamped onto the loaded playlist, so it
                // keeps the activity's saved modes rather than whatever it was loaded with.
                final Playlist.RepeatMode savedRepeatMode = resolveRepeatMode();
                final Playlist.ShuffleMode savedPlaylistMode = resolvePlaylistMode();

                // The manager leaves its result in a static slot; null there means nothing was
                // loaded, and the broadcast then changes nothing.
                Playlist loadedPlaylist = Audio141974_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedPlaylistMode;
                    // syncServicePlaylist carries the service's current track and playback state
                    // into the loaded playlist and hands it to the service when the service's
                    // playlist matches.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(resolvePlaylistMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    // The loaded playlist, now carrying the current modes, is written back through
                    // the manager.
                    savePlaylist();

                    // This second hand-off is skipped when the service held a different playlist
                    // than the one just replaced.
                    if (playerUsesList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // As on service connect, a paused session of this playlist restarts the blink.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            }

            // The playlist has not been saved yet. Expand the playlist.

            else if ("com.jalnoto.hq.Audio141974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist exists, so the manager is asked to build one from the resource
                // arrays; its PLAYLIST_EXPANDED reply is handled below.
                expandPlaylist();
            }

            // The playlist has been expanded. Refresh the list and load it into the audio service.

            else if ("com.jalnoto.hq.Audio141974.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-off as PLAYLIST_LOADED but without the save and the controls refresh,
                // since expandPlaylist already asked the manager to save after expanding.
                boolean playerUsesList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode savedRepeatMode = resolveRepeatMode();
                final Playlist.ShuffleMode savedPlaylistMode = resolvePlaylistMode();

                Playlist loadedPlaylist = Audio141974_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedPlaylistMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(resolvePlaylistMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    if (playerUsesList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }

            else if ("com.jalnoto.hq.Audio141974.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            // An error message from the playlist manager.

            else if ("com.jalnoto.hq.Audio141974.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant, and an unknown name makes
                // valueOf throw. Only ERROR_EXPANDING has an effect: it stops the spinner that
                // expandPlaylist started.
                String statusString = intent.getStringExtra("com.jalnoto.hq.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * A periodic runnable that causes the current time text to blink on and off. This is used to
     * indicate playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current time's visibility. blinkVisible starts false, so the
            // first tick hides the text and the next shows it; stopBlinking leaves it visible.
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

    /** Used by the blinkTimer runnable to blink the current time text. */
    private boolean blinkVisible = false;

    /**
     * Updates the seek bar's progress every second while playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads the service position and shows it; the time text falls back to 0:00 when the
            // player reports -1.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // If the media player was able to provide play position, update the seek bar.

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }

                    // The media player was unable to provide play position.

                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // When playing, set up the next update.

                    if (audioService.isPlaying()) {
                        // The runnable reschedules itself on the seek bar after one second only
                        // while the service reports playing, so a pause or stop ends the updates
                        // until refreshPlaybackUi posts it again.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /** Shows and changes the playback position. */
    private SeekBar seekBar;

    /** Displays the current playback time. */
    private TextView currentTimeView;

    /** Displays the total time for the current track. */
    private TextView totalTimeView;

    /** Displays the title of the current track. */
    private TextView trackTitleView;

    /**
     * Starts audio playback.
     */
    private ImageButton playButton;

    /**
     * Pauses audio playback.
     */
    private ImageButton pauseButton;

    /**
     * Handles button clicks from player controls.
     */
    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id. Play, pause and stop send intents to the connected
        // service through startService; with no service connected they do nothing.
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService == null) {
            }
            else {
                // Play first hands this playlist to the service, then starts the service with its
                // play action, player type 0 and the playlist's current index, or 0 without a
                // playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        Audio141974.this, audioService.getClass());
                startIntent.putExtra("com.jalnoto.hq.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.jalnoto.hq.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                final String eventLabel = getEventName();
                final String action = getActivityTitleForAnalytics();
            }
        }

        else if (id == R.id.pause) {
            if (audioService == null) {
            }
            else {
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(), null,
                        Audio141974.this, audioService.getClass());
                startService(pauseIntent);
            }
        }

        else if (id == R.id.stop) {
            if (audioService == null) {
            }
            else {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(), null,
                        Audio141974.this, audioService.getClass());
                startService(stopIntent);
            }
        }

        else if (id == R.id.prev) {
            // Previous and next go through the service only while it holds this playlist;
            // otherwise they just move the playlist's current index and redraw the rows, without
            // playing anything.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(
                        audioService.getPreviousAction(), null,
                        Audio141974.this, audioService.getClass());
                startService(prevIntent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }

                else {
                    Toast.makeText(Audio141974.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }

        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(
                        audioService.getNextAction(), null,
                        Audio141974.this, audioService.getClass());
                startService(nextIntent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }

                else {
                    Toast.makeText(Audio141974.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }

        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, any other mode becomes SEQUENTIAL, and
            // the toast states the new mode.
            final Playlist.ShuffleMode mode = resolvePlaylistMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per click.
            final Playlist.RepeatMode mode = resolveRepeatMode();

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

                default:
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // A negative index is ignored; any other index goes to playTrackAt, which itself sends
        // nothing unless the adapter has an item there and the service is connected.
        if (index < 0) return;
        playTrackAt(index);
        final String eventLabel = getEventName();
        final String action = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each menu item's id is the track index and its group id the action, and
        // onContextItemSelected reads both back. Without a playlist or with an invalid index the
        // menu stays empty.
        if (playlist == null) {
            return;
        }
        else if (!playlist.isValidIndex(index)) {
            return;
        }

        // Make sure we have a valid playlist item

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            // Add Track Info item

            menu.add(CONTEXT_ACTION_GROUP_TRACK_INFO, index, 0,
                    R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add Set Ringtone item

        if (allowRingtone && hasTelephony()) {
            // Set-as-ringtone is only offered when the device reports a phone type, the same check
            // setAsSound repeats.
            menu.add(CONTEXT_ACTION_GROUP_RINGTONE, index, 0,
                    R.string.audio_context_menu_ringtone);
        }

        // Add Set Notification Sound item

        if (allowNotificationSound) {
            menu.add(CONTEXT_ACTION_GROUP_NOTIFICATION, index, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        // Add Set Alarm Sound item

        if (allowAlarmSound) {
            menu.add(CONTEXT_ACTION_GROUP_ALARM, index, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        // Add Share item

        if (allowShare) {
            menu.add(CONTEXT_ACTION_GROUP_SHARE, index, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 cannot be a track index set by onCreateItemContextMenu, so such items
        // go to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {

            // Track info is fetched asynchronously: the item is parked in pendingItem and the
            // progress dialog is shown; onPrepareDialog starts the fetch for it.
            case CONTEXT_ACTION_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            // Set As Ringtone

            case CONTEXT_ACTION_GROUP_RINGTONE:
                // Setting a sound needs two grants in order: write-settings first, through the
                // system settings screen when missing, then external storage. Both paths end in
                // setAsSound with the same group id and index.
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionAndSet(CONTEXT_ACTION_GROUP_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_ACTION_GROUP_RINGTONE, index);
                    }
                }
                break;

            // Set As Notification Sound

            case CONTEXT_ACTION_GROUP_NOTIFICATION:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionAndSet(CONTEXT_ACTION_GROUP_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_ACTION_GROUP_NOTIFICATION, index);
                    }
                }
                break;

            // Set As Alarm Sound

            case CONTEXT_ACTION_GROUP_ALARM:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionAndSet(CONTEXT_ACTION_GROUP_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_ACTION_GROUP_ALARM, index);
                    }
                }
                break;

            // Share

            case CONTEXT_ACTION_GROUP_SHARE:
                // Sharing builds a plain-text send intent from the item's title, album, artist,
                // year and shareable URI; an index with no item shows an error toast instead.
                if (allowShare) {
                    String playingText;

                    Intent shareIntent = null;
                    if (playlist == null) {
                        Toast.makeText(Audio141974.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    else {
                        AudioItem sharedItem = playlist.getItem(index);
                        if (sharedItem != null) {
                            playingText = getNowPlayingText(sharedItem);
                            if (playingText.length() == 0) {
                                playingText = getString(R.string.listening_to, ColorUtils.getDisplayName(
                                        Audio141974.this, brandColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                        }
                        else {
                            Toast.makeText(Audio141974.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case CONTEXT_ACTION_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(index);
                    if (playItem == null) {
                    }

                    // Can only download remote files that are not live streams

                    else if (playItem.isRemote() && !playItem.trackType.isLiveStream()) {
                        // Two request codes from RequestCodes.nextCode() keep the play and load
                        // PendingIntents distinct.
                        int requestCode = RequestCodes.nextCode();
                        // Download-and-play covers only remote, non-live items. The play intent is
                        // wrapped in a PendingIntent for the cache service to use after the
                        // download; it names the track index, playlist id, manager action prefix
                        // and title.
                        Playlist list = playlist;
                        String title = playItem.title;

                        // The play intent targets AudioService by class, since audioService may be
                        // null at this point.
                        Intent playIntent = new Intent("com.jalnoto.hq.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.jalnoto.hq.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.jalnoto.hq.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.jalnoto.hq.extra.PLAYLIST_ID", list.playlistId);
                        }
                        playIntent.putExtra("com.jalnoto.hq.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio141974_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.jalnoto.hq.extra.TITLE", title);
                        }
                        // loadIntent asks the manager to load the saved playlist file; it travels
                        // inside the play intent as a second PendingIntent with its own request
                        // code.
                        Intent loadIntent = Audio141974_PlaylistManager.createLoadIntent(
                                this, "Audio141974_playlist.json");
                        PendingIntent loadPending =
                                PendingIntent.getService(
                                        this, RequestCodes.nextCode(), loadIntent, 0);
                        playIntent.putExtra("com.jalnoto.hq.extra.PLAYLIST_LOAD_INTENT", loadPending);

                        PendingIntent pending = PendingIntent.getService(
                                this, requestCode, playIntent, 0);

                        // Without a PendingIntent nothing is downloaded and an error toast is
                        // shown. A bound cache service takes the request directly; otherwise the
                        // cache service is started with the DOWNLOAD action and autoplay extras
                        // carrying the same request.
                        if (pending == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.requestDownload(playItem.uri, false, true, pending);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.jalnoto.hq.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.jalnoto.hq.extra.FROM_URI",
                                    playItem.uri);
                            cacheIntent.putExtra("com.jalnoto.hq.extra.AUTOPLAY",
                                    true);
                            cacheIntent.putExtra("com.jalnoto.hq.extra.AUTOPLAY_INTENT",
                                    pending);
                            startService(cacheIntent);
                        }
                        final String eventLabel = getEventName();
                        final String action = getActivityTitleForAnalytics();
                    }
                }
                break;

            // Plain download keeps the remote, non-live rule and the same bound-or-started split,
            // with autoplay off.
            case CONTEXT_ACTION_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(index);
                    // Can only download remote files that are not live streams
                    if (downloadItem == null) {
                    }
                    else if (downloadItem.isRemote() && !downloadItem.trackType.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.jalnoto.hq.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.jalnoto.hq.extra.FROM_URI",
                                    downloadItem.uri);
                            cacheIntent.putExtra("com.jalnoto.hq.extra.AUTOPLAY",
                                    false);
                            startService(cacheIntent);
                        }
                        else {
                            audioCacheService.downloadFile(downloadItem.uri);
                        }
                    }
                }
                break;

            case CONTEXT_ACTION_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it the selection is consumed
                // and nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelledItem = playlist.getItem(index);
                    if (cancelledItem != null) {
                        audioCacheService.cancelDownload(cancelledItem.uri);
                    }
                }
                break;

            case CONTEXT_ACTION_GROUP_PLAY:
            case CONTEXT_ACTION_GROUP_PLAY_FROM_STORE: {
                playTrackAt(index);
                final String eventLabel = getEventName();
                final String action = getActivityTitleForAnalytics();
                break;
            }

            // Pause, stop and reset act on the service only for the track it is currently on and
            // only when it holds this playlist; other rows are ignored here.
            case CONTEXT_ACTION_GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(), null, Audio141974.this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case CONTEXT_ACTION_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(), null, Audio141974.this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case CONTEXT_ACTION_GROUP_RESET:
                if (audioService != null && playlist != null) {
                    // Reset seeks the current track to 0 and, independently, zeroes the cached
                    // size recorded for the row's URI; the rows are redrawn if either happened.
                    boolean reset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        reset = true;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            case CONTEXT_ACTION_GROUP_DELETE:
                // Deleting the cached file goes through the bound service when available,
                // otherwise through a DELETE intent that starts it.
                if (playlist != null) {
                    AudioItem deletedItem = playlist.getItem(index);
                    if (deletedItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.jalnoto.hq.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.jalnoto.hq.extra.FROM_URI",
                                    deletedItem.uri);
                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.deleteFile(deletedItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // We have handled the menu selection.
        return true;
	}

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio141974_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager is obtained first because onStart registers every receiver through
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio141974_activity_title);

        // The music controls layout is inflated into its stub; NO_ID keeps the inflated root's own
        // id instead of assigning the stub's inflated id. Views looked up later may be null when
        // the layout lacks them, and the setters below tolerate that.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get button targets

        if (playButton == null) {
            // Play and pause are kept in fields because updatePlayPauseButtons toggles their
            // visibility; the other buttons are only wired to onClick.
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

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and in the receivers, so the content
        // layout has to contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showTrackInfo = false;

        // Set the default brand color.

        if (brandColor == -1) {
            // -1 marks brandColor unset; it is resolved once here and used for the brand name in
            // share text.
            brandColor = ColorUtils.getDefaultColor(this);
        }

        // Restore the state of the activity when the screen is rotated.

        if (savedInstanceState != null) {
            // Track info state is restored on recreation: showTrackInfo is true if the dialog was
            // open or a fetch was under way, which later sets the playlist load's maximum age to
            // 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // lastBadHtml survives recreation, so a stream that returned no data is not fetched
            // again.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            showTrackInfo = showingTrackInfo || pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown right away, before the service reconnects; setTrackTitle
            // stores it back into statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh flags and expandability are restored so onCreateOptionsMenu keeps the
            // refresh item and restarts a running spinner.
            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }

        // Pick up a track to play from the starting intent.

        Intent fromIntent = getIntent();
        // The track to auto-play is taken from the intent only on a fresh start, so a rotation
        // does not replay it; -1 means none. The service connection or refreshList consumes it.
        if (fromIntent != null && savedInstanceState == null) {
            autoPlayTrack = fromIntent.getIntExtra("AutoPlayTrack", -1);
            fromIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the playlist manager is loading the playlist, wait for that to finish before
        // expanding the list.

        if (!Audio141974_PlaylistManager.isLoading(this)) {
            // With the manager idle, the resource arrays decide the path: an expandable playlist
            // is left to the manager, which answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
            // and the refresh menu item is enabled.
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio141974_track_types, R.array.Audio141974_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // Load the saved playlist; a day's maximum age unless track info is being shown.

                long maxAgeMillis = !showingTrackInfo && !showTrackInfo ? 24 * 60 * 60 * 1000L : 0L;
                // maxAgeMillis is 24 * 60 * 60 * 1000 = 86,400,000 ms normally and 0 while track
                // info is shown or being fetched; the manager receives it as MAX_AGE_MILLISECS.
                loadPlaylistIfStale(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the resolved modes, with no manager round-trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio141974/playlist_0";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                        this, R.array.Audio141974_track_files,
                        R.array.Audio141974_track_titles,
                        R.array.Audio141974_track_descriptions,
                        R.array.Audio141974_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = resolvePlaylistMode();
                resourceExpander.repeatMode = resolveRepeatMode();
                // The class name names the screen that owns the playlist.
                resourceExpander.ownerClassName = getClass().getName();
                // The built playlist is shown at once by refreshList, which also attempts a
                // pending auto-play if the service is already bound.
                playlist = resourceExpander.getPlaylist();
                refreshList();
            }

        }

        // The playlist manager is currently loading or expanding the playlist.

        else {
            // While the manager is busy, expandability is recomputed only on a fresh start, so
            // after recreation the restored flags stand; the manager's later broadcast delivers
            // the playlist.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio141974_track_types,
                        R.array.Audio141974_track_files);
                needRefresh = playlistExpandable;
            }

            // Just keep our progress icon going.

            if (Audio141974_PlaylistManager.isExpanding(this)) {
                // An expansion still running from before recreation keeps its spinner;
                // startRefreshAnimation defers it until the menu exists.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBannerAd(this, adLayout);

        Display defDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defDisplay != null) {
            lastRotation = defDisplay.getRotation();
        }

        // Initial colors come from the toolbar theme; onToolbarSwatchReady applies them again with
        // the swatch's text color.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share action on the action bar.

        if (showShareAction) {
            // When showShareAction is set, the share item is pinned to the action bar with its
            // icon; otherwise it is removed.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // Otherwise, remove the share action.

        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. If a refresh began before the
        // menu was built, startProgressWhenReady is set and the spinner starts now that
        // refreshItem exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // requestPermissions receives the context group id as request code, so this switch maps it
        // back to a RingtoneManager type; a denial or empty result sets nothing. The parked
        // request is cleared for every code, including ones passed to the superclass.
        switch (requestCode) {
            case CONTEXT_ACTION_GROUP_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_ACTION_GROUP_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_ACTION_GROUP_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the write-settings
        // screen. On return the grant is checked again: if granted, the parked request continues
        // to the storage permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermissionAndSet(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Before the menu shows, the submenu item matching the resolved shuffle and repeat modes
        // is checked; a missing submenu or item is skipped.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                final Playlist.ShuffleMode mode = resolvePlaylistMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = submenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                final Playlist.RepeatMode mode = resolveRepeatMode();
                int id = R.id.repeat_mode_off;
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

                MenuItem checkedItem = submenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // testValue records whether this method handled the item; false passes it on to the
        // superclass.
        boolean testValue = false;

        switch (item.getItemId()) {

            // Repeat items need a playlist; without one the mode stays as it is and the item goes
            // to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    testValue = true;
                }
                else {
                    testValue = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    testValue = true;
                }
                else {
                    testValue = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    testValue = true;
                }
                else {
                    testValue = false;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                // The shuffle items apply the mode but leave testValue false, so the superclass
                // also receives them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                testValue = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                testValue = false;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                testValue = true;
                break;
            }

            // Refresh saves the scroll position first, then asks the manager to rebuild the
            // playlist from resources.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                final String eventLabel = getEventName();
                final String action = getActivityTitleForAnalytics();
                testValue = true;
                break;
            }

            case R.id.share: {
                String playingText = "";

                // Share text comes from the playlist's current item when the service has no active
                // track, otherwise from the service's now-playing text plus its item's shareable
                // URI. For example, text T and URI U give the listening-to string for T, a space,
                // then U. With no text at all, the brand display name is used.
                if (audioService == null || !audioService.hasActiveTrack()) {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            playingText = getNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                }
                else {
                    String trackTextTitle = audioService.getNowPlayingText();
                    if (trackTextTitle != null && trackTextTitle.length() > 0 &&
                            !trackTextTitle.equals(getString(R.string.no_track))) {
                        playingText = getString(R.string.listening_to, trackTextTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasShareableUri()) {
                            if (playingText.length() > 0) playingText = playingText + " ";
                            playingText = playingText + audioItem.uri;
                        }
                    }
                }
                if (playingText.length() == 0) {
                    playingText = getString(R.string.listening_to, ColorUtils.getDisplayName(
                            Audio141974.this, brandColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(shareIntent);
                testValue = true;
                break;
            }

            case R.id.stop:
                // Stop from the options menu counts as handled even when no service is connected.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Audio141974.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                testValue = true;
                break;

            default:
                testValue = false;
                break;
        }

        return testValue || super.onOptionsItemSelected(item);
    }

    /**
     * Creates the dialog for the provided dialog ID.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {

        // Managed dialogs: onCreateDialog builds a dialog once per id, and onPrepareDialog runs on
        // every showDialog until removeDialog discards that instance.
        Dialog dialog = null;

        switch(id) {

			/*
             * Display the track info dialog.
			 */
            case DIALOG_TRACK_INFO:
                // trackInfoView is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Both OK and cancel clear showingTrackInfo, so the next state
                                // save records the dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

			/*
			 * Displays the get track info progress dialog.
			 */
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch and forgets the
                        // item, and removeDialog discards this instance so the next request builds
                        // a fresh one; with no task running, cancel only closes it.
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

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The dialog is filled from the trackInfo fields, which survive recreation; each
            // section's heading, divider line and text are hidden together when its value is null
            // or empty.
            if (showingTrackInfo && trackInfoView != null) {

                // Display track info title.
                TextView message = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                // An empty title falls back to the track-has-no-title string.
                if (message != null) {
                    message.setText(
                            trackInfoTitle != null &&
                                    trackInfoTitle.length() > 0 ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                }

                // Display track info artist.
                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artist != null)
                        artist.setVisibility(View.GONE);
                }

                // Display track info album.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (album != null)
                        album.setVisibility(View.GONE);
                }

                // Display track info year.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (year != null)
                        year.setVisibility(View.GONE);
                }

                // Display track info shoutcast.
                View shoutcastHeading = trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(
                        R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(
                        R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcast != null)
                        shoutcast.setVisibility(View.GONE);
                }

                // Display track description.
                View descriptionHeading = trackInfoView.findViewById(
                        R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(
                        R.id.description_line);
                TextView description = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // Restore the scroll position in the scroll view.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll offset is applied in a posted runnable so it runs after
                            // the dialog's layout, when the scroll view knows its content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
			/*
			 * Gets the track info for the pending item. If there is none, the
			 * progress dialog is removed.
			 */
            AudioItem item = pendingItem;
            // The fetch starts each time the progress dialog is prepared with a pending item, and
            // the item type picks the source: the stream's server for live streams, the asset
            // file, or the remote file.
            if (item != null) {
                final AudioItem fItem = item;
                if (item.trackType.isLiveStream()) {
                    // A stream whose URL matches lastBadHtml is not fetched again; the dialog
                    // opens straight away with an empty result, so only the item's title and
                    // description show.
                    if (isDifferentFromLastBad(item.uri)) {
                        // The item is a live stream. Get its info from the stream's server.
                        pendingItem = item;
                        HtmlFetchTask.DownloadListener callback = new HtmlFetchTask.DownloadListener() {
                            @Override
                            public void onDownloadFinished(DownloadResult result) {
                                showTrackInfoDialog(fItem, result);
                            }
                        };

                        HtmlFetchTask fetchTask = new HtmlFetchTask(callback);
                        // infoTask holds the running task so cancelling the progress dialog or
                        // destroying the activity can cancel it.
                        infoTask = fetchTask;
                        fetchTask.execute(new String[] {item.uri});
                        return;
                    }
                    showTrackInfoDialog(item, DownloadResult.empty());
                    return;
                }

                pendingItem = item;
                // Shared by the asset and remote tasks: the task and pending item are cleared as
                // soon as it runs, and the dialog swap is posted to the handler, which was created
                // with the activity on the main thread.
                TrackInfoTask.Callback callback =
                        new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfo(final
                                                      TrackInfoTask
                                                              .TrackInfo
                                                              info) {
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            // info is null when the file's tags could not be
                                            // read; the item's own title is shown then.
                                            trackInfoTitle = info != null ? info.title : fItem.title;
                                            trackInfoAlbum = info != null ? info.album : "";
                                            trackInfoArtist = info != null ? info.artist : "";
                                            trackInfoYear = info != null ? info.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = fItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                if (item.isAsset()) {

                    // The file is an asset. Get its info from the asset file.

                    AssetFetchTask fetchTask = new AssetFetchTask(callback);
                    infoTask = fetchTask;
                    try {
                        // Asset paths are joined to the playlist's assets folder when it is set:
                        // folder "audio" and uri "a.mp3" open "audio/a.mp3", while a null or empty
                        // folder opens "a.mp3" as is.
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.assetsFolder : null;
                        String path = folder != null && !"".equals(folder)
                                ? folder + "/" + uri : uri;
                        fetchTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the dialog still opens with the item's
                        // own title and description, through fillTrackInfo with no stream data.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    fillTrackInfo(fItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                // The file is remote. Get its info from the remote file.
                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                // Any item that is neither a live stream nor an asset is fetched as a remote file
                // by its URL.
                infoTask = remoteTask;
                remoteTask.execute(new String[] {item.uri});
                return;
            }
            // With no pending item, for example after recreation with nothing in flight, the
            // progress dialog is removed on the next turn of the message loop.
            if (handler != null)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch color, and the controls keep their background.
        if (swatchColor != -1) {
            // The swatch color is kept in toolbarColor and painted behind the music controls.
            toolbarColor = swatchColor;
            LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        // Control colors are applied again with the swatch's text color even when there is no
        // swatch.
        applyThemeColors(textColor);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on each start from the podcast preferences.
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to AudioService

        if (!serviceBound && !bindRequested) {
            // bindRequested prevents a second bind while the first connection is still pending;
            // onStop clears it together with serviceBound.
            bindRequested = true;

            // The bind intent carries the START action and player type 0, the same extra the play
            // intents use.
            Intent bindIntent = new Intent(
                    "com.jalnoto.hq.audio.action.START", null,
                    this, AudioService.class);
            bindIntent.putExtra("com.jalnoto.hq.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to AudioCacheService

        cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Monitor AudioService messages

        if (audioServiceReceiver == null) {
            // Each receiver is registered only when its field is null; onStop unregisters and
            // nulls it, so every start registers a fresh one.
            IntentFilter intentFilter = new IntentFilter(
                    "com.jalnoto.hq.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.jalnoto.hq.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jalnoto.hq.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jalnoto.hq.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jalnoto.hq.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, intentFilter);
            }
        }

        // Monitor SetRingtoneService messages

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.jalnoto.hq.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.jalnoto.hq.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        ringtoneReceiver, intentFilter);
            }
        }

        // Monitor playlist manager messages

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.jalnoto.hq.Audio141974.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.jalnoto.hq.Audio141974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.jalnoto.hq.Audio141974.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.jalnoto.hq.Audio141974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.jalnoto.hq.Audio141974.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, intentFilter);
            }
        }

        // Monitor AudioCacheService messages

        if (cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.jalnoto.hq.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.jalnoto.hq.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.jalnoto.hq.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.jalnoto.hq.AudioCache.broadcast.DELETED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
        }

        // The controls catch up with any service changes made while the screen was stopped.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The manager is asked to write the current playlist on every stop unless it is already
        // saving.
        if (playlistExpandable && !Audio141974_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // The cache sync is cancelled before the services it reads are unbound below.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from the audio service

        if (serviceBound || bindRequested) {
            // Unbinding when only bindRequested is set also drops a connection that has not
            // arrived yet.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Disconnect from the audio cache service

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Stop monitoring AudioService messages

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop monitoring SetRingtoneService messages

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Stop monitoring playlist manager messages

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stop monitoring AudioCacheService messages

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // The cached views are dropped so the next setTrackTitle and refreshPlaybackUi look them
        // up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning from the background re-syncs an expandable playlist: an EXPANDED status starts
        // a new expansion, and a SAVED status asks for a load with a one-day maximum age of
        // 86,400,000 ms.
        if (playlistExpandable) {
            AdManager.refreshAdState();
            PlaylistStatus status = Audio141974_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the current list position when the activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        // The scroll position, playback state and current index are stored whenever the screen is
        // paused.
        saveListPosition();

        retainingInstance = false;

    }

    @SuppressWarnings("deprecation")
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingInstance marks a recreation for a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // pendingItem is saved so the track info fetch starts again after recreation; onCreate
        // reads it back under the same key.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is shown; otherwise nothing
        // is written under TrackInfoScrollY and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);

        // statusText lets onCreate restore the title before the service reconnects.
        savedInstanceState.putString("StatusText", statusText);

    }

    /**
     * Builds the "listening to" text of the selected audio item, for sharing.
     */
    private String getNowPlayingText(AudioItem item) {

        // Builds "title (album, artist, year) uri" from the parts present and wraps it in the
        // listening-to string. For example, title "Song" and artist "Band" with no album, year or
        // shareable URI give "Song (Band)". Without a title the URI alone is used; a null item
        // wraps an empty text.
        String title = "";
        String album = "";
        String author = "";
        String dateOrYear = "";

        boolean isTitle = false;
        boolean isAlbum = false;
        boolean isAuthor = false;
        boolean isDateOrYear = false;

        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                isTitle = true;
            }
            album = item.album;
            if (album != null && album.length() > 0) {
                isAlbum = true;
            }
            author = item.artist;
            if (author != null && author.length() > 0) {
                isAuthor = true;
            }
            dateOrYear = item.year;
            if (dateOrYear != null && dateOrYear.length() > 0) {
                isDateOrYear = true;
            }

            if (isTitle) {
                if (isAlbum || isAuthor || isDateOrYear) {
                    title = title + " (";
                    if (isAlbum) {
                        title = title + album;
                        if (isAuthor) {
                            title = title + ", " + author;
                        }
                        if (isDateOrYear) {
                            title = title + ", " + dateOrYear;
                        }
                    } else if (isAuthor) {
                        title = title + author;
                        if (isDateOrYear) {
                            title = title + ", " + dateOrYear;
                        }
                    } else if (isDateOrYear) {
                        title = title + dateOrYear;
                    }
                    title = title + ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) title = title + " ";
                    title = title + item.uri;
                }
            } else {
                title = "";
                if (item.uri != null && item.uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        title = getString(R.string.listening_to, title);

        return title;
    }

    /**
     * Selects the playlist item and starts playing it in the audio playback service.
     *
     * @param index The position of the selected playlist item.
     */
    private void playTrackAt(int index) {
        // The playlist's index is set even when the service is not connected, so the row selection
        // moves; the item is read from the adapter, which holds the same playlist.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        // Nothing is sent unless the adapter has an item at the index and the service is
        // connected. The service gets this playlist, a zero start position and auto-resume off,
        // then the play action with the index.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent startPlayIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            startPlayIntent.putExtra("com.jalnoto.hq.extra.TRACK_INDEX",
                    index);
            startService(startPlayIntent);

            // Dropping trackTitleView makes refreshPlaybackUi replace the title with the new
            // track's text, since it rewrites the title whenever trackTitleView is null.
            trackTitleView = null;

            // If the binding was lost, the same play intent is used to bind again, and the
            // connection callback refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startPlayIntent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Changes the media player shuffle mode.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String label) {
        // The activity's playlist takes the mode and is shuffled on SHUFFLE. The service's
        // playlist takes it too, and is shuffled only when there is no activity playlist or
        // hasSameOrder reports a different order from it.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = playlist == null ? true : !servicePlaylist.hasSameOrder(playlist);
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // The mode is committed synchronously under PLAYLIST_MODE; resolvePlaylistMode reads this
        // key before the playlist or service, so it carries over to the next launch.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu selections pass a null label and get no toast; button clicks pass one.
        if (label != null && label.length() > 0) showToast(label);
    }

    /**
     * Changes the media player repeat mode.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String label) {
        // Repeat mode goes to the service through its setter and onto the playlist, then is
        // committed under REPEAT_MODE the same way as the shuffle mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (label != null && label.length() > 0) {
            showToast(label);
        }
    }

    private boolean isDifferentFromLastBad(String url) {
        // A null URL counts as not different, so a stream without a URL never triggers a fetch.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Asks the playlist manager to load the saved playlist, passing the maximum age of the file.
     */
    private void loadPlaylistIfStale(long maxAge) {
        // The manager receives the file name and the maximum age in milliseconds, and answers with
        // a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        final Intent intent = new Intent("com.jalnoto.hq.Audio141974.PlaylistManager.action.LOAD",
                null, this, Audio141974_PlaylistManager.class);
        intent.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME",
                "Audio141974_playlist.json");
        intent.putExtra("com.jalnoto.hq.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(intent);
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources and save it.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent(
                "com.jalnoto.hq.Audio141974.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio141974_PlaylistManager.class);
        // The expander's playlist, with the fixed id, current modes and owner class, is put in the
        // manager's static slot before the service starts; the expansion works from the resource
        // ids passed as extras and saves to the same JSON file.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio141974/playlist_0";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = resolvePlaylistMode();
        expander.repeatMode = resolveRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio141974_PlaylistManager.setCurrentPlaylist(expander.getPlaylist());
        expandIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio141974_track_files);
        expandIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio141974_track_titles);
        expandIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio141974_track_descriptions);
        expandIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio141974_track_types);

        expandIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME",
                "Audio141974_playlist.json");
        expandIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    /**
     * Sets the UI to Refreshing mode.
     */
    private void startRefreshAnimation() {
        // If the menu has not been built yet, the request is remembered in startProgressWhenReady
        // and honored by onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the Refresh action item to non-Refreshing mode.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Shows the current playlist in the list, and plays the track requested on startup once
     * the playlist and the service are ready.
     */
    private void refreshList() {
        // The adapter is created on the first call and later given the new playlist; the saved
        // scroll position is restored each time.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio141974));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // A requested start track plays when the service is stopped, or paused on another
            // playlist; && binds tighter than ||, so a paused session of this same playlist is
            // left alone. autoPlayTrack is cleared either way, so it is tried once: with the
            // service playing, nothing plays and the request is gone.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // The method returns early, leaving autoPlayPending untouched, only when nothing
                // was pending.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused so quick toggles replace its text instead of queueing several.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Updates the player controls with the state of the audio service.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop clears it; when it is absent
        // nothing is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // When the service holds another playlist or none, the controls fall back to a disabled
        // bar, zero times, the no-track title and the play button.
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        int total = 0;
        // With an active track, the bar's maximum is the duration, and the position feeds the bar
        // and time text. The title is only replaced when it shows no-track or the view was
        // dropped, so an error message or restored title otherwise stays.
        if (audioService.hasActiveTrack()) {
            total = audioService.getDuration();
            seekBar.setMax(total);
            if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            total = audioService.getDuration();
            String timeText = "0:00";
            // A duration of -1 shows 0:00 as the total time.
            if (total != -1) {
                timeText = TimeFormatter.format(total);
            }
            setTotalTimeText(timeText);

            // progressRunnable is posted only while playing, and it then keeps rescheduling
            // itself.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }

        else {
            seekBar.setProgress(0);
        }

        // The listener is replaced on each refresh. Only user drags seek, and only while the
        // service holds this playlist; the time text follows the drag regardless.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (fromUser) {
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds a playlist that isSameAs this one, whether it is
        // playing, paused or stopped.
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing and the service holds this playlist; when both
        // buttons exist, exactly one is visible.
        boolean showPause = playing ? isPlayingThisPlaylist() : false;
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets the text in the track title view.
     */
    private void setTrackTitle(String title) {
        // statusText mirrors the title for the stopped-state checks in the receiver and for saving
        // across recreation.
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Resets the seek bar and the current time text.
     */
    private void resetSeekBar() {
        // Used on Stopped; unlike the no-track path of refreshPlaybackUi it leaves the bar enabled
        // and the total time as it is.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Starts blinking the current time text.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops blinking the current time text and leaves it visible.
     */
    private void stopBlinking() {
        // The blink is stopped only once the time view has been looked up, and the text is left
        // visible afterwards.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE tints the shuffle icon with primaryColor and SEQUENTIAL with iconColor;
        // SEQUENTIAL also resets the drawable.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color = iconColor;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS end tinted with
        // primaryColor and OFF with iconColor.
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {

            int color = primaryColor;
            switch (mode) {

                case OFF:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Fills the track info texts from the item and the stream metadata, if any.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcastInfo;
        // DownloadResult.empty() is compared by reference and means no stream data, the same as
        // null.
        if (result != null && result != DownloadResult.empty()) {
            // With stream data, the current song goes under the item title after a blank line:
            // item title A and song B give A, two line breaks, then B. The shoutcast text lists
            // online state (streamStatus not 0), current and unique listeners, peak, maximum and
            // bitrate, one per line.
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + result.getSongTitle()
                    : item.title;
            shoutcastInfo = getString(result.streamStatus != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline)
                    + newLine + getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners)
                    + newLine + getString(R.string.metadata_peak_listeners,
                    result.peakListeners)
                    + newLine + getString(R.string.metadata_max_listeners,
                    result.maxListeners)
                    + newLine + getString(R.string.metadata_bitrate,
                    result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        // Stream results carry no tags, so artist, album and year are cleared and the description
        // comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfoDialog(final AudioItem item, final DownloadResult result) {
        // The task state is cleared on the calling thread, and the dialog swap is posted to the
        // handler.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // A fetch with no data records the stream URL in lastBadHtml, so
                    // isDifferentFromLastBad skips fetching it next time.
                    if (result == null || result == DownloadResult.empty()) lastBadHtml = item.uri;
                }
            });
        }
    }

    /**
     * Gives the new playlist the current track of the audio service's playlist, and loads the
     * new playlist into the audio service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Acts only with a connected service and a new playlist. When the service holds a
        // playlist, it has to equal the activity's playlist or match the new one; otherwise the
        // method returns before handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetComparison();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The active track may have moved to a different index. Look for it
                    // by item, then by URI.

                    int activeTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when its item is the one the service reports as
                    // current; otherwise the new playlist is searched by item, then by URI. For
                    // example, service index -1 with current item X, found at 5 in the new
                    // playlist, gives index 5.
                    if (activeTrackIndex == -1 || !AudioItem.areSameTrack(
                            servicePlaylist.getItem(activeTrackIndex), audioService.getCurrentItem())) {
                        AudioItem activeTrack = audioService.getCurrentItem();
                        if (activeTrack != null) {
                            activeTrackIndex = newPlaylist.indexOfItem(activeTrack);
                            if (activeTrackIndex == -1) {
                                activeTrackIndex = newPlaylist.indexOfUri(activeTrack.uri);
                            }
                        } else {
                            activeTrackIndex = -1;
                        }
                    }

                    // If the playlist has a valid active track index, set it.

                    if (newPlaylist.isValidIndex(activeTrackIndex)) {
                        newPlaylist.setCurrentIndex(activeTrackIndex);
                    }
                }

                // The service's playback state is copied so the rows show it once the new playlist
                // is displayed.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // startPosition is zeroed each time the service is handed a playlist, as in the other
            // hand-offs in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True if the cache file exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        // A file counts as available only if the cache service is bound, the name is non-empty and
        // a file exists at the service's path for it.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.jalnoto.hq.Audio141974.PlaylistManager.action.SAVE",
                null, this, Audio141974_PlaylistManager.class);
        playlistIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME",
                "Audio141974_playlist.json");

        // The playlist has to be in the manager's static slot before the SAVE intent starts, since
        // the intent itself carries only the file name.
        Audio141974_PlaylistManager.setCurrentPlaylist(playlist);

        startService(playlistIntent);
    }

    /**
     * Saves the current scroll position of the list and the playlist state.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is; the playlist's playback
            // state name and current index go into the same activity-private preferences.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);

                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the last saved position of the list.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the saved row, or row 0 when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Gets the repeat mode from shared preferences, the playlist or the audio service.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        // Preferences win over the playlist and the service. Since readSavedRepeatMode defaults to
        // OFF when the key is missing, the later fallbacks apply only when no preferences object
        // is returned.
        Playlist.RepeatMode mode = readSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Gets the shuffle mode from shared preferences, the playlist or the audio service.
     */
    private Playlist.ShuffleMode resolvePlaylistMode() {
        Playlist.ShuffleMode mode = readSavedPlaylistMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the repeat mode from shared preferences.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // An unknown stored name makes valueOf throw.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Reads the shuffle mode from shared preferences.
     */
    private Playlist.ShuffleMode readSavedPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, unlike the activity-private preferences used for the list
        // position, so every activity opening this name reads the same modes.
        return getSharedPreferences("com.jalnoto.hq.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Gets the event label for analytics, "audio_event".
     */
    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private boolean canWriteSettings() {
        // Before API 23 apps are not asked for write-settings access, so it counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettingsPermission(final int soundType, final int trackIndex) {
        // The request is parked and the user confirms before being sent to the system
        // write-settings page for this package; the result returns through onActivityResult with
        // code 50. Cancel or back clears the parked request.
        pendingPermissionCode = soundType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.jalnoto.hq"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, and callers tell them apart by the which argument.
        AlertDialog alertDialog = new AlertDialog.Builder(Audio141974.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    private void ensureStoragePermissionAndSet(int soundType, final int trackIndex) {
        // The sound-type group id doubles as the permission request code, so
        // onRequestPermissionsResult can recover the sound type. With storage already granted, the
        // sound is set at once and the parked request cleared.
        pendingPermissionCode = soundType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, a confirm dialog explains first, and only OK
            // triggers the system prompt with the parked code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio141974.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingPermissionCode);
                                        break;
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale, the system prompt is requested directly with the group id
                // as code.
                ActivityCompat.requestPermissions(Audio141974.this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        soundType);
            }
        } else {
            // Maps the group id to its RingtoneManager type; any other id sets nothing.
            switch (soundType) {
                case CONTEXT_ACTION_GROUP_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_ACTION_GROUP_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_ACTION_GROUP_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sets the selected track as a sound using the ringtone service.
     *
     * @param soundType The sound type. Valid values are
     *                  RingtoneManager.TYPE_RINGTONE,
     *                  RingtoneManager.TYPE_NOTIFICATION, and
     *                  RingtoneManager.TYPE_ALARM.
     */
    private void setAsSound(int index, int soundType) {

        // Checks run in order, and each failure shows a toast and stops: storage mounted, playlist
        // present, valid index with an item, not a live stream, and telephony when setting a
        // ringtone. The request then goes to SetRingtoneService with the item, assets folder and
        // type.
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this, getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(index)
                    ? playlist.getItem(index)
                    : null;

        if (item == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // A live stream cannot be set as a sound
        if (item.trackType.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // A ringtone needs telephony
        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(Audio141974.this, SetRingtoneService.class);
        intent.putExtra(
                "com.jalnoto.hq.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra(
                "com.jalnoto.hq.SetRingtoneService.AUDIO_FOLDER",
                playlist.assetsFolder);
        intent.putExtra("com.jalnoto.hq.SetRingtoneService.RINGTONE_TYPE",
                soundType);
        startService(intent);
    }

    /**
     * Gets the name of a sound type constant.
     *
     * @param soundType The value of the input sound type. Valid values are
     *                  RingtoneManager.TYPE_RINGTONE,
     *                  RingtoneManager.TYPE_NOTIFICATION, and
     *                  RingtoneManager.TYPE_ALARM.
     * @return The name of the sound type. If soundType is
     * not a valid sound type, an exception is thrown.
     */
    private String getSoundTypeName(int soundType) {
        // Unknown types throw; setAsSound only passes the three RingtoneManager constants used in
        // ensureStoragePermissionAndSet and onRequestPermissionsResult.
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

    private boolean hasTelephony() {
        // A missing TelephonyManager is taken as telephony present; only PHONE_TYPE_NONE counts as
        // absent.
        boolean hasTelephony = true;
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if(manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDestroy() {
        // The info fetch is cancelled and the service reference dropped; the blink timer is
        // stopped so its runnable no longer touches the time view.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
            super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
	 * Updates the colors of the player controls.
	 */
    private void applyThemeColors(int textColor) {

        // -1 means no text color was supplied, so primaryColor comes from the toolbar theme's
        // primary text color when that theme attribute resolves; otherwise the field keeps its
        // earlier value.
        if (textColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(
                    this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            primaryColor = textColor;
        }

        // iconColor starts as primaryColor and is replaced by the toolbar theme's secondary text
        // color, derived from primaryColor, when that theme exists. Transport buttons and texts
        // get primaryColor; the shuffle and repeat indicators get iconColor until their update
        // methods tint them again.
        iconColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(
                this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView previousIcon = (ImageView) findViewById(R.id.prev);
        if (previousIcon != null) {
            previousIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }

    }

    /**
     * Synchronizes the cache states of the playlist's tracks with the cache files and the
     * audio service. Returns true if a state changed.
     */
    final class CacheSyncTask
            extends AsyncTask<Void,Void,Boolean> {
        /**
         * Set by the creator before execute; the task reads the playlist and both services through
         * it.
         */
        Audio141974 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist playlist = activity.playlist;
            // Returns true if any cache flag or state was changed, which triggers a redraw in
            // onPostExecute.
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // togglePlayCache comes from the cache-all-downloads preference and decides
                // whether a downloaded file may stay flagged as cached; enableCaching allows
                // queued items to be downloaded.
                boolean togglePlayCache = CachePreferences.isCacheAllDownloads();
                boolean enableCaching = CachePreferences.isQueueDownloadEnabled();
                if (activity.audioService != null) {
                    // active means the service holds this playlist; only then can a row be the
                    // service's current track.
                    boolean active = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem activeItem = active
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int total = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < total && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isActive = item.isSameTrack(activeItem);
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A cached flag stays only when cache-all is on and the file exists;
                            // otherwise it is cleared.
                            if (cacheItem.cached) {
                                if (!(togglePlayCache &&
                                        activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED item not yet flagged is flagged if cache-all is on
                                // and the file exists, or reset to NONE.
                                if (togglePlayCache &&
                                        activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState playerState = cacheItem.state;

                            // Queued files are downloaded when queue downloading is enabled.
                            if (enableCaching && playerState == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.trackType.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((playerState == CacheItem.CacheState.PLAYING ||
                                    playerState == CacheItem.CacheState.STREAMING) && (!active || !isActive)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current track gets STREAMING, PLAYING or PAUSED from the
                        // service's state; a stopped service leaves it as it is.
                        if (active && isActive) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {

                    // No audio service, only the cache files are checked.

                    int total = activity.playlist.size();
                    // The same flag reconciliation as above, without play states or queued
                    // downloads; each item whose flag or state is touched counts as a change.
                    for (int i = 0; i < total && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (togglePlayCache &&
                                        activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (togglePlayCache &&
                                        activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only when something changed and the task was not cancelled.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
