/*
 * Fetches a Shoutcast status page in the background and turns it into a StreamInfo for the
 * listener handed to MetadataTask. doInBackground builds the status URL from the stream URL's
 * scheme, host and port. It then reads a bounded part of the body and passes it to parse, which
 * strips tags and splits the seven comma-separated fields.
 */
package net.rendavo.qisassahaba.nawafalsalim;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * Reads a Shoutcast server's status page, /7.html next to the stream, whose body is
 * "CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE". Any failure yields
 * StreamInfo.empty(), which the track info dialog shows as "no stream status".
 */
public class RemoteInfoTask extends MetadataTask<String> {

	private static final int TIMEOUT_MS = 5000;
	private static final int MAX_BYTES = 16384;

	public RemoteInfoTask(MetadataLoadedListener listener) {
		super(listener);
	}

	@Override
	protected StreamInfo doInBackground(String... params) {
		// Stored in the inherited url field; with no parameter it stays null, new URI(null)
		// throws, and the catch below returns the empty result.
		url = params.length > 0 ? params[0] : null;
		HttpURLConnection connection = null;
		try {
			URI stream = new URI(url);
			String port = stream.getPort() != -1 ? ":" + stream.getPort() : "";
			URL statusUrl = new URL(stream.getScheme() + "://" + stream.getHost() + port + "/7.html");
			connection = (HttpURLConnection) statusUrl.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// Shoutcast v1 answers other user agents with the audio stream instead of the page.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return StreamInfo.empty();
			}
			return parse(readBody(connection.getInputStream()));
		} catch (Exception e) {
			// Malformed URIs, network errors and garbage pages all mean "no status".
			return StreamInfo.empty();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** Bounded, so a server that streams audio here cannot keep the task reading forever. */
	private String readBody(InputStream in) throws Exception {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// The limit is checked before each read, so the body can exceed MAX_BYTES by less than
			// one 4096-byte buffer. Cancelling stops the reading, and the partial body is still
			// parsed.
			while (out.size() < MAX_BYTES && !isCancelled() && (n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	static StreamInfo parse(String html) {
		// The limit of 7 keeps commas inside the song title: "5,1,9,100,4,128,A, B" gives the
		// title "A, B". Fewer than seven fields means the page was not a status line.
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return StreamInfo.empty();
		}
		StreamInfo info = new StreamInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			// The second field, STATUS, goes into online.
			info.online = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return StreamInfo.empty();
		}
		info.setSongTitle(fields[6].trim());
		return info;
	}
}
