/*
 * Checks Playlist's own rules without any service: isExpandable tells feed arrays from complete
 * ones, fromResources builds Audio141955's four-row list with its item kinds, and advance,
 * previous and shuffle move the current index within the repeat and shuffle modes. Every test
 * builds a fresh list through staticList, so index and modes start at their defaults.
 */
package com.jalnoto.hq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * The Playlist rules the screens and the playlist manager rest on: the static list built from the
 * resource arrays, which lists need the manager, and stepping through a list.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Audio141955's static list: asset, asset, file, stream. */
	private Playlist staticList() {
		// A new list on each call, so a mode set in one test never reaches another.
		return new Playlist.PlaylistExpander(app).fromResources(app, R.array.Audio141955_track_files,
				R.array.Audio141955_track_titles, R.array.Audio141955_track_descriptions,
				R.array.Audio141955_track_types).getPlaylist();
	}

	@Test
	public void onlyFeedsNeedTheManagerAndStaticListsComeFromTheArrays() {
		// Audio142003's arrays point at a feed that must be expanded; Audio141955's are complete
		// as they stand.
		assertTrue(Playlist.isExpandable(app, R.array.Audio142003_track_types, R.array.Audio142003_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio141955_track_types, R.array.Audio141955_track_files));

		Playlist list = staticList();
		assertEquals(4, list.size());
		assertTrue(list.getItem(0).isAsset());
		// Row 2 is a remote file and cacheable; row 3 is a live stream and is not.
		assertTrue(list.getItem(2).isCacheable());
		assertTrue(list.getItem(3).trackType.isLiveStream());
		assertFalse(list.getItem(3).isCacheable());
	}

	@Test
	public void advanceAndPreviousStopAtTheEndsUnlessRepeating() {
		Playlist list = staticList();
		// A new list's first advance leaves index 0, and previous cannot go below it.
		list.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, list.getCurrentIndex());
		list.previous();
		assertEquals(0, list.getCurrentIndex());
		list.setCurrentIndex(3);
		// At the last of four tracks with repeat off, advance leaves the index at 3.
		list.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(3, list.getCurrentIndex());

		// With ALL_TRACKS the ends wrap: 3 advances to 0, and 0 goes back to 3.
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, list.getCurrentIndex());
		list.previous();
		assertEquals(3, list.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEachTrackOnceFromTheCurrentOne() {
		Playlist list = staticList();
		list.setCurrentIndex(2);
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Shuffling after setting index 2 keeps 2 current, so the shuffled walk starts there.
		list.shuffle();
		Set<Integer> played = new HashSet<>();
		played.add(list.getCurrentIndex());
		// size − 1 = 3 advances visit the other tracks; a set of 4 means no track came twice.
		for (int i = 1; i < list.size(); i++) {
			list.advance(Playlist.AdvanceReason.MANUAL);
			played.add(list.getCurrentIndex());
		}
		assertEquals(4, played.size());
		int last = list.getCurrentIndex();
		// With repeat off, advancing past the end of the shuffled order stays on its last track.
		list.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(last, list.getCurrentIndex());
		// Three steps back retrace the shuffled order to its start, track 2.
		for (int i = 1; i < list.size(); i++) {
			list.previous();
		}
		assertEquals(2, list.getCurrentIndex());

		// Back in SEQUENTIAL, order resumes from the current index, so 2 advances to 3.
		list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		list.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(3, list.getCurrentIndex());
	}
}
