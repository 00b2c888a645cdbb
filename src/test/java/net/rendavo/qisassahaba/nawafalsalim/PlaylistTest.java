/*
 * Unit tests for Playlist, its builder and its JSON loader. They cover id matching, builder checks
 * and cancellation, how advance and previous move under each repeat and shuffle mode, and saving
 * and loading, including how a missing file fails differently from a malformed one. threeTracks
 * also serves the other test classes as a shared fixture.
 */
package net.rendavo.qisassahaba.nawafalsalim;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The four arrays are parallel, one entry per track; the third track's kind is REMOTE while
	 * the first two are ASSET.
	 */
	static Playlist threeTracks(Context context, String id) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.playlistId = id;
		return builder.withEntries(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"},
				new String[]{"a", "b", "c"}, new String[]{"ASSET", "ASSET", "REMOTE"}).build();
	}

	private Playlist at(int index, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
		Playlist playlist = threeTracks(context, "p");
		playlist.setCurrentIndex(index);
		playlist.repeatMode = repeat;
		playlist.shuffleMode = shuffle;
		return playlist;
	}

	@Test
	public void matchesById() {
		assertTrue(threeTracks(context, "p").matches(threeTracks(context, "p")));
		assertFalse(threeTracks(context, "p").matches(threeTracks(context, "q")));
		assertFalse(threeTracks(context, "p").matches(null));
	}

	@Test
	public void withEntriesNeedsArraysOfOneLengthAndStopsOnCancel() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		// The titles array is empty while the others hold one entry, so the lengths differ and the
		// built playlist has no items.
		assertEquals(0, builder.withEntries(new String[]{"a"}, new String[0], new String[]{"x"}, new String[]{"ASSET"}).build().size());
		builder = new Playlist.PlaylistBuilder(context);
		// Cancelling before withEntries leaves the builder stopped, adds nothing and leaves its
		// timestamp at 0.
		builder.cancel();
		builder.withEntries(new String[]{"a"}, new String[]{"A"}, new String[]{"x"}, new String[]{"ASSET"});
		assertTrue(builder.isStopped());
		assertEquals(0, builder.build().size());
		assertEquals(0L, builder.timestamp);
	}

	@Test
	public void advanceWithRepeatOffStopsAtTheEnd() {
		Playlist playlist = at(2, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
		// At the last index with repeat off, neither automatic nor manual advance moves, and both
		// return false.
		assertFalse(playlist.advance(Playlist.PlaylistAdvance.AUTOMATIC));
		assertFalse(playlist.advance(Playlist.PlaylistAdvance.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());
		playlist = at(0, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
		assertFalse(playlist.previous());
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.advance(Playlist.PlaylistAdvance.AUTOMATIC));
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void repeatAllWrapsAtBothEnds() {
		Playlist playlist = at(2, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
		assertTrue(playlist.advance(Playlist.PlaylistAdvance.AUTOMATIC));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void repeatOneReplaysOnlyWhenTheTrackEnds() {
		Playlist playlist = at(2, Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
		// With ONE_TRACK, an automatic advance replays the same track and returns true, while a
		// manual advance from the last track returns false.
		assertTrue(playlist.advance(Playlist.PlaylistAdvance.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		assertFalse(playlist.advance(Playlist.PlaylistAdvance.MANUAL));
		playlist.setCurrentIndex(0);
		// From index 0 a manual advance moves on normally, to 1.
		assertTrue(playlist.advance(Playlist.PlaylistAdvance.MANUAL));
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void shufflePicksAnotherTrackEvenAtTheEnd() {
		// Shuffle picks at random, so twenty runs are made; each must leave index 2 and still land
		// on a valid index.
		for (int i = 0; i < 20; i++) {
			Playlist playlist = at(2, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
			assertTrue(playlist.advance(Playlist.PlaylistAdvance.AUTOMATIC));
			assertNotEquals(2, playlist.getCurrentIndex());
			assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
		}
	}

	@Test
	public void jsonRoundTripKeepsWhatTheServiceComparisonReads() throws IOException {
		Playlist saved = threeTracks(context, "p");
		saved.title = "T";
		saved.description = "D";
		saved.playlistFile = "f";
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		saved.setCurrentIndex(1);
		// Taken before saving, so a loadTime stamped during save or load can only be equal or
		// later.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(saved).save(context, "round.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "round.json");
		Playlist loaded = new Playlist(loader, context);
		assertTrue(loader.loadTime >= before);
		assertEquals(saved.title, loaded.title);
		assertEquals(saved.playlistId, loaded.playlistId);
		assertEquals(saved.source, loaded.source);
		assertEquals(saved.audioFolder, loaded.audioFolder);
		assertEquals(saved.shuffleMode, loaded.shuffleMode);
		assertEquals(saved.timestamp, loaded.timestamp);
		assertEquals(saved.repeatMode, loaded.repeatMode);
		assertEquals(saved.description, loaded.description);
		assertEquals(saved.items, loaded.items);
		assertEquals(saved.playlistFile, loaded.playlistFile);
		assertEquals(1, loaded.getCurrentIndex());
		assertTrue(loaded.matches(saved));
	}

	@Test
	public void missingAndUnreadableFilesFailDifferently() throws IOException {
		// FileNotFoundException is a subclass of IOException, so its catch must come first; this
		// is how a missing file is told apart from a malformed one, which leaves the loader
		// FAILED.
		try {
			new Playlist.PlaylistLoader().load(context, "absent.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
			out.write("{not json".getBytes("UTF-8"));
		}
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		try {
			loader.load(context, "bad.json");
			fail();
		} catch (FileNotFoundException unexpected) {
			fail();
		} catch (IOException expected) {
			assertEquals(Playlist.PlaylistLoader.State.FAILED, loader.state);
		}
	}
}
