/*
 * Builds Audio141955's playlist from its resource arrays, makes index 1 current and shows it
 * through PlaylistAdapter in a RecyclerView hosted by HostActivity, which receives taps, row-menu
 * creation and menu selections. The view is measured and laid out at 480 by 1600 so all four rows
 * are bound and findable by position. Tests then read the row texts, perform clicks and long
 * presses, and inspect the row menu through the latest AlertDialog Robolectric records; each group
 * id shows which items the adapter added for the track's type and cache state. The one cache map
 * registered in a test is cleared in tearDown.
 */
package com.jalnoto.hq;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The track list as every screen shows it: Audio141955's tracks (asset, asset, remote file, live
 * stream) in its row layout, taps and long presses handed to the screen, and the row menu with the
 * player and cache items that fit each track.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    /** Stands in for a screen: records what reaches its listeners and onContextItemSelected. */
    public static class HostActivity extends Activity
            implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
        /**
         * Records taps and menu selections in the order they arrive, as text a test compares with
         * a list.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onItemClick(int position) {
            calls.add("tap " + position);
        }

        @Override
        public void onCreateItemContextMenu(ContextMenu menu, int position) {
            // as the screens do: their own items in groups 1-6
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            calls.add("selected " + item.getGroupId() + " " + item.getItemId());
            return true;
        }
    }

    private HostActivity host;
    private Playlist playlist;
    private RecyclerView recycler;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        playlist = new Playlist.PlaylistExpander(host).fromResources(host, R.array.Audio141955_track_files,
                R.array.Audio141955_track_titles, R.array.Audio141955_track_descriptions,
                R.array.Audio141955_track_types).getPlaylist();
        // Row 1 is current, so it must be the only activated row.
        playlist.setCurrentIndex(1);
        recycler = new RecyclerView(host);
        recycler.setLayoutManager(new LinearLayoutManager(host));
        // HostActivity fills all three roles, so every tap, menu build and selection ends up in
        // calls.
        recycler.setAdapter(new PlaylistAdapter(host, host, host, playlist, R.layout.audio_list_row_audio141955));
        host.setContentView(recycler);
        // 1600 pixels is tall enough for all four rows; a row off screen would have no view
        // holder, and row() would fail on it.
        recycler.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1600, MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
    }

    @After
    public void tearDown() {
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    private View row(int position) {
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and returns the groups of its menu, as shown in the context-menu dialog. */
    private List<Integer> menuGroups(int position) {
        // The long press opens the row menu as a dialog; only the latest dialog is read.
        row(position).performLongClick();
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            MenuItem item = (MenuItem) items.getItem(i);
            // Every item, the adapter's and the screen's alike, carries the row position as its
            // id.
            assertEquals(position, item.getItemId());
            groups.add(item.getGroupId());
        }
        // Dismissed so the next call reads its own dialog and not this one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return groups;
    }

    @Test
    public void rowsShowTheTracksAndMarkTheCurrentOne() {
        assertEquals(4, recycler.getAdapter().getItemCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(playlist.getItem(i).title, ((TextView) row(i).findViewById(R.id.title)).getText().toString());
            assertEquals(playlist.getItem(i).description,
                    ((TextView) row(i).findViewById(R.id.description)).getText().toString());
            assertEquals(i == 1, row(i).isActivated());
        }
    }

    @Test
    public void tapAndRowMenuSelectionReachTheScreen() {
        row(2).performClick();
        row(2).performLongClick();
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        int download = -1;
        for (int i = 0; i < items.getCount(); i++) {
            // Group 12 appears only for a remote file that is not cached, which row 2 is; the last
            // match is kept.
            if (((MenuItem) items.getItem(i)).getGroupId() == 12) {
                download = i;
            }
        }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(download);
        // The selection reaches onContextItemSelected once the main looper has run.
        shadowOf(getMainLooper()).idle();
        // The tap is recorded first, then the selection with group 12 and item id 2.
        assertEquals(Arrays.asList("tap 2", "selected 12 2"), host.calls);
    }

    @Test
    public void rowMenuOffersTheGroupsThatFitTheTrack() {
        // Group 1 is the screen's own item and comes first; the adapter's groups follow it, sorted
        // by group id, in every menu.
        assertEquals(Arrays.asList(1, 14, 18), menuGroups(0));              // asset
        assertEquals(Arrays.asList(1, 14, 16, 17, 18), menuGroups(1));      // asset, current track
        assertEquals(Arrays.asList(1, 11, 12, 14, 18), menuGroups(2));      // remote file, not cached
        assertEquals(Arrays.asList(1, 14, 18), menuGroups(3));              // live stream

        AudioCacheMap cacheMap = new AudioCacheMap(10, null);
        // Before this, no map is registered and row 2 counts as not cached; registering one lets
        // its state change the menu.
        AudioCacheService.registerCacheMap("audio_cache.dat", cacheMap);
        cacheMap.setState(playlist.getItemUri(2), CacheItem.CacheState.DOWNLOADING);
        // While downloading, groups 11 and 12 give way to 13.
        assertEquals(Arrays.asList(1, 13, 14, 18), menuGroups(2));
        cacheMap.setState(playlist.getItemUri(2), CacheItem.CacheState.DOWNLOADED);
        cacheMap.setFlag(playlist.getItemUri(2), true);
        // Once downloaded and flagged cached, 13 disappears and 19 is added.
        assertEquals(Arrays.asList(1, 14, 18, 19), menuGroups(2));
    }
}
