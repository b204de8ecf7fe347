/*
 * Drives a playlist screen: it builds or loads the track list, shows it in a RecyclerView, and
 * forwards play, pause, seek, skip, shuffle and repeat choices to a bound audio playback service
 * while mirroring that service's state in the control bar. onStart binds the playback and cache
 * services and registers four local broadcast receivers, and onStop unbinds and unregisters them,
 * so most service calls first check that the bound reference is non-null. Loading, expanding and
 * saving the playlist go through a separate playlist manager service, which receives and returns
 * the list through a shared static slot and reports back by broadcast. Per-track context menu
 * actions set a track as ringtone, notification or alarm sound after permission checks, share it,
 * show its tags or stream statistics in a dialog, or manage its cached download. Whether a control
 * or broadcast concerns this screen is decided by comparing the local list with the service's list
 * through isSameAs.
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
 * Acts as the click listener for the control buttons wired in onCreate and as both listener
 * interfaces of the PlaylistAdapter, which refreshPlaylistAdapter builds with this activity passed
 * in three argument slots, so row taps reach onItemClick and long presses reach
 * onCreateItemContextMenu.
 */
public class Audio141994 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the two managed dialogs. Showing DIALOG_GET_TRACK_INFO makes onPrepareDialog start a
     * fetch for pendingTrackInfoItem; when the fetch ends, showTrackInfo removes that wait dialog
     * and shows DIALOG_TRACK_INFO filled from the trackInfo fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Context menu group ids. onCreateItemContextMenu puts the row's list position in each entry's
     * item id, so onContextItemSelected switches on the group to pick the action and uses the item
     * id as the playlist index. The same switch also accepts the literal groups 11 to 19 for cache
     * and playback actions.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Holds the last swatch colour other than -1 from onToolbarSwatchReady; it paints the music
     * control panel's background.
     */
    private int toolbarSwatchColor;
    /**
     * -1 means no colour yet; onCreate replaces it with ColorUtils.getDefaultColor, and both share
     * actions pass it to ColorUtils.getDisplayName to build fallback text when no track
     * description is available.
     */
    int themeColor = -1;
    /**
     * Last text handed to setTrackTitle, kept even while the title view is missing.
     * refreshControls and the playback receiver compare it with the no_track string to decide
     * whether to overwrite or blank the title, and it is saved as StatusText across recreation.
     */
    private String statusText;

    /**
     * Set from the result of bindService in onStart and cleared on disconnect or in onStop; onStop
     * unbinds the cache connection only while it is true.
     */
    private boolean cacheBound;
    /**
     * Bound cache service, null before onServiceConnected and after a disconnect. While it is
     * null, the download and delete actions fall back to start-service intents, and cancel and
     * rewind skip the cache step.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheControl cacheControl;

    /**
     * Root of the track info dialog's layout, inflated in onCreateDialog; onPrepareDialog fills
     * its text views and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Most recent cache reconciliation task, started on cache connection and on each cache LOADED
     * broadcast; onStop cancels it, and a cancelled task does not redraw the list.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Vertical scroll of the track info description, captured in onSaveInstanceState and reapplied
     * through a posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for a newly shown
     * track.
     */
    int trackInfoScrollY;

    /**
     * Sections of the track info dialog. onPrepareDialog hides a section whenever its value is
     * null or empty, and showTrackInfo blanks artist, album and year, so after showTrackInfo only
     * title, stream statistics and description can appear.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;

    /**
     * Item whose details are being fetched. onContextItemSelected sets it before showing the wait
     * dialog, onPrepareDialog starts the fetch from it, and it is cleared when the fetch ends,
     * fails or is cancelled. Saved as a parcelable, it makes onCreate treat an interrupted fetch
     * as showing info.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch task, kept so cancelling the wait dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last item whose info fetch gave null or the empty result. isNewBadHtml refuses to
     * refetch that URI, so asking again for the same stream shows the dialog at once with the
     * empty result; it survives recreation through the saved state.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays need expanding. It switches the playlist to the
     * file-backed path: load in onCreate and onRestart, save in onStop, and a refresh action in
     * the options menu.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private static boolean sFirstLaunch = true;

    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, non-null only after onCreateOptionsMenu kept it; startRefreshSpinner
     * and stopRefreshSpinner act through it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu replays
     * it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; onCreate derives it from the expandable
     * check and otherwise restores it from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; set by showTrackInfo, cleared by
     * the dialog's OK and cancel, and saved so the dialog content can be rebuilt after recreation.
     */
    boolean showingTrackInfo;

    /**
     * One static checker serves every instance; isParentReachable asks it about this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * REQUEST_WRITE_SETTINGS is the activity result code for the system write-settings screen. The
     * other three serve both as runtime permission request codes and as the action code kept in
     * permissionRequestCode, and requestStorageThenSet and onRequestPermissionsResult map them to
     * the RingtoneManager type to set.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * Action and track index waiting on a permission step, -1 when none. They are set before any
     * dialog or system screen opens, so the request survives that round trip, and they are reset
     * on cancel, denial or completion.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * The list this screen shows. When onServiceConnected finds the service playing the same list,
     * it swaps in the service's own object, so later index and state reads reflect the service.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused, so a new message replaces the text of the toast on screen instead
     * of queueing another toast.
     */
    private Toast statusToast = null;

    /**
     * Tints for the controls: activeColor for buttons, titles and times, inactiveColor for shuffle
     * and repeat when off. Both start at the same fixed value until applyThemeColors derives them
     * from the toolbar theme.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop; bindRequested is
     * true from the moment bindService is called. onStart binds only when both are false, so a
     * pending bind is not repeated, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Each time the blink timer runs its callback, the current-time view flips between visible and
     * invisible, making a paused position flash. Nothing happens until currentTimeView has been
     * looked up, and stopBlinking stops the timer and leaves the view visible.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so runnables posted by fetch listeners and
     * showTrackInfo run there and may touch dialogs and views.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Refreshes the seek bar and current time once, then reposts itself 1000 ms later through the
     * seek bar only while the service reports playing, so the loop ends by itself on pause or
     * stop. A position of -1 sets progress -1 and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000L);
            }
        }
    };

    private int displayRotation = -1;
    private int autoPlayTrackIndex = -1;

    /**
     * Playback service connection; on connect it syncs the controls, restarts the pause blink,
     * hands over or adopts the playlist, and runs a pending launch auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service object comes out of the binder's serviceReference; the later steps still
            // check it for null.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            refreshControls();

            // Resume blinking the time if playback of this playlist is paused
            if (audioService != null) {
                // The timer only starts for a pause on this screen's own list, not for a pause of
                // another list.
                if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // Playlist handover: a missing or empty service list gets this screen's list, and a
            // service list that isSameAs this one replaces the local object so both share index
            // and playback state; a different list playing elsewhere is left alone. Both taken
            // branches turn auto-resume off and reset startIndex to 0.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    // The adapter is switched to the adopted object so the rows show the service's
                    // current track and state.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A launch-intent track index, read only on first creation, is played once the
                // service exists and then reset to -1 so a later reconnect does not replay it.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn now that the service, one of the effective-mode fallbacks, is
            // bound.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Cache service connection: on connect it sets the cache file name, passes this screen's own
     * cache file name to requestMergeAndDelete, and starts a CacheSyncTask to align the list's
     * cache states with the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio141994_cache.dat");
            // Bring the list's cache states in line with the cache service
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio141994.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clearing the service on disconnect keeps a later call from going through a dead
            // connection.
            audioCacheService = null;
        }
    };

    /**
     * Builds share text for an item: the title with artist, album and year in parentheses, joined
     * by commas with empty parts left out, then the URI for remote items, all inside the
     * listening_to string. For example title Song, artist Band, no album and year 1999 give Song
     * (Band, 1999). Without a title the URI alone is used, or an empty name when that is empty
     * too; a null item also gives an empty name.
     */
    private String describeTrack(AudioItem item) {
        String name = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one extra part exists, so a title alone
                // stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String extra = title + " (";
                    if (hasArtist) {
                        extra += artist;
                        if (hasAlbum) {
                            extra += ", " + album;
                        }
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            extra += album;
                            if (hasYear) {
                                extra += ", " + year;
                            }
                        } else if (hasYear) {
                            extra += year;
                        }
                    }
                    extra += ")";
                    title = extra;
                }
                // Remote items get their URI appended after a space, whether or not the title was
                // expanded.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                name = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    name = item.uri;
                } else {
                    name = "";
                }
            }
        }
        // The name, possibly empty, is formatted into the listening_to string resource.
        return getString(R.string.listening_to, name);
    }

    /**
     * Second permission step for setting a sound: remembers the action and track, then sets the
     * sound at once when storage write access is already granted, explains and asks after a
     * confirm dialog when a rationale is due, or asks directly. A request comes back through
     * onRequestPermissionsResult under the same code, which reads the stored track index.
     */
    private void requestStorageThenSet(final int requestCode, final int trackIndex) {
        // Before we do anything, we need to be sure that we have access to external storage
        // so that we can access the file the user wants to set
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The user has not yet allowed us to write to external storage.
            // If we should show an explanation as to why we need the permission, we'll do it here.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK asks for the permission using the stored request code; any other button drops
                // the pending action.
                DialogInterface.OnClickListener rationaleListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK button
                                // Ask for permission
                                ActivityCompat.requestPermissions(Audio141994.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            default:
                                // Cancel button (or any other button)
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog with back or a touch outside drops the pending action as
                // well.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), rationaleListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already granted: the code picks the RingtoneManager type. An unknown code
            // sets nothing, and the pending state is cleared either way.
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Lowercases the fixed prefix and appends _event, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException, and the callers here only pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Asks the playlist manager service to load this screen's saved JSON playlist, passing maxAge
     * in milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, which takes the list from the manager's shared slot or
     * falls back to expanding.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent loadIntent = new Intent(
                "com.jalnoto.hq.Audio141994.PlaylistManager.action.LOAD",
                null,
                this,
                Audio141994_PlaylistManager.class);
        loadIntent.putExtra(
                "com.jalnoto.hq.PlaylistManager.extra.FILENAME",
                "Audio141994_playlist.json");
        loadIntent.putExtra(
                "com.jalnoto.hq.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadIntent);
    }

    /**
     * First permission step, used when canWriteSettings is false: records the pending action, then
     * offers to open the system write-settings screen for this package. onActivityResult re-checks
     * the permission and, if granted, continues with requestStorageThenSet.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK button
                                Intent managePermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                managePermissionIntent.setData(Uri.parse("package:com.jalnoto.hq"));
                                // The result returns to onActivityResult under
                                // REQUEST_WRITE_SETTINGS (50).
                                startActivityForResult(managePermissionIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                // Cancel button (or any other button)
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file of that name
     * exists in the service's cache directory; CacheSyncTask uses it to decide whether a cache
     * entry's file is really kept.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheDirectory(), path).exists();
    }

    /**
     * Clears the task and pending item once the track tags have arrived, as showTrackInfo does.
     */
    @Override
    void clearPendingTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Delivers fetched track details. It clears the fetch bookkeeping at once, then posts the UI
     * work to the main thread, which lets it be called from any thread: remove the wait dialog,
     * fill the trackInfo fields and show DIALOG_TRACK_INFO. A null or empty result still shows the
     * item's title and description.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String lineSeparator = System.getProperty("line.separator");
                    String title = "";
                    // With stream data the title gains the current song after a blank line, so a
                    // title Radio and a song Tune show as Radio, an empty line, then Tune. A
                    // stream status of 0 is reported offline and any other value online, followed
                    // by listener counts, peak, maximum and bitrate on separate lines.
                    if (result != null && result != DownloadResult.empty()) {
                        String songTitle = result.getSongTitle();
                        if (songTitle.length() > 0) {
                            title = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        String status = getString(result.streamStatus == 0
                                ? R.string.metadata_status_offline
                                : R.string.metadata_status_online);
                        String shoutcastText = status + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = shoutcastText;
                    } else {
                        title = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoTitle = title;
                    // Artist, album and year are blanked so values left from an earlier dialog do
                    // not reappear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Recording the URI of an empty result makes the next request for the same
                    // item skip the fetch through isNewBadHtml.
                    if (result == null || result == DownloadResult.empty()) lastBadHtml = item.uri;
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, saves it as
     * PLAYLIST_MODE and toasts the text when given. The service list is reshuffled only when
     * hasSameOrder reports an order different from the freshly shuffled local list; with no local
     * list it is always reshuffled for SHUFFLE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            boolean shouldShuffle = mode == Playlist.ShuffleMode.SHUFFLE;
            if (shouldShuffle) {
                boolean sameOrder = playlist != null
                        ? servicePlaylist.hasSameOrder(playlist)
                        : false;
                if (!sameOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save the setting so it's available next time we start
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Let the user know of the change
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Tints the shuffle button: SHUFFLE only applies the active tint to whatever drawable is set,
     * while every other mode restores the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        // Update the indicator
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows the repeat state: OFF uses the plain icon with the inactive tint, ONE_TRACK switches
     * to the repeat-one icon, and ALL_TRACKS keeps the plain icon, both of the latter ending with
     * the active tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        // Update the indicator
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets repeat on the service and on the local list, redraws the indicator, saves REPEAT_MODE
     * and toasts the text when non-empty. Options menu choices pass null text, so they change the
     * mode without a toast, while the repeat button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save the setting so it's available next time we start
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Let the user know of the change
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Shows an OK/Cancel dialog with one click listener for both buttons; callers tell them apart
     * by the which argument, BUTTON_POSITIVE for OK. The cancel listener covers back presses and
     * outside touches, which reach neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder;
        builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog permissionDialog = builder.create();
        permissionDialog.show();
    }

    /**
     * Shows pause instead of play only when the player has started and the service is on this
     * screen's list; playback of another list leaves play visible. Button views are looked up
     * lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playerStarted) {
        boolean showPause = false;

        if (playerStarted && isPlayingCurrentPlaylist()) {
            showPause = true;
        }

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

    /**
     * True for a non-null URI that differs from the last empty-result URI; a null URI therefore
     * skips fetching and shows the empty result.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    // Brings the service's playlist in line with a newly loaded or expanded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the new list to playlist first, so isEqualTo below compares the service
        // list with the new one. If they are neither equal nor isSameAs, the service is playing
        // another list and nothing changes. Otherwise the service's current track is located in
        // the new list and its index and playback state copied over before the new list replaces
        // the service's.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If this is the service playlist, adjust the index and state
                Playlist.resetComparison();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept unless it is -1 or its item is not the
                    // track the service is playing; then the playing item is searched in the new
                    // list, first as an item and then by URI, with -1 when the service has no
                    // current item.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOfItem(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index not valid in the new list, such as -1 when the track was not found,
                    // leaves the new list's own index in place.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // With no service list at all, the new list is handed over without index changes;
            // startIndex is reset to 0 in both cases.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * The themeColor field is left unchanged. With textColor -1 the active colour is the toolbar
     * theme's contrast colour. The inactive colour is the active colour blended with the toolbar
     * theme, or equal to it when the theme attribute is 0.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Playback buttons, title and times get the active tint, shuffle and repeat the inactive
        // one; updateShuffleIndicator and updateRepeatIndicator later switch those two to the
        // active tint when their mode is on.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid
     * and the track is not a live stream, and refuses ringtones on devices without telephony,
     * showing a toast for each failure. Otherwise SetRingtoneService is started with the item, the
     * playlist's assets folder and the RingtoneManager type. For example a notification sound on a
     * device reporting PHONE_TYPE_NONE is still allowed.
     */
    private void setRingtoneForItem(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra("com.jalnoto.hq.SetRingtoneService.AUDIO_ITEM", item);
                            setIntent.putExtra("com.jalnoto.hq.SetRingtoneService.AUDIO_FOLDER", playlist.assetsFolder);
                            setIntent.putExtra("com.jalnoto.hq.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setIntent);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the total-time view on first use and caches it; without the view the text is dropped.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts playback at a list position: marks it current locally, takes the row's item from the
     * adapter, hands this list to the service and sends a play intent with the index. Nothing is
     * sent while the service is unbound or the adapter has no item there, and recyclerView must
     * already be set, as onCreate does.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playIntent.putExtra("com.jalnoto.hq.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Dropping the cached title view makes refreshControls treat the title as unknown
                // and take the service's now-playing text.
                trackTitleView = null;

                // When not yet bound, the play intent also serves as the bind intent, and
                // onServiceConnected then refreshes the controls.
                if (!serviceBound) {
                    // Binding is asynchronous, so we'll set the status when onServiceConnected() is called
                    bindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // We're already bound, so we can just update the view
                    refreshControls();
                }
            }
        }
    }

    /**
     * Same lazy lookup as setTotalTimeText, for the current-time view that the blink timer also
     * uses.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Stores the text in statusText before touching the view, so the title can be saved and
     * restored even if the view was not found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays and save it to
     * the JSON file afterwards, then starts the refresh spinner. The expander's playlist, carrying
     * id, modes and owner class, reaches the manager through the shared slot because the intent
     * carries only resource ids; the result returns as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.jalnoto.hq.Audio141994.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio141994_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio141994/playlist_2";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio141994_PlaylistManager.setSharedPlaylist(expander.getPlaylist());
        expandIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILES_RES_ID", R.array.Audio141994_track_files);
        expandIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio141994_track_titles);
        expandIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio141994_track_descriptions);
        expandIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio141994_track_types);
        expandIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME", "Audio141994_playlist.json");
        expandIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * Installs the playlist in the list: creates the adapter the first time and swaps the list in
     * later, then restores the saved scroll position. A pending launch track is played only when
     * the service is preparing, or is paused on a different list, and the index is cleared whether
     * it was played or not.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio141994));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean sameAsActive = playlist.isSameAs(servicePlaylist);
                    if (audioService.isPreparing() || (audioService.isPaused() && !sameAsActive)) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                } else if (autoPlayPending) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean sameAsActive = playlist.isSameAs(servicePlaylist);
                    if (audioService.isPreparing() || (audioService.isPaused() && !sameAsActive)) {
                        playTrackAt(0);
                    }
                } else {
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file rather than in getPreferences,
     * so every activity opening the same name reads them; the list scroll uses the activity's own
     * file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.jalnoto.hq.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saved mode first, then the local list, the service, and finally OFF. getSavedRepeatMode
     * returns a value whenever preferences exist, because it defaults to OFF, so the later
     * fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode savedMode = getSavedRepeatMode();
        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.repeatMode;
            } else if (audioService != null) {
                savedMode = audioService.getRepeatMode();
            } else {
                savedMode = Playlist.RepeatMode.OFF;
            }
        }
        return savedMode;
    }

    /**
     * Same chain as the repeat mode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode savedMode = getSavedShuffleMode();
        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.shuffleMode;
            } else if (audioService != null) {
                savedMode = audioService.getShuffleMode();
            } else {
                savedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return savedMode;
    }

    /**
     * Reads REPEAT_MODE with OFF as default; valueOf throws IllegalArgumentException if the stored
     * name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode newMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            newMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return newMode;
    }

    /**
     * Same as getSavedRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode newMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            newMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return newMode;
    }

    /**
     * Scrolls to the first row saved by saveListScroll, or to row 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, plus the list's
     * playback state name and current index, in the activity's own preferences. It runs from
     * onPause and before a refresh.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * True when both the service and a local list exist and isSameAs matches them; the controls
     * and the playback receiver use it to ignore playback of other lists.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            playing = playlist.isSameAs(audioService.getPlaylist());
        }
        return playing;
    }

    /**
     * Below API 23 settings writes need no runtime approval, so only newer systems ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canChange;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Not a problem before Marshmallow
            canChange = true;
        } else {
            canChange = Settings.System.canWrite(this);
        }
        return canChange;
    }

    /**
     * A missing TelephonyManager counts as telephony, so only a reported PHONE_TYPE_NONE hides the
     * ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * If the refresh item exists its action view is expanded as the spinner; otherwise the request
     * is remembered and onCreateOptionsMenu replays it once the menu is built.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner when the item exists and drops any remembered request in every case.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-syncs the control bar from the service. While the service plays this screen's list the
     * seek bar is enabled, scaled to the duration and set to the position, the title is filled
     * when unknown and the progress loop starts if playing. Otherwise every control is reset to
     * 0:00 and the no-track title, blinking stops and the rows are redrawn.
     */
    private void refreshControls() {
        // Looked up again each call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean canPlay = audioService != null && isPlayingCurrentPlaylist();
            if (canPlay) {
                seekBar.setEnabled(true);
                if (audioService.hasActiveTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view isn't cached, no text was set, or
                    // it shows the no-track text, so an error message shown in a cached view
                    // stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks only while the service plays this list, but the time label
                // follows the thumb in any case; changes made by code are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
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
            } else {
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
            }
        }
    }

    /**
     * Puts the current list in the manager's shared slot and asks the manager to write it to the
     * JSON file; the receiver takes no action on the PLAYLIST_SAVED reply.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.jalnoto.hq.Audio141994.PlaylistManager.action.SAVE",
                null,
                this,
                Audio141994_PlaylistManager.class);
        saveIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME", "Audio141994_playlist.json");
        Audio141994_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Negative positions are ignored; RecyclerView uses -1 for NO_POSITION.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds entries for a long-pressed row, each with the row position as item id. Track info
     * appears only when the item exists and the ringtone entry also needs telephony; an invalid
     * position or a missing playlist leaves the menu without entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    // Something is amiss...
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && hasTelephony()) {
                    contextMenu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    contextMenu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    contextMenu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    contextMenu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio141994_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen: if writing is now allowed and an action is
     * pending, continue with the storage permission step; otherwise drop the pending action. Every
     * result is still passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestStorageThenSet(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            // The context menu is not related to the playlist items
            return super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Set pendingTrackInfoItem before showDialog. onPrepareDialog for
                            // DIALOG_GET_TRACK_INFO reads it to start the fetch, and when it is
                            // null the wait dialog just removes itself.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    return true;

                // Each sound action needs the settings-write permission first, then storage
                // access; both steps keep the action and index in the pending fields.
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(REQUEST_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, itemId);
                        }
                    }
                    break;

                case CONTEXT_MENU_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(REQUEST_NOTIFICATION, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION, itemId);
                        }
                    }
                    break;

                case CONTEXT_MENU_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(REQUEST_ALARM, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM, itemId);
                        }
                    }
                    break;

                // Shares the item's description as plain text through an ACTION_SEND intent; with
                // no list or no item a toast explains and nothing is sent.
                case CONTEXT_MENU_SHARE:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem contextItem = playlist.getItem(itemId);
                            if (contextItem != null) {
                                String title = describeTrack(contextItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, ColorUtils.getDisplayName(this, themeColor));
                                }
                                shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Download then play, only for cacheable tracks that are not live streams. A play
                // intent for the audio service, carrying index, playlist id, the manager's action
                // prefix, the title and a pending load intent for the saved playlist, is wrapped
                // in a PendingIntent and handed to the cache service with the download, directly
                // when bound or through a DOWNLOAD start intent.
                case 11: // Download, then play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            // Each of the two PendingIntents takes its own code from
                            // RequestCodes.nextCode(); PendingIntent matching includes the request
                            // code, so intents built with different codes are kept apart.
                            int callback = RequestCodes.nextCode();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent(
                                    "com.jalnoto.hq.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.jalnoto.hq.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.jalnoto.hq.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.jalnoto.hq.extra.PLAYLIST_ID", playlist.playlistId);
                            }
                            playIntent.putExtra("com.jalnoto.hq.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio141994_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.jalnoto.hq.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio141994_PlaylistManager.createLoadIntent(this, "Audio141994_playlist.json");
                            playIntent.putExtra(
                                    "com.jalnoto.hq.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.nextCode(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, callback, playIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.jalnoto.hq.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.jalnoto.hq.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.jalnoto.hq.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.jalnoto.hq.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Plain download; items that are not cacheable or are live streams are ignored.
                case 12: // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.jalnoto.hq.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.jalnoto.hq.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.jalnoto.hq.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13: // Cancel download
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Deletes the cached copy through the bound service, or through a DELETE start
                // intent when unbound.
                case 19: // Delete the downloaded file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.jalnoto.hq.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.jalnoto.hq.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Both groups start playback of the row.
                case 14: // Play
                case 15:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause acts only when the service is on this screen's list and the row is
                // selectable; it resets startIndex and auto-resume before sending the action.
                case 16: // Pause
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isSelectable(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                // Same conditions and resets as pause, sending the stop action.
                case 17: // Stop
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isSelectable(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // Rewind: when this list is playing the service seeks to 0 and the cached size
                // entry is reset; otherwise only the size entry is reset, which needs the cache
                // service. The rows are redrawn only if one of these happened.
                case 18: // Rewind to the start
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isSelectable(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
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

                default:
                    return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands this list to the service and plays its current index, or
     * 0 without a list; pause and stop go to the service. Previous and next go to the service when
     * it plays this list and otherwise only move the local index and redraw. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    playIntent.putExtra("com.jalnoto.hq.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.jalnoto.hq.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        // Without playback of this list only the local current index moves; no
                        // sound starts.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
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
                }
            }
        }
    }

    /**
     * Sets up the screen: inflates the control bar, wires buttons, creates the list, restores
     * saved state, reads a launch auto-play index and then obtains the playlist by one of three
     * routes: wait for a load already running, load or expand the file-backed list, or build it
     * straight from resources. Finally it fixes volume keys to the music stream, loads the banner
     * and applies theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Local flag, separate from the field: it becomes true if the info dialog was showing or a
        // fetch was interrupted, and it picks the load age further down.
        boolean showingTrackInfo = false;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio141994_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id set in its own layout instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip
        // relayout of itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ColorUtils.getDefaultColor(this);
        }

        // Keys here mirror onSaveInstanceState; a pending fetch item also counts as showing info
        // for the local flag.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            AudioItem trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            pendingTrackInfoItem = trackInfoItem;
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            String savedStatus = savedInstanceState.getString("StatusText");
            statusText = savedStatus;
            if (savedStatus != null) {
                setTrackTitle(savedStatus);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only on a fresh start, so a recreated activity does not replay the launch track.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        String playlistId = getClass().getName();
        // If the manager is already loading or expanding, no new request is made and its broadcast
        // delivers the list. On a fresh start the expandable and refresh flags are computed here
        // because no saved state supplies them.
        boolean playlistExpanding = Audio141994_PlaylistManager.isLoadingOrExpanding(this);
        if (playlistExpanding) {
            if (savedInstanceState == null) {
                boolean isExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio141994_track_types,
                        R.array.Audio141994_track_files
                );
                this.playlistExpandable = isExpandable;
                this.needRefreshAction = isExpandable;
            }
            boolean expanding = Audio141994_PlaylistManager.isExpanding(this);
            if (expanding) {
                startRefreshSpinner();
            }
        } else {
            boolean isExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio141994_track_types,
                    R.array.Audio141994_track_files);
            this.playlistExpandable = isExpandable;
            if (isExpandable) {
                this.needRefreshAction = true;
                // The load gets maxAge 86400000 ms normally and 0 when track info was showing or
                // being fetched.
                boolean useMaxAge = !this.showingTrackInfo && !showingTrackInfo;
                loadPlaylistFile(useMaxAge ? 86400000L : 0L);
            } else {
                // Fixed resources: the playlist is built synchronously and shown at once, without
                // the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio141994/playlist_2";
                Playlist.PlaylistExpander itemsExpander = expander.fromResources(
                        this,
                        R.array.Audio141994_track_files,
                        R.array.Audio141994_track_titles,
                        R.array.Audio141994_track_descriptions,
                        R.array.Audio141994_track_types);
                itemsExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                itemsExpander.shuffleMode = getEffectiveShuffleMode();
                itemsExpander.repeatMode = getEffectiveRepeatMode();
                itemsExpander.ownerClassName = playlistId;
                playlist = itemsExpander.getPlaylist();
                refreshPlaylistAdapter();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBannerAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Initial colours come from the theme; onToolbarSwatchReady reapplies them with the
        // swatch's text colour.
        applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs once per id. The info dialog only clears showingTrackInfo on OK
     * or cancel; the wait dialog's cancel stops a running fetch, forgets the item and removes the
     * dialog, so the next show creates it again and onPrepareDialog starts anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            }
                        }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is placed in the action bar when enabled and removed otherwise. The refresh item stays
     * only when needRefreshAction is set, and keeping it replays any spinner request made before
     * the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBannerAd(this, adLayout);
    }

    /**
     * Cancels a running fetch, forgets the pending item and the service reference, and stops the
     * blink timer so its callback no longer touches the views.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Options: refresh saves the scroll position before expanding; repeat choices require a list;
     * share builds text from the service's now-playing text, else from the current local item,
     * else from the theme colour's display name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean consumed = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.share:
                Intent shareIntent;
                String title = "";
                // A now-playing text equal to the no_track string counts as empty; remote items
                // add their URI after a space.
                if (audioService != null && audioService.hasActiveTrack()) {
                    title = audioService.getNowPlayingText();
                    boolean validTitle = title != null && title.length() > 0;
                    if (validTitle) {
                        validTitle = title.equals(getString(R.string.no_track)) ? false : true;
                    }
                    title = validTitle ? getString(R.string.listening_to, title) : "";
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = describeTrack(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, ColorUtils.getDisplayName(this, themeColor));
                }
                shareIntent = new Intent();
                shareIntent.setAction(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
        }
        return consumed || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list scroll and playback summary each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        retainingInstance = false;
    }

    /**
     * Fills a dialog before each showing. For track info each section is shown only when its text
     * is non-empty. For the wait dialog it picks the fetch: stream statistics for live streams,
     * tags from the asset file for bundled tracks, remote tags otherwise; without a pending item
     * it removes itself.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled when the flag is clear or the view was never inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTitleView != null) {
                        // An empty or null title falls back to the track_has_no_title text.
                        trackInfoTitleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackInfoArtistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistView != null) {
                            trackInfoArtistView.setText(trackInfoArtist);
                            trackInfoArtistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistView != null) {
                            trackInfoArtistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View AlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView trackInfoAlbumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (AlbumLine != null) {
                            AlbumLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumView != null) {
                            trackInfoAlbumView.setText(trackInfoAlbum);
                            trackInfoAlbumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (AlbumLine != null) {
                            AlbumLine.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumView != null) {
                            trackInfoAlbumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView trackInfoYearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearView != null) {
                            trackInfoYearView.setText(trackInfoYear);
                            trackInfoYearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (trackInfoYearView != null) {
                            trackInfoYearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView trackInfoDescView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescView != null) {
                            trackInfoDescView.setText(trackInfoDescription);
                            trackInfoDescView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new description text has
                            // been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                        if (trackInfoDescView != null) {
                            trackInfoDescView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Every fetch started here is kept in trackInfoTask, so a cancel on the wait dialog or
            // onDestroy can stop it.
            case DIALOG_GET_TRACK_INFO:
                AudioItem taskItem = pendingTrackInfoItem;
                if (taskItem != null) {
                    // Live streams fetch stream statistics, except when the URI is null or was the
                    // last one that gave nothing, which shows the empty result at once.
                    if (taskItem.trackType.isLiveStream()) {
                        String urlToFetch = taskItem.uri;
                        boolean proceed = isNewBadHtml(urlToFetch);
                        if (proceed) {
                            pendingTrackInfoItem = taskItem;
                            Audio141994_ShoutcastInfoListener shoutcastListener = new Audio141994_ShoutcastInfoListener(this, taskItem);
                            HtmlFetchTask htmlFetchTask = new HtmlFetchTask(shoutcastListener);
                            trackInfoTask = htmlFetchTask;
                            htmlFetchTask.execute(new String[]{taskItem.uri});
                        } else {
                            showTrackInfo(taskItem, DownloadResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = taskItem;
                        Audio141994_TrackTagListener listener = new Audio141994_TrackTagListener(this, taskItem);
                        // Bundled assets are read through an AssetFileDescriptor for the path
                        // inside the playlist's assets folder.
                        if (taskItem.isAsset()) {
                            AssetFetchTask assetInfoTask = new AssetFetchTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String uri = taskItem.uri;
                                String folder = playlist != null ? playlist.assetsFolder : null;
                                // For example folder music and uri a.mp3 give music/a.mp3; a null
                                // or empty folder uses the uri alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Audio141994_TrackInfoErrorRunnable(this));
                                }
                            }
                        } else {
                            // A remote file
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{taskItem.uri});
                        }
                    }
                } else {
                    // Nothing to fetch: the removal is posted so it runs after the dialog finishes
                    // showing.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the shuffle and repeat radio entries that match the effective modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                int checkedId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(checkedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(checkedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The first grant result decides whether the pending track gets the sound for the matching
     * type. Pending state is cleared afterwards for every code, including codes passed on to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;

            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;

            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * When coming back to an expandable list, reads the manager's status: an EXPANDED list is
     * expanded again and a SAVED one reloaded with maxAge 86400000 ms; other statuses change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refreshAdState();
            PlaylistStatus status = Audio141994_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Any data saved in onSaveInstanceState is handled in onCreate
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores. The description scroll is read from the live view only while
     * the info dialog shows; otherwise no scroll entry is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with a START intent unless bound or already requested, binds the
     * cache service, registers each of the four local receivers not yet registered, then syncs the
     * controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent(
                    "com.jalnoto.hq.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startIntent.putExtra("com.jalnoto.hq.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service keeps the cache states of the list up to date
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalnoto.hq.broadcast.STATE_CHANGED");
            filter.addAction("com.jalnoto.hq.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalnoto.hq.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalnoto.hq.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalnoto.hq.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalnoto.hq.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalnoto.hq.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalnoto.hq.Audio141994.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalnoto.hq.Audio141994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalnoto.hq.Audio141994.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalnoto.hq.Audio141994.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalnoto.hq.Audio141994.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalnoto.hq.AudioCache.broadcast.LOADED");
            filter.addAction("com.jalnoto.hq.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.jalnoto.hq.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.jalnoto.hq.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }
        refreshControls();
    }

    /**
     * Saves an expandable list unless the manager is busy saving or expanding, cancels the cache
     * sync, unbinds both services, unregisters the receivers, drops the cached title and seek bar
     * views and stops the spinner. Receivers are nulled so onStart registers fresh ones.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio141994_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * A swatch of -1 leaves the panel background; the text colour is reapplied either way, -1
     * meaning the theme's own colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (musicPanel != null) {
                musicPanel.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * Reacts to the playlist manager. A loaded or expanded list replaces the local one with the
     * saved shuffle and repeat modes, is synced into the service and shown; a missing saved list
     * triggers an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist newPlaylist = null;
            if ("com.jalnoto.hq.Audio141994.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local list is replaced: the service should take the new list
                // when it has none, or when it plays the list being replaced.
                boolean needAdjust = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    needAdjust = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                newPlaylist = Audio141994_PlaylistManager.getSharedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    // The loaded list, now carrying the current modes, is written back to the
                    // file.
                    savePlaylist();

                    if (needAdjust) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshControls();
                    // A paused service on this list restarts the flashing time.
                    boolean playerPaused = audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused;
                    if (playerPaused && blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
                return;
            }
            if ("com.jalnoto.hq.Audio141994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.jalnoto.hq.Audio141994.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load but without saving here, since the expand request asked the
                // manager to save; the spinner stops whether or not a list arrived.
                boolean needAdjust = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    needAdjust = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                newPlaylist = Audio141994_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    if (needAdjust) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
                return;
            }
            if ("com.jalnoto.hq.Audio141994.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            // Only ERROR_EXPANDING needs handling, to stop the spinner; valueOf throws if the
            // status name is not a PlaylistStatus constant.
            if ("com.jalnoto.hq.Audio141994.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.jalnoto.hq.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Active only between onStart and onStop; the task it starts replaces the cacheSyncTask
     * reference that onStop cancels.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache map is synced with the list; any other cache change redraws the list
            if ("com.jalnoto.hq.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio141994.this;
                cacheSyncTask.execute();
            } else if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Mirrors playback broadcasts in the control bar, ignoring every one of them unless the
     * service plays this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
            if (!isCurrentPlaylist) {
                return;
            }

            // Stopped resets position and buttons and blanks the title unless it already shows
            // no_track; Paused shows play and starts the flashing time; Playing resyncs
            // everything; Preparing shows the now-playing text and pause at 0:00. Every state
            // change then redraws the rows.
            if ("com.jalnoto.hq.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.jalnoto.hq.extra.STATE");
                intent.getIntExtra("com.jalnoto.hq.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.jalnoto.hq.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.jalnoto.hq.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.jalnoto.hq.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.jalnoto.hq.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.jalnoto.hq.broadcast.TRACK_CHANGED".equals(action)) {
                // No action needed
            } else if ("com.jalnoto.hq.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.jalnoto.hq.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries for the list's URIs with the files on disk and with
     * live playback, off the main thread, and returns whether anything changed; onPostExecute then
     * redraws the rows unless cancelled. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio141994 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Flagged entries keep their flag only when downloads are kept and the file
                // exists; queued downloads start only when queueing is enabled.
                boolean keepFiles = CachePreferences.isCacheAllDownloads();
                boolean downloadQueued = CachePreferences.isQueueDownloadEnabled();
                int count;
                // With the service bound the loop also corrects playback states; without it only
                // files are reconciled.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem servicePlayingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    boolean sameTrack;
                    count = activity.playlist.size();

                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            sameTrack = playlistItem.isSameTrack(servicePlayingItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A flagged entry whose file is gone, or that may not be kept,
                                // loses the flag. An unflagged DOWNLOADED entry gains the flag
                                // when its file is kept and otherwise falls back to NONE.
                                if (cacheItem.cached) {
                                    if (!(keepFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Entries still marked PLAYING or STREAMING that are not the
                                // service's current track of this list become STOPPED.
                                if (downloadQueued && status == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(playlistItem.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !sameTrack) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; in any other state continue leaves
                            // it unchanged and skips setting changed.
                            if (isCurrentPlaylist && sameTrack) {
                                boolean audioPlaying = activity.audioService.isPlaying();
                                if (audioPlaying) {
                                    boolean isStreaming = activity.audioService.isStreaming();
                                    if (isStreaming) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    boolean isPaused = activity.audioService.isPaused();
                                    if (!isPaused) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    String uri;
                    AudioItem playlistItem;
                    count = activity.playlist.size();

                    for (int j = 0; j < count; ++j) {
                        if (isCancelled()) {
                            break;
                        }
                        playlistItem = activity.playlist.getItem(j);
                        if (playlistItem != null) {
                            uri = playlistItem.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(keepFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // Skipped when cancelled, as after onStop; otherwise the rows are redrawn only if the
            // background pass changed an entry.
            Boolean changed = (Boolean) o;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
