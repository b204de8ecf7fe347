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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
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

public class Audio141998 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Audio Player
    private TextView trackTitleView;
    /**
     * Looked up lazily by setCurrentTime. The blink timer toggles its visibility while playback is
     * paused, and stopBlink makes it visible again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Looked up again by refreshPlaybackUi and resetSeekBar and set to null in onStop. While it is
     * null, the progress updater and the position broadcasts skip it.
     */
    private SeekBar seekBar;
    /**
     * True when startRefreshAnimation ran before the options menu existed; onCreateOptionsMenu
     * then starts the spinner once refreshItem is found. It is kept across recreation under the
     * key StartProgressWhenActionReady.
     */
    private boolean spinnerPending;

    /**
     * updateTransportButtons makes exactly one of these two visible at a time: pause while the
     * service is playing this activity's list, play otherwise.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The list this screen shows. It is replaced whole when the playlist manager broadcasts a
     * loaded or expanded list. onServiceConnected swaps in the service's own instance when
     * isSameAs says both describe the same list, so later index and mode changes act on one shared
     * object.
     */
    private Playlist playlist;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu entry. It is null while the menu is not built or needsRefresh is false, and
     * the spinner methods leave the menu alone while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it follows playlistExpandable
     * and is saved under NeedRefreshAction.
     */
    private boolean needsRefresh;
    /**
     * True when the track resources need expanding through the playlist manager. Only then does
     * onStop save the list and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * When true and no autoPlayIndex is waiting, refreshList and the service connection start
     * track 0 and then clear the flag.
     */
    private boolean autoPlayPending;
    /**
     * The text last passed to setTrackTitle, kept even when the title view was missing. Several
     * places compare it with the no_track string to decide whether a new title may overwrite it.
     */
    private String statusText;
    /**
     * Track to start automatically, read from the AutoPlayTrack extra on first creation only; -1
     * means none. refreshList and onServiceConnected each use it once and reset it to -1.
     */
    private int autoPlayIndex = -1;
    private boolean retainingInstance;
    /**
     * Stays -1 until onCreate replaces it with ColorUtils.getDefaultColor. The share actions pass
     * it to ColorUtils.getDisplayName for their fallback text.
     */
    int themeColor = -1;
    /**
     * The sound request waiting on a permission step: 1 for ringtone, 2 for notification, 3 for
     * alarm, and -1 for none. It survives the write-settings screen and the permission dialog, and
     * every exit path resets it together with pendingPosition.
     */
    private int pendingType = -1;
    /**
     * Playlist row that the pending sound request applies to, or -1; it is reset whenever
     * pendingType is.
     */
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Background colour applied to the music controls panel from the toolbar swatch.
     */
    private int controlsColor;
    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of the
     * same toast instead of creating another.
     */
    private Toast toast = null;
    // Context Dialog
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
     * view, and onPrepareDialog scrolls back to it. It is reset to 0 each time fresh info is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * Text for the title section of dialog 2. When it is null or empty, onPrepareDialog shows the
     * track_has_no_title string instead.
     */
    String trackInfoTitle;
    /**
     * The album, artist, year, stream and description fields each fill one section of dialog 2.
     * onPrepareDialog hides a section, together with its heading and divider, when its field is
     * null or empty.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Holds the stream status lines that fillTrackInfo builds from a stream result. Otherwise it
     * is an empty string, which hides that section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * isNewUrl compares a live item's URL with this value to decide whether to fetch the stream
     * page. showTrackInfo stores the item's uri here when the fetch gave no usable result, and the
     * fetch listener stores the fetched html. Because it is volatile, a write on one thread is
     * visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be visible: set when the dialog is shown, cleared by OK or
     * cancel. When it is restored as true, onCreate loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched while the wait dialog (3) is up. It is saved as a
     * parcelable under GettingTrackInfo, so onPrepareDialog can start the fetch again for it after
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so that the wait dialog's cancel and onDestroy can cancel it.
     * The completion callbacks set it back to null.
     */
    TrackInfoTask infoTask;
    private int rotation = -1;
    private LocalBroadcastManager broadcastManager;
    // Service
    private AudioService audioService;
    /**
     * Bound cache service: null until cacheConnection connects and again after it disconnects.
     * While it is null, the download actions (groups 11 and 12) and the delete action start
     * AudioCacheService with an intent instead of calling it.
     */
    private AudioCacheService audioCache;
    private AudioCacheControl cacheControl;
    /**
     * serviceBound becomes true once serviceConnection delivers audioService. serviceBinding marks
     * that a bind request was made, so onStart does not bind twice. onStop unbinds when either
     * flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Holds the return value of bindService for the cache; onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    /**
     * These switches decide which context menu entries are offered and acted on, and whether the
     * share action appears in the options menu. The shown code never changes them from true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Each receiver reference is null while unregistered. onStart registers only the ones that are
     * null, and onStop unregisters each and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Latest cache sync task, cancelled in onStop. A new one starts whenever the cache service
     * connects or broadcasts LOADED.
     */
    private CacheSyncTask cacheTask;
    /**
     * Icon and text tints for the controls, recomputed by applyTheme. The mode indicators use
     * activeTint when a mode is on and inactiveTint when it is off.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * Phase of the paused-time blink. Each tick shows the time when this is true and hides it when
     * false, then flips the value.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted from the fetch callbacks
     * make their dialog changes on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Loads the banner into the content ad layout once the superclass reports that delayed ad
     * loading may start.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A swatch of -1 means no colour was picked, and the controls keep their background. In every
     * case the controls are tinted again from the toolbar's title colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleTextColor) {
        if (swatchRgb != -1) {
            controlsColor = swatchRgb;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyTheme(titleTextColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio141998_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static boolean defaultFlag = true;
    /**
     * One checker is shared by every instance of this activity and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * A missing telephony service counts as capable. Only a device reporting PHONE_TYPE_NONE is
     * treated as having no phone, and on such a device the ringtone entry is hidden and the
     * ringtone action refused.
     */
    private boolean isCellularCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Shuffle and repeat preferences live in this named file. The scroll row and playback state
     * are kept separately, in the activity's default preferences used by saveListPosition and
     * restoreListPosition.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.jalnoto.hq.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins over the playlist and the service. readRepeatPref returns null
     * only when getPrefs does, because it falls back to OFF for a missing key, so the later
     * branches run only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Resolves the shuffle mode in the same order as getRepeatMode: stored preference, then the
     * activity's list, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls back to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible (NO_POSITION). When
     * a list exists, it also stores the list's playback state name and current index. It runs on
     * pause and before a refresh re-expands the list, and commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Reads REPEAT_MODE, the key setRepeatMode writes, and defaults to OFF. Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE, which setShuffleMode writes, with SEQUENTIAL as the default. An unknown
     * stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode readShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Asks the playlist manager service to write the list to Audio141998_playlist.json. The intent
     * carries only the file name; the list itself goes through the manager's static current
     * playlist, which is set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.jalnoto.hq.Audio141998.PlaylistManager.action.SAVE", null, this, Audio141998_PlaylistManager.class);
        intent.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME", "Audio141998_playlist.json");
        Audio141998_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Also puts the time label back to VISIBLE, because the timer may have stopped on a hidden
     * phase.
     */
    private void stopBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Sets the seek bar to 0 and the time label to 0:00, looking the seek bar up again if onStop
     * cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Redraws both mode icons from the resolved modes, which come from the stored preferences
     * whenever those exist.
     */
    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Before API 23 (M), write-settings access needs no runtime grant, so this reports true there.
     */
    private boolean canWriteSettings() {
        boolean writeSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettings = Settings.System.canWrite(this);
        }
        return writeSettings;
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
     * the active tint, and ALL_TRACKS the plain icon with the active tint. The tint chosen in the
     * switch is applied after it.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int tint;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and uses the inactive tint. SHUFFLE keeps whatever
     * drawable is set and only switches to the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int tint;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;
                case SHUFFLE:
                    tint = activeTint;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The label view is found on first use and cached. When the layout has no such view, the text
     * is dropped.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so later comparisons see the
     * intended title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Clearing spinnerPending here stops onCreateOptionsMenu from starting the spinner again after
     * the work has finished or failed.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        spinnerPending = false;
    }

    /**
     * Applies the mode to the activity's list, then to the service's list. It then redraws the
     * icon, persists the mode under PLAYLIST_MODE and shows the toast when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // SHUFFLE reorders the activity's list at once. Switching back to SEQUENTIAL only sets
            // the field and leaves the current order as it is.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        // The service's list is reshuffled only when hasSameOrder reports that it differs from the
        // activity's list; when the order matches, only its mode field changes.
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = true;
                if (playlist != null) {
                    if (serviceList.hasSameOrder(playlist)) {
                        reshuffle = false;
                    }
                }
                if (reshuffle) {
                    serviceList.shuffle();
                }
            }
        }
        // The icon is drawn from the argument rather than from the preferences, so it is correct
        // before the commit below.
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Pushes the mode to the service through its setter and into the activity's list field. It
     * then redraws the icon and persists the mode under REPEAT_MODE, which getRepeatMode reads
     * first from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Plays a row. The activity's list moves its current index first. If the adapter has an item
     * there and the service is connected, the list is handed to the service and a play intent with
     * TRACK_INDEX starts it; with no service or no item, only the index moves. recycler must be
     * non-null here.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            // give playlist to service
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartPaused(false);
            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.jalnoto.hq.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes setTrackTitle look it up again, and lets
            // refreshPlaybackUi replace the title with the service's now-playing text.
            trackTitleView = null;
            // When the service is not yet bound, serviceConnection refreshes the controls once it
            // connects; otherwise they are refreshed straight away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * False while the service is unbound or there is no playlist. Otherwise isSameAs decides whether
     * the service is working on this activity's list.
     */
    private boolean isPlayingThisPlaylist() {
        Playlist servicePlaylist;
        boolean playing = false;

        if ((audioService != null) && (playlist != null)) {
            servicePlaylist = audioService.getPlaylist();
            playing = playlist.isSameAs(servicePlaylist);
        }
        return playing;
    }

    /**
     * running says whether the service is playing. The pause button replaces the play button only
     * when that is true and the service's list is this activity's list.
     */
    private void updateTransportButtons(boolean running) {
        boolean hideStart;
        hideStart = running && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hideStart) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hideStart) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * type is the sound kind: a RingtoneManager TYPE_ constant, the values getTypeName accepts.
     * The checks run in order (storage mounted, playlist present, index valid, not a live stream,
     * phone present for ringtones), and each failure shows its own toast and stops.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range position leaves item null, which leads to the
                // could-not-get-selected-item toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams are refused before the phone check, with a toast that names the
                    // sound type from getTypeName.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(Audio141998.this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // a ringtone can only be set on a device with a phone
                    if (!isCellularCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio141998.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneReceiver is registered for the RINGTONE_SET and ERROR broadcasts
                    // that carry the SetRingtoneService prefix.
                    Intent intent = new Intent(Audio141998.this, SetRingtoneService.class);
                    intent.putExtra("com.jalnoto.hq.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.jalnoto.hq.SetRingtoneService.AUDIO_FOLDER", playlist.assetsFolder);
                    intent.putExtra("com.jalnoto.hq.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(Audio141998.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(Audio141998.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(Audio141998.this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Returns audio_event: the lowercase activity type plus a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * First step of a sound action. It records the request in pendingType and pendingPosition,
     * then checks WRITE_EXTERNAL_STORAGE. Without the grant it either shows a rationale dialog or
     * asks at once, using the type (1, 2 or 3) as the request code so that
     * onRequestPermissionsResult can finish the job. With the grant it calls setAsSound directly.
     */
    private void requestPermissionFor(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(Audio141998.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio141998.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message;
                message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType still holds the type passed in, so this request code
                                // matches the one the direct request below uses.
                                ActivityCompat.requestPermissions(Audio141998.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            // Declining, or any other button, drops the pending request, as does
                            // cancelling the dialog.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                };
                showPermissionDialog(message, okClick, cancel);
            } else {
                // When no rationale is needed, the system prompt opens directly, and its result
                // comes back with the type as the request code.
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(Audio141998.this, permissions, type);
            }
            return;
        }
        // request codes 1, 2 and 3 stand for ringtone, notification and alarm sounds
        switch (type) {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                // Request code 3 maps to TYPE_ALARM (4). getTypeName throws for 3, so this mapping
                // must stay.
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Reached only after a granted check, so the request is finished and the pending values
        // are cleared.
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. Cancelling by
     * back or by an outside touch goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener click, DialogInterface.OnCancelListener cancel) {
        new android.support.v7.app.AlertDialog.Builder(Audio141998.this).setMessage(message).setPositiveButton(android.R.string.ok, click).setNegativeButton(android.R.string.cancel, click).setOnCancelListener(cancel).create().show();
    }

    /**
     * Used when canWriteSettings is false. Confirming opens the system write-settings screen for
     * this package with request code 50. onActivityResult then checks the grant again and
     * continues with requestPermissionFor, using the stored pending values.
     */
    private void requestWriteSettings(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.jalnoto.hq"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        };
        showPermissionDialog(message, okClick, cancel);
    }

    /**
     * Asks the playlist manager to load the saved json list and passes how old the saved copy may
     * be. PlaylistManagerReceiver adopts the list on PLAYLIST_LOADED and rebuilds it from the
     * resources on PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent managerIntent = new Intent("com.jalnoto.hq.Audio141998.PlaylistManager.action.LOAD", null, Audio141998.this, Audio141998_PlaylistManager.class);
        managerIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME", "Audio141998_playlist.json");
        managerIntent.putExtra("com.jalnoto.hq.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(managerIntent);
    }

    /**
     * Rebuilds the list from the track resource arrays in the playlist manager service. The static
     * current playlist is first seeded with an empty list that carries the id, the resolved modes
     * and the owner class. The intent passes the resource ids and asks for a save afterwards. The
     * spinner started here stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.jalnoto.hq.Audio141998.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio141998_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio141998.this);
        builder.playlistId = "Audio141998/playlist_5";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio141998_PlaylistManager.setCurrentPlaylist(builder.getPlaylist());
        intent.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILES_RES_ID", R.array.Audio141998_track_files);
        intent.putExtra("com.jalnoto.hq.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio141998_track_titles);
        intent.putExtra("com.jalnoto.hq.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio141998_track_descriptions);
        intent.putExtra("com.jalnoto.hq.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio141998_track_types);
        intent.putExtra("com.jalnoto.hq.PlaylistManager.extra.FILENAME", "Audio141998_playlist.json");
        intent.putExtra("com.jalnoto.hq.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Builds the share line from a track's tags. With title Song, no artist, album Live and year
     * 1999, the text is Song (Live, 1999); with none of the three it is just Song. Local items get
     * a space and their uri appended. Without a title, only the uri is used.
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                text = item.title;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }
                if (item.isLocal()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        // Every path, including a null item, ends up wrapped in the listening_to string.
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Accepts only the RingtoneManager types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any
     * other value, including request code 3, throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        int format;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                format = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                format = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                format = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(format);
    }

    /**
     * Points the list view at the current playlist, creating the adapter on the first call, and
     * restores the scroll row. With a list and a connected service it then handles auto-play: a
     * waiting autoPlayIndex is used, or else autoPlayPending starts track 0. Playback starts only
     * when the service is stopped, or paused on a different list, so a track that this list is
     * already playing or pausing is left alone.
     */
    private void refreshList() {
        if (recycler == null) return;

        if (recycler.getAdapter() == null) {
            // The adapter gets this activity as its context and as both its click and its context
            // menu listener, plus the row layout.
            PlaylistAdapter adapter = new PlaylistAdapter(Audio141998.this, Audio141998.this, Audio141998.this, playlist, R.layout.audio_list_row_audio141998);
            recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayIndex >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayIndex);
                }
                // The index is cleared even when playback did not start, so it is used at most
                // once.
                autoPlayIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Row taps start that row; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * If the menu is not built yet, the request is remembered in spinnerPending and carried out
     * later by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            spinnerPending = false;
        } else {
            spinnerPending = true;
        }
    }

    /**
     * The group id encodes the action and the item id encodes the row, and onContextItemSelected
     * decodes both. Groups 1 to 3 equal the permission request codes used later. The ringtone
     * entry appears only when isCellularCapable is true.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneEnabled) && (isCellularCapable())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The menu item id carries the row position and the group id carries the action, as set by
     * onCreateItemContextMenu. An id of -1 and unknown groups go to the superclass. Every group
     * handled here returns true, even when a guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent intent = null;

        switch (menuItem.getGroupId()) {
            // Sound actions first make sure the app may write system settings and then go through
            // the storage permission step. Either step may finish later in a callback.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionFor(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionFor(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionFor(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            // Share uses the row's tags. If the text came out empty, the theme colour's display
            // name fills the listening_to string instead.
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String shareText = getShareText(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ColorUtils.getDisplayName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(Audio141998.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio141998.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Track info: the item is parked in pendingItem and dialog 3 is shown, and
            // onPrepareDialog for that dialog starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Downloads the row and plays it when the download is done. Only cacheable, non-live
            // items qualify.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && item.isCacheable() && !item.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.nextCode().
                        // The system matches PendingIntents by request code and intent, not by
                        // extras, so a reused code would hand back an earlier intent with stale
                        // extras.
                        int tokenId = RequestCodes.nextCode();
                        Playlist list = playlist;
                        String title = item.title;
                        // The play intent carries the row index, player type 0, the playlist id,
                        // the manager's action prefix, the title when it is not empty, and a
                        // PendingIntent that starts the playlist load. It is wrapped in playToken,
                        // which is handed to the cache together with the download request.
                        Intent playAction = new Intent("com.jalnoto.hq.audio.action.PLAY", null, this, AudioService.class);
                        playAction.putExtra("com.jalnoto.hq.extra.TRACK_INDEX", position);
                        playAction.putExtra("com.jalnoto.hq.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playAction.putExtra("com.jalnoto.hq.extra.PLAYLIST_ID", list.playlistId);
                        }
                        playAction.putExtra("com.jalnoto.hq.extra.PLAYLIST_MANAGER_PREFIX", Audio141998_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playAction.putExtra("com.jalnoto.hq.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio141998_PlaylistManager.createLoadIntent(this, "Audio141998_playlist.json");
                        playAction.putExtra("com.jalnoto.hq.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.nextCode(), loadIntent, 0));
                        PendingIntent playToken = PendingIntent.getService(this, tokenId, playAction, 0);
                        if (playToken != null) {
                            if (audioCache != null) {
                                audioCache.requestDownload(item.uri, false, true, playToken);
                            } else {
                                // cache service not bound: send the download request by intent
                                Intent cacheIntent = new Intent("com.jalnoto.hq.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.jalnoto.hq.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.jalnoto.hq.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.jalnoto.hq.extra.AUTOPLAY_INTENT", playToken);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio141998.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the same eligibility as group 11, with AUTOPLAY false and no token.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && item.isCacheable() && !item.trackType.isLiveStream()) {
                        if (audioCache != null) {
                            audioCache.downloadFile(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.jalnoto.hq.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.jalnoto.hq.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.jalnoto.hq.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache; without it, the request is dropped.
            case 13:
                if ((playlist != null) && (audioCache != null)) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCache.cancelDownload(item.uri);
                    }
                }
                break;
            // Groups 14 and 15 both just play the row.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause here, and stop in group 17, act only when the row is the current track of the
            // list the service is playing; otherwise nothing is sent.
            case 16:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setStartPaused(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setStartPaused(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restart: for the current track, the service seeks to 0. In either case, with a bound
            // cache, the item's recorded size is set to 0. The rows are redrawn when either step
            // ran.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean restarted = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setStartPaused(false);
                        audioService.seekTo(0);
                        if (audioCache != null) {
                            audioCache.setItemSize(playlist.getItemUri(position), 0);
                        }
                        restarted = true;
                    } else if (audioCache != null) {
                        audioCache.setItemSize(playlist.getItemUri(position), 0);
                        restarted = true;
                    }
                    if (restarted) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound cache, or with a DELETE intent to the
            // cache service when it is unbound.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCache != null) {
                            audioCache.deleteFile(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.jalnoto.hq.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.jalnoto.hq.extra.FROM_URI", item.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * A null result or DownloadResult.empty() (compared by identity) gives just the title and an
     * empty stream section. Otherwise the stream description is added below the title after two
     * line separators, and the status lines follow in fixed order: online state, current and
     * unique listeners, peak, maximum, bitrate. Artist, album and year are always cleared, because
     * a stream result does not supply them.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        String msg;
        if ((result != null) && (result != DownloadResult.empty())) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + separator + separator + result.getSongTitle() : item.title;
            msg = new StringBuilder()
                    .append(getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, result.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            msg = "";
        }
        trackInfoShoutcast = msg;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a fetch. The task and the pending item are cleared at once, and the dialog swap is
     * posted to the main-thread handler instead of being run directly. The wait dialog is removed,
     * the fields are filled, and dialog 2 is shown scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A null or empty result records the URL in lastBadHtml, so asking again for
                    // the same live item skips the fetch and shows the plain info at once.
                    if ((result == null) || (result == DownloadResult.empty())) lastBadHtml = item.uri;
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache and a non-empty name, and checks that a file exists at the path the
     * cache gives for that name.
     */
    private boolean isCachedFileAvailable(String filename) {
        return audioCache != null && filename != null && filename.length() > 0
                && new File(audioCache.getItemPath(filename)).exists();
    }

    /**
     * Hands newList to the service while keeping its current track. If the service's list is not
     * equal to the activity's but isSameAs newList, the service's current item is looked up in
     * newList, first by item and then by uri. If it cannot be found, the index stays unset. If the
     * service's list is neither, the method returns and the service keeps its own list.
     */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.resetComparison();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSameAs(newList)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // The service's own index is trusted only when it is set and still points at
                    // the track the service reports as current.
                    if (index == -1 || !AudioItem.areSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem target = audioService.getCurrentItem();
                        if (target != null) {
                            // The lookup tries the item first and then its uri. If both give -1,
                            // the index is invalid and newList keeps its own current index.
                            index = newList.indexOfItem(target);
                            if (index == -1) {
                                index = newList.indexOfUri(target.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // Whenever the service had a list, the new list takes over the service's playback
                // state, including when that list equalled the activity's list.
                newList.playbackState = audioService.getPlaybackState();
            }
            // The service adopts newList even when it had no list before.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Builds the screen. It inflates the music controls into their stub, wires the buttons, sets
     * up the list, restores saved fields and reads an auto-play index on first launch. It then
     * either asks the playlist manager to load the list or builds the list directly from
     * resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(Audio141998.this);
        setToolbarTitle(R.string.Audio141998_activity_title);
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID makes the inflated panel keep the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            final View panel = stub.inflate();
            if (panel == null) {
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        // Several methods use recycler without a null check, so the layout must provide this view.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        boolean fetchPending = false;
        // The field starts at -1, so the default colour is picked once per instance.
        if (themeColor == -1) {
            themeColor = ColorUtils.getDefaultColor(this);
        }
        // Restores the fields that onSaveInstanceState wrote under the same keys. A restored
        // pendingItem means a track info fetch was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                fetchPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            spinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Read only on first creation, so recreating the activity does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is already loading, no new load starts and the result arrives by
        // broadcast. In that case, on first creation, only the expandable flags are recomputed.
        boolean loading = Audio141998_PlaylistManager.isLoading(this);
        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio141998_track_types, R.array.Audio141998_track_files);
            // Expandable resources load the saved json copy and accept one up to 86,400,000 ms (24
            // hours) old. A max age of 0 is passed instead when the track info dialog or a fetch
            // was restored.
            if (playlistExpandable) {
                needsRefresh = true;
                long age = 0;
                if (!showingTrackInfo && !fetchPending) {
                    age = 86400000L;
                }
                startPlaylistLoad(age);
            } else {
                // Otherwise the list is built synchronously from the four track resource arrays
                // with the stored modes, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio141998/playlist_5";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio141998_track_files, R.array.Audio141998_track_titles, R.array.Audio141998_track_descriptions, R.array.Audio141998_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.getPlaylist();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio141998_track_types, R.array.Audio141998_track_files);
                needsRefresh = playlistExpandable;
            }
            // If the manager is in the middle of an expansion, the spinner shows until its
            // broadcast arrives.
            if (Audio141998_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys control the music stream on this screen.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBannerAd(this, adLayout);
        // The display rotation is recorded once, at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Passing -1 makes applyTheme derive the tints from the toolbar theme.
        applyTheme(-1);
    }

    // Dialog 2 shows the track info, dialog 3 is the wait dialog while it is fetched.
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it
                // and onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case 3:
                // An indeterminate progress dialog stays up while the fetch runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running fetch, forgets the item and removes the dialog. With
                // no task running, the cancel only closes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
     * Runs each time a managed dialog is shown. For dialog 2 it copies the track info fields into
     * the view. For dialog 3 it starts the fetch for pendingItem: a stream page fetch for live
     * items, an asset read for asset items, and a remote read otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the info is meant to be showing and the view exists.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackInfoTitle;
                    if ((title == null) || (title.length() == 0)) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll offset is restored only in this branch, so it applies only
                        // when a description section is shown. Posting the scroll defers it until
                        // the view handles its queued work.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            Runnable runner = new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            };
                            scroll.post(runner);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // The item is captured in a final local so the callbacks below can use it after
            // pendingItem changes.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live items fetch the stream page only when isNewUrl says the URL differs from
                // lastBadHtml. Otherwise the dialog opens at once with no stream result.
                if (item.trackType.isLiveStream()) {
                    String url = item.uri;
                    if (isNewUrl(url)) {
                        pendingItem = item;
                        HtmlFetchTask.DownloadListener listener = new HtmlFetchTask.DownloadListener() {
                            @Override
                            public void onHtmlFetchTaskCompleted(String html) {
                                // The fetched html is stored in the field that isNewUrl compares
                                // URLs against.
                                lastBadHtml = html;
                            }

                            @Override
                            public void onDownloadFinished(DownloadResult result) {
                                showTrackInfo(item, result);
                            }
                        };
                        HtmlFetchTask fetchTask = new HtmlFetchTask(listener);
                        infoTask = fetchTask;
                        fetchTask.execute(new String[]{url});
                    } else {
                        // Known-bad URL: the title and description are shown straight away, with
                        // no stream section.
                        showTrackInfo(item, DownloadResult.empty());
                    }
                    return;
                }
                pendingItem = item;
                // Shared by the asset and the remote task. The item's title is the default, and
                // each non-empty tag replaces its field; the retriever is released after reading.
                // The fields are set on the calling thread, and only the dialog swap is posted to
                // the handler.
                TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                    @Override
                    public void onMetadataLoaded(MediaMetadataRetriever metaReader) throws IOException {
                        trackInfoTitle = item.title;
                        trackInfoAlbum = "";
                        trackInfoArtist = "";
                        trackInfoYear = "";
                        if (metaReader != null) {
                            String value = metaReader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                            if ((value != null) && (value.length() > 0)) {
                                trackInfoTitle = value;
                            }
                            value = metaReader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                            if ((value != null) && (value.length() > 0)) {
                                trackInfoArtist = value;
                            }
                            value = metaReader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                            if ((value != null) && (value.length() > 0)) {
                                trackInfoAlbum = value;
                            }
                            value = metaReader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                            if ((value != null) && (value.length() > 0)) {
                                trackInfoYear = value;
                            }
                            metaReader.release();
                        }
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        // These are cleared before the post, so a cancel or onSaveInstanceState
                        // after this point no longer sees a running fetch.
                        infoTask = null;
                        pendingItem = null;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };
                // Asset items are opened from the playlist's assets folder: folder sounds and uri
                // a.mp3 give sounds/a.mp3, while a null or empty folder uses the uri alone.
                if (item.isAsset()) {
                    AssetFetchTask assetTask = new AssetFetchTask(listener);
                    infoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.assetsFolder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        // If the asset cannot be opened, the fetch ends with the empty result,
                        // which shows only the title and description.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, DownloadResult.empty());
                                }
                            });
                        }
                    }
                    return;
                }
                // Anything that is neither live nor an asset is read from its uri by the remote
                // task.
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
            } else {
                // Without a pending item there is nothing to fetch, so the wait dialog is removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Cancels any info fetch and stops the blink timer. audioService is set to null, which the
     * null checks in the callbacks treat the same as no service.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Share is pinned to the action bar with its icon, or removed when shareMenuEnabled is false.
     * The refresh entry is kept only while needsRefresh is true, and a spinner requested before
     * the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (spinnerPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Choices that this method does not mark as handled fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        String shareText;
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // The scroll row is saved first, because the expanded list replaces the adapter's data
            // and refreshList then restores that row.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat choices apply only when a list exists.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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
            case R.id.goto_current_track:
                Toast.makeText(Audio141998.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // While the service has an active track, the text comes from its now-playing text
            // (unless that equals no_track), plus the uri of a local item. Otherwise it comes from
            // the list's current item through getShareText. An empty result falls back to the
            // theme colour's display name.
            case R.id.share: {
                shareText = "";
                AudioItem item;

                if ((audioService != null) && (audioService.hasActiveTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)) {
                        if (!title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }
                    item = audioService.getCurrentItem();
                    if ((item != null) && item.isLocal()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item.uri;
                    }
                } else {
                    // A current index of -1 means no current track, so the text stays empty and
                    // the fallback applies.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        item = playlist.getCurrentItem();
                        shareText = getShareText(item);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ColorUtils.getDisplayName(this, themeColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Stop is sent to the service when it is connected, and the item counts as handled
            // either way.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Ticks the submenu entries that match the resolved shuffle and repeat modes. OFF, like any
     * other repeat value, ticks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        int itemId;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                boolean checkOn = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                itemId = checkOn ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On return to a stopped screen with expandable resources: a status of EXPANDED expands from
     * the resources again, SAVED reloads the json copy with the 24-hour age limit, and other
     * statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refreshAdState();
            PlaylistStatus state = Audio141998_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (state == PlaylistStatus.SAVED) {
                    startPlaylistLoad(86400000L);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // We already got this stuff in onCreate()
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Request codes 1 to 3 map to the ringtone, notification and alarm types, as in
     * requestPermissionFor. A denied or empty result does nothing, and the pending values are
     * cleared after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        int perm = android.content.pm.PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == perm)) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == perm)) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == perm)) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Marks that the activity is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write settings screen
        if (requestCode == 50) {
            // The grant is checked again because the user may come back from the screen without
            // giving it. Only a request with both pending values set goes on to the storage
            // permission step.
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingPosition != -1)) {
                    requestPermissionFor(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the scroll row on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * The keys written here are read back in onCreate. The dialog scroll offset is taken from the
     * live view only while the info dialog is showing; otherwise none is saved, and onCreate's
     * default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", spinnerPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent unless a bind was already made, binds the cache
     * service, registers the receivers and refreshes the controls. The refresh may run before the
     * service connects; the idle state then shows until serviceConnection refreshes again.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.jalnoto.hq.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jalnoto.hq.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache is bound on every start, and onStop unbinds it only when this call returned
        // true.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // The receivers are registered with the local broadcast manager, which delivers only
        // broadcasts sent within this app's process.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalnoto.hq.broadcast.STATE_CHANGED");
            filter.addAction("com.jalnoto.hq.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalnoto.hq.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalnoto.hq.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalnoto.hq.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalnoto.hq.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalnoto.hq.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalnoto.hq.Audio141998.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalnoto.hq.Audio141998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalnoto.hq.Audio141998.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalnoto.hq.Audio141998.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalnoto.hq.Audio141998.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalnoto.hq.AudioCache.broadcast.LOADED");
            filter.addAction("com.jalnoto.hq.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.jalnoto.hq.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.jalnoto.hq.AudioCache.broadcast.DELETED");
            filter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        refreshPlaybackUi();
    }

    /**
     * Mirrors onStart. It saves an expandable list unless the manager is already saving, cancels
     * the cache sync, unbinds both services, unregisters the receivers and drops cached views.
     * Stopping the spinner also clears spinnerPending.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio141998_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        // Views cached in fields are dropped and looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Transport and mode buttons. Play hands the list to the service and starts the list's current
     * index. Previous and next go to the service only while it plays this list; otherwise they
     * just move the list's selection and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int component = view.getId();
            Intent intent;

            if (component == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    String action = audioService.getPlayAction();
                    intent = new Intent(action, null, this, audioService.getClass());
                    // With no list, the index defaults to 0.
                    int selection = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.jalnoto.hq.extra.TRACK_INDEX", selection);
                    intent.putExtra("com.jalnoto.hq.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (component == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (component == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (component == R.id.prev) {
                // isPlayingThisPlaylist returning true also means audioService is non-null here.
                if (isPlayingThisPlaylist()) {
                    String action = audioService.getPreviousAction();
                    intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Without the service playing this list, nothing plays: previous moves the
                        // current index back, and next advances it with AdvanceReason.MANUAL.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio141998.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (component == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    String action = audioService.getNextAction();
                    intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio141998.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (component == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (component == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new
                // mode.
                Playlist.RepeatMode mode = getRepeatMode();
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
    }

    /**
     * A textTint of -1 means take the primary text colour of the toolbar theme; if no toolbar
     * theme is set, activeTint keeps its previous value. inactiveTint starts equal to activeTint
     * and becomes the theme's secondary text colour when a theme exists. The transport icons and
     * times get the active tint and the mode indicators the inactive one, until updateShuffleIcon
     * and updateRepeatIcon tint them again.
     */
    private void applyTheme(int textTint) {
        if (textTint == -1) {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                textTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeRes));
                activeTint = textTint;
            }
        } else {
            activeTint = textTint;
        }
        inactiveTint = activeTint;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeTint);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeTint);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeTint);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeTint);
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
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
     * Handles the AudioService broadcasts registered in onStart. Each one is ignored unless the
     * service is playing this activity's list, so playback of a different list does not change
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            AudioService.PlaybackState state;
            int position;
            String text;

            if (!isPlayingThisPlaylist()) {
                return;
            }

            // STATE carries a PlaybackState name. Preparing shows the new title and resets the
            // position; Stopped resets the bar and clears a real title; Playing refreshes the
            // whole UI, which schedules the progress updater again; Paused starts the blink. The
            // rows are redrawn after every state change.
            if ("com.jalnoto.hq.broadcast.STATE_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.jalnoto.hq.extra.STATE");
                intent.getIntExtra("com.jalnoto.hq.extra.PLAYER_TYPE", 0);
                state = AudioService.PlaybackState.valueOf(text);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateTransportButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updateTransportButtons(false);
                        stopBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updateTransportButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updateTransportButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.jalnoto.hq.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are applied only while the seek bar view is known.
                if (seekBar != null) {
                    position = intent.getIntExtra("com.jalnoto.hq.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                    setCurrentTime(text);
                }
            } else if ("com.jalnoto.hq.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes no_track. A real text is blanked instead when the
                // service is already stopped and the title shows something other than no_track.
                text = intent.getStringExtra("com.jalnoto.hq.extra.NOW_PLAYING_TEXT");
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"com.jalnoto.hq.broadcast.TRACK_CHANGED".equals(action)
                    && "com.jalnoto.hq.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the title.
                text = intent.getStringExtra("com.jalnoto.hq.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache map is synced with the list; other cache changes redraw the list.
            if ("com.jalnoto.hq.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio141998.this;
                cacheTask.execute();
            } else if ((recycler != null) && (recycler.getAdapter() != null)) {
                recycler.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Reconciles the cache service's per-item records with the playlist on a background thread,
     * reading the activity's fields through activity. It returns whether any record changed, and
     * onPostExecute redraws the rows only then. The loops check isCancelled on every row, so the
     * cancel in onStop ends them early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio141998 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            // Runs only with a list and a bound cache. keepCached and autoDownload come from the
            // cache preferences.
            if ((playlist != null) && (this.activity.audioCache != null)) {
                boolean keepCached = CachePreferences.isCacheAllDownloads();
                boolean autoDownload = CachePreferences.isQueueDownloadEnabled();

                if (this.activity.audioService != null) {
                    boolean sameList = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays a different list, AudioItem.empty() takes the place
                    // of the current item.
                    AudioItem currentItem = sameList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isSameAs = audioItem.isSameTrack(currentItem);
                            // For a row the cache knows, a set cached flag is cleared unless
                            // keepCached is on and the file exists. A DOWNLOADED record without
                            // the flag gets the flag when both hold, and is reset to NONE when
                            // they do not. For example, with keepCached off and the flag set, the
                            // flag is cleared.
                            if (this.activity.audioCache.containsItem(uri)) {
                                CacheItem item = this.activity.audioCache.getCacheItem(uri);
                                if (item.cached) {
                                    if (!(keepCached && this.activity.isCachedFileAvailable(item.fileName))) {
                                        this.activity.audioCache.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && this.activity.isCachedFileAvailable(item.fileName)) {
                                        this.activity.audioCache.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // QUEUED rows are downloaded when auto-download is on and the item
                                // is cacheable and not live. PLAYING or STREAMING rows that are
                                // not the service's current track become STOPPED.
                                CacheItem.CacheState state = item.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                        this.activity.audioCache.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !isSameAs)) {
                                    this.activity.audioCache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service's own state. When the service is neither playing nor
                            // paused, the record is left unchanged.
                            if (sameList && isSameAs) {
                                AudioCacheService cache;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        cache = this.activity.audioCache;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cache = this.activity.audioCache;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cache = this.activity.audioCache;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cache.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a connected service, only the cached flags are reconciled, by the
                    // same rules as above.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCache.containsItem(uri)) {
                                CacheItem item = this.activity.audioCache.getCacheItem(uri);
                                if (item.cached) {
                                    if (keepCached && this.activity.isCachedFileAvailable(item.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCache.setItemFlag(uri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && this.activity.isCachedFileAvailable(item.fileName)) {
                                        this.activity.audioCache.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cache = this.activity.audioCache;
            }
            return changed;
        }

        /**
         * Runs on the main thread. A cancelled task or an unchanged cache leaves the rows alone.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;
            if (!isCancelled() && refresh && this.activity.recycler != null) {
                RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. attach is decided before the field is replaced:
     * it stays true only when the service is connected and has either no list or one that isSameAs
     * the old list, so a service busy with a different list keeps it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attach = true;
            if ("com.jalnoto.hq.Audio141998.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    attach = false;
                }
                // The stored modes are read before the swap, so the new list keeps the user's
                // current shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio141998_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // LOADED writes the list back at once; this path has no spinner to stop.
                    savePlaylist();
                    if (attach) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // After the swap the controls are redrawn, and the time starts blinking if the
                    // service is paused on this list.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            // The saved copy was not loaded, so the list is rebuilt from the resources.
            if ("com.jalnoto.hq.Audio141998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // The same swap as for LOADED, but without savePlaylist, since the expand request
            // carried SAVE_AFTER_EXPANDING. The spinner is stopped even when no list came back.
            if ("com.jalnoto.hq.Audio141998.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    attach = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanderList = Audio141998_PlaylistManager.getCurrentPlaylist();
                if (expanderList != null) {
                    playlist = expanderList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (attach) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if (!"com.jalnoto.hq.Audio141998.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.jalnoto.hq.Audio141998.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast carries a PlaylistStatus name. Only ERROR_EXPANDING leads to
                // an action: stopping the spinner that expandPlaylist started.
                String message = intent.getStringExtra("com.jalnoto.hq.PlaylistManager.extra.STATUS");
                if (message != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(message);
                    switch (state) {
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
     * On connect, the service instance is taken from the binder's reference and the controls are
     * refreshed. If the service already has a non-empty list that isSameAs the activity's, the
     * activity adopts the service's instance and the adapter shows it. A service with no list or
     * an empty one is given the activity's list, and a different non-empty list is left in place.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setStartPaused(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPaused(false);
                }
                // A pending auto-play takes precedence over a refresh start. Either one clears
                // autoPlayPending, so the other cannot also fire.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The mode icons are redrawn on every connect, with or without a list.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Each connection sets the cache's current file, requests the merge-and-delete of the
     * Audio141998 cache file, and starts a fresh CacheSyncTask that replaces cacheTask. A
     * disconnect clears audioCache, so the actions that have an intent fallback use it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCache = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCache.setCurrentFilename("audio_cache.dat");
            audioCache.requestMergeAndDelete("Audio141998_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio141998.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCache = null;
        }
    };

    // toggles the current time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The label is toggled only while it is known, and stopBlink makes it visible again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and time label from the service, and posts itself again after 1000 ms
     * while the service is playing. Once playback stops it is not posted again, so it ends on its
     * own. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                String timeText;
                int position;
                if (seekBar != null) {
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                        setCurrentTime(timeText);
                    } else {
                        seekBar.setProgress(position);
                        timeText = "0:00";
                        setCurrentTime(timeText);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Redraws the playback controls. With a connected service playing this list, it enables the
     * bar, sets its range to the track duration, shows the position and total time, starts the
     * progress updater while playing and installs the seek listener. Otherwise the controls show
     * the idle state with no_track, and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            String timeText;
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasActiveTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was dropped, nothing has been shown
                    // yet, or it shows no_track, so a status or error title set elsewhere is kept.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTime(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag always updates the time label, but it seeks the service only while
                // the service still plays this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String timeText = TimeFormatter.format(progress);
                                setCurrentTime(timeText);
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The pause button shows only while the service is actually playing.
                updateTransportButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateTransportButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
