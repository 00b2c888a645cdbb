/*
 * Drives the app's screens under Robolectric the way a user reaches them: the list activity from
 * launch, the episode activity started by tapping a row, and the preferences activity opened from
 * the toolbar menu. Every helper that clicks or taps then calls AppHost's settle, so posted work
 * has run before the test checks anything. Tests that need a remote track first start a local HTTP
 * server and save a two-entry playlist file, then launch the list, which shows that playlist. The
 * server counts requests and can stall halfway through a body, using a latch that the test and the
 * handler thread share.
 */
package net.rendavo.qisassahaba.nawafalsalim;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The list, episode and settings screens as a user reaches them from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
// Tall enough for every row to be laid out.
@Config(qualifiers = "w411dp-h891dp")
public class ScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * AppHost launches the list, hands out running services and runs pending work; every helper
	 * below goes through it.
	 */
	private final AppHost host = new AppHost();
	/**
	 * Counts requests to the test server: streaming must leave it at 0, and a downloaded track
	 * played twice must leave it at 1.
	 */
	private final AtomicInteger downloads = new AtomicInteger();
	// A test that needs a download in flight closes this: the server then sends half and waits.
	private volatile CountDownLatch hold = new CountDownLatch(0);
	/**
	 * Stays null unless serveRemotePlaylist ran, which is why stopServer checks it.
	 */
	private HttpServer server;
	private String remote;

	@After
	public void stopServer() {
		// Opens the latch first, so a handler still waiting mid-body finishes instead of holding
		// stop for up to ten seconds.
		hold.countDown();
		if (server != null) server.stop(0);
	}

	/**
	 * Saves a playlist of an asset track and a track on a server of the test's own; the remote
	 * track is the current one.
	 */
	private void serveRemotePlaylist() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when the URL is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			downloads.incrementAndGet();
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Declares 2000 bytes but sends two halves of 1000 with the latch wait between them,
			// so a closed latch leaves the client with a half-finished download; after ten seconds
			// await gives up and the rest is sent anyway.
			exchange.sendResponseHeaders(200, 2000);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[1000]);
				out.flush();
				hold.await(10, TimeUnit.SECONDS);
				out.write(new byte[1000]);
			} catch (InterruptedException e) {
				// An HttpHandler may only throw IOException, so an interrupt is wrapped in one.
				throw new IOException(e);
			}
		});
		server.start();
		// The handler serves every path under "/", so the file name only has to look like an mp3.
		remote = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote.mp3";
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.playlistId = "net.rendavo.qisassahaba.nawafalsalim.Podcast31158_Episode";
		// The four arrays are read position by position, so entry 0 is the asset file and entry 1
		// the server URL.
		Playlist playlist = builder.withEntries(new String[]{"episode_1.wav", remote}, new String[]{"Asset", "Remote"},
				new String[]{"On board", "On the server"}, new String[]{"ASSET", "REMOTE"}).build();
		// Making index 1 current is why row 1 shows a player state and row 0 shows no status.
		playlist.setCurrentIndex(1);
		// Saved under this name before launch so that the list screen reads this playlist.
		new Playlist.PlaylistLoader(playlist).save(app, "Podcast31158_playlist.json");
	}

	private static RecyclerView rows(Podcast31158 list) {
		return (RecyclerView) list.findViewById(R.id.recycler);
	}

	private static View row(Podcast31158 list, int position) {
		// The holder is null for a row that has not been laid out, which is why the class asks for
		// a tall screen.
		return rows(list).findViewHolderForAdapterPosition(position).itemView;
	}

	private static String status(Podcast31158 list, int position) {
		return text(row(list, position), R.id.track_row_status);
	}

	private static ProgressBar progress(Podcast31158 list, int position) {
		return (ProgressBar) row(list, position).findViewById(R.id.track_row_progress);
	}

	private static String text(View view, int id) {
		TextView text = (TextView) view.findViewById(id);
		// Hidden text reads as "", so a row with no status compares equal to the empty string.
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
	}

	private void click(Podcast31158 list, int button) {
		list.findViewById(button).performClick();
		host.settle();
	}

	private void menu(Podcast31158 list, int item) {
		// Calls the handler with the toolbar's menu item directly instead of opening the overflow
		// menu.
		list.onOptionsItemSelected(((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(item));
		host.settle();
	}

	/** Taps the row and builds the episode screen that the tap started. */
	private Podcast31158_Episode openEpisode(Podcast31158 list, int position) {
		row(list, position).performClick();
		return episode(list);
	}

	private Podcast31158_Episode episode(Podcast31158 list) {
		// The shadow hands each recorded intent out once, so every tap must be followed by exactly
		// one read.
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast31158_Episode.class.getName(), started.getComponent().getClassName());
		// Built from the started intent itself, so the episode screen gets the extras the list put
		// in it.
		return Robolectric.buildActivity(Podcast31158_Episode.class, started).setup().get();
	}

	private void play(Podcast31158_Episode episode) {
		episode.findViewById(R.id.episode_play).performClick();
		host.settle();
	}

	/** Presses the toolbar's Up arrow. */
	private static void up(Activity activity) {
		ViewGroup toolbar = (ViewGroup) activity.findViewById(R.id.toolbar);
		// The Up arrow is the toolbar's ImageButton child; every ImageButton found is clicked.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
		}
	}

	private void setPlayMode(PlayMode mode) {
		// commit writes at once, so the mode is stored before the activities launched afterwards
		// read it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", mode.name()).commit();
	}

	@Test
	public void launcherShowsTitleTracksPlayerButtonsAndAnEmptyAdSlot() {
		Podcast31158 list = host.launch();
		assertEquals("Episodes", ((Toolbar) list.findViewById(R.id.toolbar)).getTitle());
		String[][] tracks = {{"Episode 1", "The first story"}, {"Episode 2", "The second story"}, {"Episode 3", "The third story"}};
		// With no saved playlist the list shows these three tracks.
		assertEquals(tracks.length, rows(list).getAdapter().getItemCount());
		for (int i = 0; i < tracks.length; i++) {
			assertEquals(tracks[i][0], text(row(list, i), R.id.track_row_title));
			assertEquals(tracks[i][1], text(row(list, i), R.id.track_row_description));
		}
		for (int button : new int[]{R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next}) {
			// isShown also needs every ancestor to be visible, so this checks that the player bar
			// is on screen.
			assertTrue(list.findViewById(button).isShown());
		}
		assertEquals(0, ((ViewGroup) list.findViewById(R.id.contentAdLayout)).getChildCount());
	}

	@Test
	public void tappingARowOpensItsEpisodeAndUpReturnsToTheList() {
		Podcast31158 list = host.launch();
		Podcast31158_Episode episode = openEpisode(list, 1);
		assertEquals("Episode 2", text(episode.getWindow().getDecorView(), R.id.episode_title));
		assertEquals("The second story", text(episode.getWindow().getDecorView(), R.id.episode_description));
		up(episode);
		assertTrue(episode.isFinishing());
		assertEquals(Podcast31158.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void preferencesShowThePlayModeTakeANewOneAndUpClosesThem() {
		Podcast31158 list = host.launch();
		menu(list, R.id.preferences);
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());
		PodcastPreferences settings = Robolectric.buildActivity(PodcastPreferences.class, started).setup().get();
		assertEquals("Preferences", ((Toolbar) settings.findViewById(R.id.toolbar)).getTitle());
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
				.findFragmentById(R.id.podcast_pref_content);
		ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		assertEquals("Stream", playMode.getSummary());

		// Child 0 is the play mode row; clicking it opens its choice dialog.
		fragment.getListView().getChildAt(0).performClick();
		host.settle();
		ListView entries = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Entry 1 is "Download and play": the summary follows it, and the stored value reads back
		// as DOWNLOAD_AND_PLAY.
		entries.performItemClick(null, 1, 1);
		host.settle();
		assertEquals("Download and play", playMode.getSummary());
		assertEquals(PlayMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(app));

		up(settings);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void episodePlayInStreamModeStreamsARemoteTrack() throws Exception {
		serveRemotePlaylist();
		Podcast31158 list = host.launch();
		play(openEpisode(list, 1));
		AudioService player = host.service(AudioService.class);
		assertTrue(player.isPlaying());
		assertTrue(player.isStreaming());
		assertEquals(remote, player.getCurrentItem().uri);
		// Stream is the default mode, so playing the remote track must not make a single request.
		assertEquals(0, downloads.get());
	}

	@Test
	public void episodePlayInDownloadModeDownloadsARemoteTrackFirstButPlaysOthersAtOnce() throws Exception {
		serveRemotePlaylist();
		setPlayMode(PlayMode.DOWNLOAD_AND_PLAY);
		Podcast31158 list = host.launch();
		AudioService player = host.service(AudioService.class);
		play(openEpisode(list, 0));
		assertTrue(player.isPlaying());
		// In download mode an asset track still plays at once.
		assertEquals("Asset", player.getCurrentItem().title);

		// Closing the latch before the tap makes the server stop after the first 1000 bytes.
		hold = new CountDownLatch(1);
		Podcast31158_Episode episode = openEpisode(list, 1);
		// No settle after the click: the loop polls up to 500 times, 10 ms apart, calling
		// settleAround with FileDownloader until row 1 reads "Downloading".
		episode.findViewById(R.id.episode_play).performClick();
		for (int i = 0; i < 500 && !status(list, 1).equals("Downloading"); i++) {
			host.settleAround(FileDownloader.class);
			Thread.sleep(10);
		}
		assertEquals("Downloading", status(list, 1));
		assertTrue(progress(list, 1).isShown() && progress(list, 1).isIndeterminate());
		// While the file is still incomplete, the asset track stays current.
		assertEquals("Asset", player.getCurrentItem().title);
		hold.countDown();
		// With the second half sent, settle lets the download finish; the track then plays from
		// the file rather than as a stream.
		host.settle();
		assertTrue(player.isPlaying());
		assertFalse(player.isStreaming());
		assertEquals(remote, player.getCurrentItem().uri);
		assertFalse(progress(list, 1).isShown());
		// In the folder that the system makes for the app.
		assertEquals(new File(app.getExternalFilesDir(null), "audio_cache"),
				new File(host.service(AudioCacheService.class).getFilePath(remote)).getParentFile());

		// Once downloaded, the track plays from its file: the cache would not play it again.
		click(list, R.id.stop);
		play(episode);
		assertTrue(player.isPlaying());
		// Still one request: the second play used the stored file.
		assertEquals(1, downloads.get());
	}

	@Test
	public void rowsShowTheCurrentTracksStateAndTheCacheStatusOnce() throws Exception {
		serveRemotePlaylist();
		Podcast31158 list = host.launch();
		// Only the current track's row shows a state.
		assertEquals("", status(list, 0));
		assertEquals("Stopped", status(list, 1));
		// The latch is open here, so the whole body arrives in a single response.
		host.service(AudioCacheService.class).startDownload(remote, false);
		host.settle();
		// The cache status follows the player state, joined by a middle dot.
		assertEquals("Stopped · Downloaded", status(list, 1));
		assertFalse(progress(list, 1).isShown());
		click(list, R.id.play);
		// After playback starts the row shows the state alone, without "Downloaded".
		assertEquals("Playing", status(list, 1));
	}
}
