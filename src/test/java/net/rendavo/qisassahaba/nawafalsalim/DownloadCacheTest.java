/*
 * Drives AudioCacheService, AudioCacheMap and the list screen Podcast31158 against a local HTTP
 * server, through AppHost. The server counts requests per path and answers .html paths as
 * text/html and all others as audio/mpeg, each with 2 * CHUNK bytes. It pauses "held" paths
 * halfway until release is counted down, so a test can act while a download is in flight. setUp
 * saves a three-track remote playlist before any launch, and the rows A, H and B appear at
 * positions 0 to 2.
 */
package net.rendavo.qisassahaba.nawafalsalim;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {

	private static final String CACHE = "net.rendavo.qisassahaba.nawafalsalim.AudioCache.";
	private static final String EXTRA = "net.rendavo.qisassahaba.nawafalsalim.extra.";
	/**
	 * Bytes in each half of a response; every file served is 2 * CHUNK = 2000 bytes long, which
	 * the progress and length checks expect.
	 */
	private static final int CHUNK = 1000;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A new host is created for each test, so every test starts with cleared statics, as a new
	 * process would.
	 */
	private final AppHost host = new AppHost();
	private List<Intent> broadcasts;
	/**
	 * Server threads write it while the test thread reads it, hence the concurrent map; a path
	 * never requested has no entry, so hits.get gives null.
	 */
	private final Map<String, Integer> hits = new ConcurrentHashMap<>();
	// A "held" track sends its first half and waits here, so its download stays in flight.
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private Playlist playlist;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			hits.merge(path, 1, Integer::sum);
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=UTF-8" : "audio/mpeg");
			// The declared length tells the downloader the total before the second half arrives,
			// and the notification's max reflects it.
			exchange.sendResponseHeaders(200, 2 * CHUNK);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[CHUNK]);
				out.flush();
				// The wait is capped at ten seconds, so a test that never releases still ends;
				// tearDown also releases.
				if (path.startsWith("/held")) release.await(10, TimeUnit.SECONDS);
				out.write(new byte[CHUNK]);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		});
		server.start();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.playlistId = "net.rendavo.qisassahaba.nawafalsalim.Podcast31158_Episode";
		playlist = builder.withEntries(new String[]{url("a.mp3"), url("held.mp3"), url("b.mp3")},
				new String[]{"A", "H", "B"}, new String[]{"a", "h", "b"}, new String[]{"REMOTE", "REMOTE", "REMOTE"}).build();
		// Saved before any launch, so the list screen finds these three tracks when it starts.
		new Playlist.PlaylistLoader(playlist).save(app, "Podcast31158_playlist.json");
		// Registered before the tests act, so every ALREADY_IN_CACHE and DOWNLOADED broadcast is
		// recorded.
		broadcasts = host.listen(CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DOWNLOADED");
	}

	@After
	public void tearDown() {
		// Frees a server thread that is still held, so that stop(0) does not leave it waiting.
		release.countDown();
		server.stop(0);
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private Intent last(String action) {
		// Searches from the end, so the latest broadcast of that action wins; it returns null when
		// none came.
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			if (broadcasts.get(i).getAction().equals(CACHE + "broadcast." + action)) return broadcasts.get(i);
		}
		return null;
	}

	private AudioCacheService cache() {
		return host.service(AudioCacheService.class);
	}

	private Notification notification() {
		// Null while no download notification is shown.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.id.audio_download_notification);
	}

	/** Starts the held track's download as the list's download-and-play does, and waits until it is in flight. */
	private void startHeldDownload(boolean autoplay) throws InterruptedException {
		app.startService(new Intent(CACHE + "action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", url("held.mp3")).putExtra(EXTRA + "AUTOPLAY", autoplay)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", Podcast31158.buildPlayPendingIntent(app, playlist, 1, "H", 1)));
		// Polls for up to 500 rounds of 10 ms until the notification shows nonzero progress, which
		// means the first CHUNK has arrived; FileDownloader's queue is left running meanwhile.
		for (int i = 0; i < 500 && (notification() == null || shadowOf(notification()).getProgress() == 0); i++) {
			host.settleAround(FileDownloader.class);
			Thread.sleep(10);
		}
	}

	private View row(Podcast31158 activity, int position) {
		// Works only for rows the RecyclerView has laid out; for other rows the view holder is
		// null.
		return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	private String rowStatus(Podcast31158 activity, int position) {
		return ((TextView) row(activity, position).findViewById(R.id.track_row_status)).getText().toString();
	}

	/** Long-presses the row and chooses the item titled so in its context menu. */
	private void choose(Podcast31158 activity, int position, int title) {
		// The row must accept the long-press; its menu then shows as the latest dialog, whose list
		// holds the menu items.
		assertTrue(row(activity, position).performLongClick());
		ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			MenuItem item = (MenuItem) items.getItem(i);
			// Matched by the displayed title, since the dialog's list gives only menu items.
			if (item.getTitle().toString().equals(activity.getString(title))) {
				activity.onContextItemSelected(item);
				return;
			}
		}
		throw new AssertionError("No " + activity.getString(title) + " in the menu of row " + position);
	}

	private static File downloaded(AudioCacheMap map, String uri) throws IOException {
		// Gives the map a finished download: a one-byte file at the path the map would use, then
		// the path and the downloaded flag set.
		File file = new File(map.createTempPath(RuntimeEnvironment.getApplication(), uri));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[1]);
		map.setPath(uri, file.getPath());
		map.markDownloaded(uri, true);
		return file;
	}

	@Test
	public void downloadShowsProgressAndStatusThenPlaysTheFile() throws Exception {
		Podcast31158 activity = host.launch();
		startHeldDownload(true);
		// The max equals the declared Content-Length of 2000 bytes.
		assertEquals(2 * CHUNK, shadowOf(notification()).getMax());
		assertEquals("Downloading", rowStatus(activity, 1));
		// Lets the held server thread send the second half, so the download completes and autoplay
		// runs.
		release.countDown();
		host.settle();
		AudioService player = host.service(AudioService.class);
		assertTrue(player.isPlaying());
		// Not streaming means the player opened the cached file rather than the URL.
		assertFalse(player.isStreaming());
		assertEquals(2 * CHUNK, new File(cache().getFilePath(url("held.mp3"))).length());
		assertEquals("Playing", rowStatus(activity, 1));
		// The download notification is removed once the download is done.
		assertNull(notification());
	}

	@Test
	public void cancelDownloadInTheRowMenuStopsIt() throws Exception {
		Podcast31158 activity = host.launch();
		startHeldDownload(false);
		// Cancels while the server still holds back the second half.
		choose(activity, 1, R.string.audio_context_menu_cancel_download);
		// Delivers the cancel without waiting for the download worker, which is still blocked.
		host.settleAround(FileDownloader.class);
		release.countDown();
		host.settle();
		assertEquals(CacheItem.Status.CANCELLED, cache().getStatus(url("held.mp3")));
		// The partial file is removed on cancel.
		assertFalse(new File(cache().getFilePath(url("held.mp3"))).exists());
		assertEquals("Cancelled", rowStatus(activity, 1));
	}

	@Test
	public void deleteInTheRowMenuRemovesTheDownloadedFile() throws Exception {
		Podcast31158 activity = host.launch();
		// Called directly on the service, with autoplay off.
		cache().startDownload(url("a.mp3"), false);
		host.settle();
		// No autoplay was asked.
		assertFalse(host.service(AudioService.class).isPlaying());
		File file = new File(cache().getFilePath(url("a.mp3")));
		assertTrue(file.exists());
		choose(activity, 0, R.string.audio_context_menu_delete);
		host.settle();
		assertFalse(file.exists());
		assertFalse(cache().hasCachedFile(url("a.mp3")));
		assertEquals(activity.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void restartRestoresTheCacheMergesTheScreensFileOnceAndForgetsVanishedFiles() throws Exception {
		// A capacity of 9 keeps every entry, and no delete listener is given.
		AudioCacheMap shared = new AudioCacheMap(9, null), screen = new AudioCacheMap(9, null);
		downloaded(shared, url("a.mp3"));
		// Recorded as downloaded but with its file gone, so the restart must drop the entry.
		downloaded(shared, url("held.mp3")).delete();
		// b is only in the screen's own cache file, which launch merges into the shared map and
		// then deletes.
		downloaded(screen, url("b.mp3"));
		shared.save(app, "audio_cache.dat");
		screen.save(app, "Podcast31158_cache.dat");
		host.launch();
		assertTrue(cache().hasCachedFile(url("a.mp3")));
		assertTrue(cache().hasCachedFile(url("b.mp3")));
		assertFalse(app.getFileStreamPath("Podcast31158_cache.dat").exists());
		assertFalse(cache().hasCachedFile(url("held.mp3")));
	}

	@Test
	public void cachedFileIsAlreadyInCacheUntilItVanishes() {
		String uri = url("a.mp3");
		cache().startDownload(uri, false);
		host.settle();
		// startDownload returns true for a file that is already cached, and nothing is fetched.
		assertTrue(cache().startDownload(uri, false));
		host.settle();
		assertEquals(CacheItem.Status.READY, cache().getStatus(uri));
		assertEquals(uri, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
		// A single request in total shows that the second call did not download.
		assertEquals(1, (int) hits.get("/a.mp3"));
		// Nothing downloads, so no download notification stays behind.
		assertNull(notification());
		// Removing the file without telling the map makes the next request download it again.
		new File(cache().getFilePath(uri)).delete();
		cache().startDownload(uri, false);
		host.settle();
		assertEquals(2, (int) hits.get("/a.mp3"));
		assertTrue(cache().hasCachedFile(uri));
	}

	@Test
	public void stoppingTheListWhileItsCacheSyncRunsLetsTheSyncFinish() throws Exception {
		ActivityController<Podcast31158> controller = Robolectric.buildActivity(Podcast31158.class).setup();
		host.settle();
		cache().startDownload(url("a.mp3"), false);
		host.settle();
		controller.get().findViewById(R.id.play).performClick();
		host.settle();
		// The vanished file is what the next sync finds and reports through the status listener.
		new File(cache().getFilePath(url("a.mp3"))).delete();
		// Syncs run one after another on a worker, as AsyncTask runs them; the first holds where it
		// finds the vanished file.
		AtomicReference<Throwable> failure = new AtomicReference<>();
		// A single thread runs the syncs in order, and its exception handler records any crash so
		// the test can assert that none happened.
		ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
			Thread thread = new Thread(task);
			thread.setUncaughtExceptionHandler((t, e) -> failure.set(e));
			return thread;
		});
		ShadowPausedAsyncTask.overrideExecutor(worker);
		CountDownLatch found = new CountDownLatch(1), stopped = new CountDownLatch(1);
		AudioCacheMap map = AudioCacheService.findCacheMap("audio_cache.dat");
		// Keeps the service's listener and wraps it, so status changes still reach the service.
		CacheOperations.StatusListener service = map.statusListener;
		map.statusListener = (key, status) -> {
			service.onStatusChanged(key, status);
			// Only the first change made on a worker thread blocks, holding that sync until the
			// list has been stopped.
			if (Looper.myLooper() != Looper.getMainLooper() && found.getCount() > 0) {
				found.countDown();
				try {
					stopped.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		};
		// The restart sets off the sync that finds the vanished file on the worker.
		controller.stop().restart();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(found.await(10, TimeUnit.SECONDS));
		// The cache reloads meanwhile, so the list queues another sync behind it.
		app.startService(new Intent(CACHE + "action.LOAD_CACHE", null, app, AudioCacheService.class));
		host.settle();
		// Stops the list while the first sync is still held on the worker.
		controller.stop();
		// Releases the held sync, which then finishes after the list stopped, along with the
		// queued one.
		stopped.countDown();
		worker.shutdown();
		assertTrue(worker.awaitTermination(10, TimeUnit.SECONDS));
		// Any exception thrown on the worker is stored here.
		assertNull(failure.get());
	}

	@Test
	public void offlineNeitherDownloadsNorDeletes() {
		cache().startDownload(url("a.mp3"), false);
		host.settle();
		// A null active network is how the cache service sees being offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(cache().startDownload(url("b.mp3"), false));
		// Deleting is refused offline too, and the file stays in place.
		assertFalse(cache().deleteCachedFile(url("a.mp3")));
		host.settle();
		assertNull(hits.get("/b.mp3"));
		assertTrue(new File(cache().getFilePath(url("a.mp3"))).exists());
	}

	@Test
	public void htmlAnswerIsRefusedWithAnError() {
		host.launch();
		String uri = url("page.html");
		cache().startDownload(uri, false);
		host.settle();
		assertEquals(CacheItem.Status.ERROR, cache().getStatus(uri));
		// The text/html answer is discarded rather than stored.
		assertFalse(new File(cache().getFilePath(uri)).exists());
		// The list toasts the downloader's own message.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unacceptable content type text/html"));
	}

	@Test
	public void cancelStopsAQueuedDownloadBeforeItIsRequested() {
		// The held download occupies FileDownloader's queue, so b waits behind it.
		cache().startDownload(url("held.mp3"), false);
		cache().startDownload(url("b.mp3"), false);
		host.settleAround(FileDownloader.class);
		cache().cancelDownload(url("b.mp3"));
		host.settleAround(FileDownloader.class);
		release.countDown();
		host.settle();
		assertEquals(CacheItem.Status.CANCELLED, cache().getStatus(url("b.mp3")));
		// b's path was never requested, so the cancel removed it from the queue before any request
		// was made.
		assertNull(hits.get("/b.mp3"));
		assertTrue(cache().hasCachedFile(url("held.mp3")));
	}

	@Test
	public void pastItsSizeTheMapDropsTheLeastRecentlyUsedAndItsFile() throws IOException {
		List<String> deleted = new ArrayList<>();
		// Capacity 2, and a listener that records each eviction as its key and success flag.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
		File a = downloaded(map, "a"), b = downloaded(map, "b");
		// Reading a's status makes a the most recently used, so b is the oldest when c arrives.
		map.getStatus("a");
		downloaded(map, "c");
		assertEquals(Collections.singletonList("b true"), deleted);
		assertFalse(b.exists());
		assertTrue(a.exists());
		assertFalse(map.isCached("b"));
	}

	@Test
	public void savedCacheLoadsInANewProcessWithItsDownloadRequeued() throws IOException {
		String uri = url("a.mp3");
		// A separate cache file name keeps this test's map apart from the list's.
		cache().switchCacheFile("t.dat");
		host.settle();
		AudioCacheMap map = AudioCacheService.findCacheMap("t.dat");
		File file = downloaded(map, uri);
		// The entry is saved as still downloading at 4200 bytes.
		map.setProgressAndStatus(uri, 4200, CacheItem.Status.DOWNLOADING);
		app.startService(new Intent(CACHE + "action.SAVE_CACHE", null, app, AudioCacheService.class));
		host.settle();
		// A second host clears the statics, so loading t.dat reads only what was saved to storage.
		AppHost next = new AppHost();
		AudioCacheService cache = next.service(AudioCacheService.class);
		cache.switchCacheFile("t.dat");
		next.settle();
		assertTrue(cache.hasCachedFile(uri));
		assertEquals(file.getPath(), cache.getFilePath(uri));
		assertEquals(4200, cache.getProgress(uri));
		// Its downloader died with the old process; queued is what the list's sync restarts.
		assertEquals(CacheItem.Status.QUEUED, cache.getStatus(uri));
	}

	@Test
	public void mergeKeepsADownloadOnlyTheOlderMapKnowsAndTakesTheNewerState() throws IOException {
		AudioCacheMap older = new AudioCacheMap(9, null), newer = new AudioCacheMap(9, null);
		// Only older has a's file; newer has just a progress and a status for a.
		File kept = downloaded(older, "a");
		newer.setProgressAndStatus("a", 7000, CacheItem.Status.PAUSED);
		downloaded(newer, "b");
		// The entries of newer merge into older: the state comes from newer, while older keeps its
		// file path for a.
		older.mergeFrom(newer);
		assertEquals(kept.getPath(), older.getFilePath("a"));
		assertTrue(older.hasCachedFile("a"));
		assertEquals(7000, older.getProgress("a"));
		assertEquals(CacheItem.Status.PAUSED, older.getStatus("a"));
		assertTrue(older.hasCachedFile("b"));
	}
}
