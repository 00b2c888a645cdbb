/*
 * A queued background service: each start intent names a source uri, a target path, an Accept
 * header and a list of refused MIME types. onStartCommand runs on the main thread and records
 * cancels in a shared set before the intent is queued. onHandleIntent then downloads one request
 * at a time on the worker thread and reports through local broadcasts: DOWNLOADING, then PROGRESS,
 * and finally DOWNLOADED, CANCELLED or ERROR.
 */
package net.rendavo.qisassahaba.nawafalsalim;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads one uri per request, in the order requested. Every broadcast carries the request's
 * extras back, so the cache service knows which cache file and which autoplay they belong to.
 */
public class FileDownloader extends IntentService {

	private static final String EXTRA = "net.rendavo.qisassahaba.nawafalsalim.extra.";
	private static final String BROADCAST = "net.rendavo.qisassahaba.nawafalsalim.FileDownloader.broadcast.";
	private static final String ACTION_CANCEL = "net.rendavo.qisassahaba.nawafalsalim.FileDownloader.action.CANCEL";
	/**
	 * This is the minimum gap between PROGRESS broadcasts, measured on the uptime clock; without
	 * it a fast link would broadcast once per 16 KiB buffer.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	/**
	 * Filled on the main thread, where a cancel arrives at once instead of waiting behind the
	 * downloads in the queue; the worker looks here before a download and between reads.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent carries no uri to mark; it is still handed on, and onHandleIntent ignores
		// it.
		if (intent != null) {
			String uri = intent.getStringExtra(EXTRA + "FROM_URI");
			// A new request outweighs an earlier cancel that found nothing to stop.
			if (ACTION_CANCEL.equals(intent.getAction())) cancelled.add(uri);
			else cancelled.remove(uri);
		}
		// The cancel is queued as well, only so that the service stops itself once idle.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
		String uri = intent.getStringExtra(EXTRA + "FROM_URI");
		File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		// A cancel that arrived while this request waited in the queue ends it before any
		// connection opens; remove also clears the mark for that uri.
		if (cancelled.remove(uri)) {
			send(reply("CANCELLED", intent));
			return;
		}
		String result = "DOWNLOADED";
		String message = null;
		HttpURLConnection connection = null;
		OutputStream out = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			// The limits are 15 s to connect and 30 s between bytes; a stall past either throws an
			// IOException, and the request ends as ERROR.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			// Any status outside 2xx is thrown before the file is opened, so nothing is written;
			// for example 404 / 100 is 4, not 2.
			if (code / 100 != 2) throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
			// A server that answers with a page (a login or an error) must not end up as audio.
			String type = connection.getContentType();
			List<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (type != null && refused != null
					&& refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException("Unacceptable content type " + type + ": " + uri);
			}
			// getContentLength gives -1 when the server sends no length, and that -1 is passed on
			// in TOTAL_BYTES.
			long total = connection.getContentLength();
			send(reply("DOWNLOADING", intent));
			InputStream in = connection.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[16384];
			// The first read reports at once, then at most one PROGRESS per interval.
			long done = 0, reported = -PROGRESS_INTERVAL_MILLIS;
			// reported starts one interval in the past, so now - reported is at least 250 on the
			// first pass.
			for (int n; (n = in.read(buffer)) != -1; ) {
				// The cancel is checked before writing, so the buffer just read is never written;
				// the partial file is deleted below.
				if (cancelled.remove(uri)) {
					result = "CANCELLED";
					break;
				}
				out.write(buffer, 0, n);
				done += n;
				long now = SystemClock.uptimeMillis();
				if (now - reported >= PROGRESS_INTERVAL_MILLIS) {
					reported = now;
					send(reply("PROGRESS", intent).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
				}
			}
		} catch (IOException | RuntimeException e) {
			// RuntimeException: a FROM_URI that is no http(s) URL fails the cast above.
			result = "ERROR";
			message = e.getMessage();
		} finally {
			// A failing close turns even a finished read loop into ERROR, overriding DOWNLOADED or
			// CANCELLED.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					result = "ERROR";
					message = e.getMessage();
				}
			}
			if (connection != null) connection.disconnect();
		}
		// Only a file this request began to write is removed; a refused answer leaves the disk alone.
		if (out != null && !result.equals("DOWNLOADED")) file.delete();
		Intent reply = reply(result, intent);
		if (message != null) reply.putExtra(EXTRA + "ERROR_MESSAGE", message);
		send(reply);
	}

	private static Intent reply(String what, Intent request) {
		// putExtras copies every request extra, FROM_URI and TO_PATH included, so each reply
		// identifies its request.
		return new Intent(BROADCAST + what).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
