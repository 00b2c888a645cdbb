/*
 * Robolectric tests for the playlist manager service. It loads a saved JSON playlist from the
 * app's files, rates it NOT_FOUND, STALE, FRESH, ERROR_LOADING or CANCELLED_LOADING, and
 * broadcasts the outcome. Other tests check that starting, refreshing and stopping the activity
 * expand, hand over and save the list. Tests either launch the activity through AppHost or send
 * LOAD intents straight to the service, then read the static status and the broadcasts gathered by
 * listen.
 */
package net.rendavo.qisassahaba.nawafalsalim;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Action and broadcast names are this prefix plus a suffix such as action.LOAD or
	 * broadcast.ERROR.
	 */
	private static final String PREFIX = Podcast31158_PlaylistManager.getActionPrefix();
	private static final String EXTRA = "net.rendavo.qisassahaba.nawafalsalim.PlaylistManager.extra.";
	private static final String FILE = "Podcast31158_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();
	private final AppHost host = new AppHost();
	/**
	 * Null until listen runs; listen must come before the action whose broadcasts a test reads.
	 */
	private List<Intent> broadcasts;

	private void listen() {
		broadcasts = host.listen(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
				PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
	}

	/**
	 * Throws if no broadcast arrived, so it needs at least one captured intent.
	 */
	private Intent last() {
		return broadcasts.get(broadcasts.size() - 1);
	}

	/**
	 * maxAge is in milliseconds; settling afterwards lets the service finish, so status and
	 * broadcasts are in place.
	 */
	private void load(long maxAge) {
		Intent load = new Intent(PREFIX + "action.LOAD", null, app, Podcast31158_PlaylistManager.class);
		load.putExtra(EXTRA + "FILENAME", FILE);
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		app.startService(load);
		host.settle();
	}

	/**
	 * Saves three tracks with index 2 current, then rewrites savedAt to now minus savedAgo, which
	 * sets the file's age without waiting.
	 */
	private void savePlaylist(long savedAgo) throws Exception {
		Playlist playlist = PlaylistTest.threeTracks(app, "net.rendavo.qisassahaba.nawafalsalim.Podcast31158_Episode");
		playlist.setCurrentIndex(2);
		new Playlist.PlaylistLoader(playlist).save(app, FILE);
		File file = app.getFileStreamPath(FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		json.put("savedAt", System.currentTimeMillis() - savedAgo);
		Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
	}

	private PlaylistStatus status() {
		return Podcast31158_PlaylistManager.getStatus(app);
	}

	@Test
	public void firstStartExpandsTheArraysShowsAndSavesThem() throws Exception {
		Podcast31158 activity = host.launch();
		// No file exists on a first start, so the list is expanded and then saved, ending in
		// SAVED.
		assertEquals(PlaylistStatus.SAVED, status());
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Episode 1", Podcast31158_PlaylistManager.getLoadedPlaylist().getItem(0).title);
		assertTrue(app.getFileStreamPath(FILE).exists());
	}

	@Test
	public void laterStartLoadsTheSavedPlaylistWithItsCurrentTrack() throws Exception {
		savePlaylist(60000L);
		listen();
		host.launch();
		// The first broadcast being LOADED shows the saved file was used instead of a fresh
		// expansion.
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", broadcasts.get(0).getAction());
		assertEquals(2, Podcast31158_PlaylistManager.getLoadedPlaylist().getCurrentIndex());
	}

	@Test
	public void refreshShowsTheSpinnerUntilExpanded() {
		Podcast31158 activity = host.launch();
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.refresh));
		// Checked before settling: the spinner shows while the refresh runs, and collapses once it
		// ends.
		assertTrue(toolbar.getMenu().findItem(R.id.refresh).isActionViewExpanded());
		host.settle();
		assertFalse(toolbar.getMenu().findItem(R.id.refresh).isActionViewExpanded());
		assertEquals(PlaylistStatus.SAVED, status());
	}

	@Test
	public void refreshThatEndsAfterTheListStopsStillHandsThePlayerTheNewList() {
		ActivityController<Podcast31158> controller = Robolectric.buildActivity(Podcast31158.class).setup();
		host.settle();
		Toolbar toolbar = (Toolbar) controller.get().findViewById(R.id.toolbar);
		controller.get().onOptionsItemSelected(toolbar.getMenu().findItem(R.id.refresh));
		// The activity is paused and stopped while the refresh is still pending, so it completes
		// after the screen has gone.
		controller.pause().stop();
		host.settle();
		// assertSame demands the very object the manager loaded, not an equal copy.
		assertSame(Podcast31158_PlaylistManager.getLoadedPlaylist(), host.service(AudioService.class).getPlaylist());
	}

	@Test
	public void stopSavesThePlaylist() {
		ActivityController<Podcast31158> controller = Robolectric.buildActivity(Podcast31158.class).setup();
		host.settle();
		// The file is deleted after setup, so only the stop below can create it again.
		app.getFileStreamPath(FILE).delete();
		controller.pause().stop();
		host.settle();
		assertTrue(app.getFileStreamPath(FILE).exists());
	}

	@Test
	public void missingFileIsNotFound() {
		listen();
		load(86400000L);
		assertEquals(PlaylistStatus.NOT_FOUND, status());
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
		assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void fileOlderThanMaxAgeIsStaleAndYoungerIsFresh() throws Exception {
		listen();
		// The file is two days old against a one-day limit (86400000 ms), so it must be judged
		// STALE.
		savePlaylist(2 * 86400000L);
		load(86400000L);
		assertEquals(PlaylistStatus.STALE, status());
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
		// A max age of 0 is expected to accept the same two-day-old file as FRESH.
		load(0L);
		assertEquals(PlaylistStatus.FRESH, status());
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", last().getAction());
	}

	@Test
	public void unreadableFileIsAnErrorLoading() throws Exception {
		listen();
		try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			out.write("garbage".getBytes("UTF-8"));
		}
		load(86400000L);
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
		assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelledLoadReportsCancelled() throws Exception {
		listen();
		savePlaylist(0L);
		Podcast31158_PlaylistManager manager = host.service(Podcast31158_PlaylistManager.class);
		// Cancel is delivered straight through onStartCommand before the load starts, so the load
		// that follows reports CANCELLED_LOADING through an ERROR broadcast.
		manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, app, Podcast31158_PlaylistManager.class), 0, 1);
		load(86400000L);
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
	}
}
