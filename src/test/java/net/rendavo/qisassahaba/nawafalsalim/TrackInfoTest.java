package net.rendavo.qisassahaba.nawafalsalim;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/**
	 * Extra and action names are this prefix plus a short name.
	 */
	private static final String PREFIX = "net.rendavo.qisassahaba.nawafalsalim.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final AppHost host = new AppHost();
	/**
	 * Collects the results the task reports, in arrival order.
	 */
	private final List<StreamInfo> infos = new ArrayList<>();
	/**
	 * Written by the server thread and set by the test before each lookup, so every request sees
	 * the latest status and body.
	 */
	private String agent;
	private int status;
	private String body;

	/** The device's media provider: it keeps the one row inserted and tells its MIME type. */
	public static class MediaProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Every insert gets id 1, which the ringtone test builds into its expected URI.
			return ContentUris.withAppendedId(uri, 1);
		}

		@Override
		public String getType(Uri uri) {
			return "audio/x-wav";
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Looks up the stream's status on a server that answers /7.html with status and body. */
	private StreamInfo lookUp(HttpServer server) {
		// The URL asks for ";stream.mp3", but the server answers with the status only on /7.html,
		// so a parsed result shows that the task fetched that page on the same host and port.
		new RemoteInfoTask((url, info) -> infos.add(info))
				.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
		host.settle();
		// Throws when the callback never ran, and otherwise returns the latest result.
		return infos.get(infos.size() - 1);
	}

	private HttpServer startServer() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			agent = exchange.getRequestHeaders().getFirst("User-Agent");
			byte[] bytes = body.getBytes("UTF-8");
			// Other paths get the same body under a 404.
			boolean page = "/7.html".equals(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(page ? status : 404, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return server;
	}

	@Test
	public void remoteInfoReadsTheServersStatusLine() throws Exception {
		HttpServer server = startServer();
		try {
			status = 200;
			// Seven comma-separated fields, where the last keeps its comma, so everything after
			// the sixth field is the title.
			body = "<html><body>12,1,40,500,33,128,Episode 1, live</body></html>";
			StreamInfo info = lookUp(server);
			assertEquals(12, info.currentListeners);
			assertEquals(1, info.online);
			assertEquals(40, info.peakListeners);
			assertEquals(500, info.maxListeners);
			assertEquals(33, info.uniqueListeners);
			assertEquals(128, info.bitrate);
			assertEquals("Episode 1, live", info.getSongTitle());
			assertTrue(agent.startsWith("Mozilla"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void remoteInfoIsEmptyForGarbageOrAFailedRequest() throws Exception {
		HttpServer server = startServer();
		try {
			status = 200;
			body = "ICY 200 OK garbage";
			// assertSame shows that every failure returns the one shared empty instance: text
			// without commas, a non-numeric field, and a 500 even with a valid body.
			assertSame(StreamInfo.empty(), lookUp(server));
			body = "a,1,2,3,4,5,title";
			assertSame(StreamInfo.empty(), lookUp(server));
			status = 500;
			body = "12,1,40,500,33,128,Episode 1";
			assertSame(StreamInfo.empty(), lookUp(server));
		} finally {
			server.stop(0);
		}
	}

	private List<String> setRingtone(String uri) {
		// Registered under "media" so that MediaStore URIs reach MediaProvider.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		// Records every broadcast with either action, so the list shows both which results were
		// sent and how many.
		List<Intent> heard = host.listen(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
		AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
		builder.file = uri;
		builder.title = "Episode 1";
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", builder.build());
		intent.putExtra(PREFIX + "AUDIO_FOLDER", "audio");
		intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		app.startService(intent);
		// Settling runs the service, so its broadcasts have arrived before they are read.
		host.settle();
		List<String> actions = new ArrayList<>();
		for (Intent broadcast : heard) {
			actions.add(broadcast.getAction());
		}
		return actions;
	}

	@Test
	public void setRingtoneMakesAnAssetTrackTheDefaultRingtone() {
		assertEquals("[" + PREFIX + "RINGTONE_SET]", setRingtone("episode_1.wav").toString());
		// The track is copied into the public ringtones folder, and the copy must not be empty.
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "episode_1.wav");
		assertTrue(copy.length() > 0);
		// MediaProvider's insert always gives id 1, so the default ringtone must be the copy's
		// media URI with that id.
		Uri expected = ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(copy.getPath()), 1);
		assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void setRingtoneOfAMissingTrackIsAnError() {
		// A track that does not exist sends only ERROR, never RINGTONE_SET.
		assertEquals("[" + PREFIX + "ERROR]", setRingtone("missing.wav").toString());
	}
}
