/*
 * Keeps an ordered track list with a cursor that previous() and advance() move according to the
 * repeat and shuffle modes. PlaylistBuilder assembles a playlist from parallel resource arrays and
 * checks for a cancel between items. Its build() produces a Playlist with no current track.
 * PlaylistLoader writes a playlist as one JSON object in private app storage and reads it back,
 * and a completed load is handed to the Playlist(PlaylistLoader, Context) constructor. The builder
 * and the loader each carry volatile state, so another thread can cancel them mid-work.
 */
package net.rendavo.qisassahaba.nawafalsalim;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor (the current track) and the repeat and shuffle modes
 * that move it. The playlist screen, the playlist manager and AudioService share one instance.
 */
public class Playlist {

	/** Asset folder that holds the shipped tracks. */
	static final String DEFAULT_AUDIO_FOLDER = "audio";

	public enum PlaylistSource {
		MANUAL,
		FILE
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	/**
	 * MANUAL is the user's Next or Prev, AUTOMATIC the end of a track.
	 */
	public enum PlaylistAdvance {
		MANUAL,
		AUTOMATIC
	}

	/**
	 * One unseeded generator is shared by every playlist for shuffle picks, so the order differs
	 * between runs.
	 */
	private static final Random random = new Random();

	public String playlistId;
	public String ownerId;
	public String title;
	public String description;
	public String category;
	public String author;
	public String subtitle;
	public String language;
	public PlaylistSource source = PlaylistSource.MANUAL;
	public String audioFolder = DEFAULT_AUDIO_FOLDER;
	public String playlistFile;
	public long timestamp;
	public List<AudioItem> items;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/**
	 * -1 means no track is chosen yet, and previous and advance both move it to 0 first.
	 * setCurrentIndex does no range check, but getCurrentItem returns null for an index out of
	 * range.
	 */
	private int currentIndex = -1;

	private Playlist() {
	}

	/**
	 * Takes the playlist that the loader read.
	 */
	public Playlist(PlaylistLoader loader, Context context) {
		// loader.playlist is null until a load reaches DONE, so this constructor needs a loader
		// that completed or was created with a playlist.
		Playlist loaded = loader.playlist;
		playlistId = loaded.playlistId;
		// A file saved without an ownerId falls back to this app's package name, the same owner
		// PlaylistBuilder(Context) uses.
		ownerId = loaded.ownerId != null ? loaded.ownerId : context.getPackageName();
		title = loaded.title;
		description = loaded.description;
		category = loaded.category;
		author = loaded.author;
		subtitle = loaded.subtitle;
		language = loaded.language;
		source = loaded.source;
		audioFolder = loaded.audioFolder;
		playlistFile = loaded.playlistFile;
		timestamp = loaded.timestamp;
		// The loader's item list is shared rather than copied, so a change made through either
		// object shows in both.
		items = loaded.items;
		shuffleMode = loaded.shuffleMode;
		repeatMode = loaded.repeatMode;
		// The cursor is restored as saved, so playback can resume at the same track; playbackState
		// is not saved and stays Stopped.
		currentIndex = loaded.currentIndex;
	}

	/**
	 * Where a shipped track lies in the app's assets: under the audio folder, when there is one.
	 */
	static String assetPath(String audioFolder, String uri) {
		// For example, folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty folder
		// leaves the uri unchanged.
		return audioFolder != null && !audioFolder.isEmpty() ? audioFolder + "/" + uri : uri;
	}

	/**
	 * Whether the playlist is built by the playlist manager (load, expand, save) rather than
	 * inline by the list screen.
	 */
	public static boolean isExpandable(Context context) {
		return context.getResources().getBoolean(R.bool.playlist_is_expandable);
	}

	/**
	 * Playlists live in memory as soon as they are built or loaded: nothing to wait for.
	 */
	public static void ensureLoaded() {
	}

	/**
	 * Two playlists match when they are the same list of the same owner, whatever their tracks.
	 */
	public boolean matches(Playlist other) {
		return other != null && CompareUtils.equal(playlistId, other.playlistId)
				&& CompareUtils.equal(ownerId, other.ownerId);
	}

	public int size() {
		// A null item list counts as empty, so every index check below holds for a playlist
		// without items.
		return items != null ? items.size() : 0;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentItem(int index) {
		// The -1 test keeps a caller's -1 (not found) from matching an unset cursor.
		return index != -1 && index == currentIndex;
	}

	public String getUriAt(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * A linear scan that returns the first match, so duplicate uris resolve to the earliest; a
	 * null uri finds the first item whose uri is null.
	 */
	public int indexOfUri(String uri) {
		for (int i = 0; i < size(); i++) {
			if (CompareUtils.equal(uri, items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves the cursor back one track. At the first track it wraps to the last only when all
	 * tracks repeat. Returns false when the cursor did not move.
	 */
	public boolean previous() {
		int size = size();
		if (size == 0) {
			return false;
		}
		// Trace with 3 tracks: index 2 goes to 1, and an unset -1 goes to 0. Index 0 goes to 2
		// under ALL_TRACKS; otherwise it stays and the method returns false.
		if (currentIndex > 0) {
			currentIndex--;
		} else if (currentIndex == -1) {
			currentIndex = 0;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = size - 1;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Moves the cursor to the track to play next. A finished track (AUTOMATIC) plays again when
	 * one track repeats; the user's Next always moves on. Shuffle picks another track at random.
	 * Past the last track the cursor wraps only when all tracks repeat. Returns false when there
	 * is nothing more to play; the cursor then stays where it was.
	 */
	public boolean advance(PlaylistAdvance how) {
		int size = size();
		if (size == 0) {
			return false;
		}
		// An unset cursor starts at the first track, even under shuffle.
		if (currentIndex == -1) {
			currentIndex = 0;
			return true;
		}
		// Returns true without moving, so the caller replays the same index.
		if (how == PlaylistAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
			// Picks uniformly among the other size - 1 tracks by skipping the current one. With 5
			// tracks at index 2, nextInt(4) gives 0 to 3, and 2 or 3 become 3 or 4, so 2 is never
			// picked again. Shuffle always returns true, so it never ends the list by itself.
			int next = random.nextInt(size - 1);
			currentIndex = next >= currentIndex ? next + 1 : next;
			return true;
		}
		// A single-track list under shuffle also lands here: it ends unless all tracks repeat, in
		// which case it wraps to 0 again.
		if (currentIndex + 1 < size) {
			currentIndex++;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Builds a playlist, and fills it from the track resource arrays (withEntries). The playlist
	 * manager may cancel a build from another thread.
	 */
	public static class PlaylistBuilder {

		public enum ExpandState {
			IDLE,
			CANCELLED,
			DONE
		}

		public enum State {
			PENDING,
			RUNNING,
			DONE,
			CANCELLED
		}

		public String playlistId;
		public String ownerId;
		public String title;
		public String description;
		public String category;
		public String author;
		public String subtitle;
		public String language;
		public PlaylistSource source = PlaylistSource.MANUAL;
		public String audioFolder = DEFAULT_AUDIO_FOLDER;
		public String playlistFile;
		public long timestamp;
		public List<AudioItem> items;
		public ShuffleMode shuffle = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/**
		 * Both fields are volatile because cancel() runs on another thread while withEntries
		 * loops; either one set to CANCELLED stops the loop.
		 */
		public volatile ExpandState expandState = ExpandState.IDLE;
		public volatile State state = State.PENDING;

		public PlaylistBuilder(Context context) {
			this(null, context.getPackageName());
		}

		public PlaylistBuilder(String playlistId, String ownerId) {
			this.playlistId = playlistId;
			this.ownerId = ownerId;
		}

		/**
		 * One item for each entry, when the four arrays exist and have one length; otherwise no
		 * items. A cancel stops the loop and leaves the timestamp unset.
		 */
		public PlaylistBuilder withEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = State.RUNNING;
			// Cleared first, so missing or mismatched arrays yield no items rather than a previous
			// call's.
			items = null;
			if (files != null && titles != null && descriptions != null && types != null
					&& files.length == titles.length && files.length == descriptions.length
					&& files.length == types.length) {
				items = new ArrayList<>(files.length);
				for (int i = 0; i < files.length; i++) {
					// A cancel returns with the tracks added so far still in items, and state
					// stays CANCELLED; build() would still include those tracks.
					if (isStopped()) {
						return this;
					}
					AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
					itemBuilder.file = files[i];
					itemBuilder.title = titles[i];
					itemBuilder.description = descriptions[i];
					// valueOf throws IllegalArgumentException for a string that names no TrackType
					// exactly, which ends the whole build.
					itemBuilder.trackType = AudioItem.TrackType.valueOf(types[i]);
					items.add(itemBuilder.build());
				}
			}
			// Also reached when the arrays were unusable, so an empty build still counts as DONE
			// with a fresh timestamp.
			timestamp = System.currentTimeMillis();
			expandState = ExpandState.DONE;
			state = State.DONE;
			return this;
		}

		/**
		 * Sets both fields, so a caller that reads only state or only expandState still sees the
		 * cancel.
		 */
		public void cancel() {
			expandState = ExpandState.CANCELLED;
			state = State.CANCELLED;
		}

		public boolean isStopped() {
			return state == State.CANCELLED || expandState == ExpandState.CANCELLED;
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.playlistId = playlistId;
			playlist.ownerId = ownerId;
			playlist.title = title;
			playlist.description = description;
			playlist.category = category;
			playlist.author = author;
			playlist.subtitle = subtitle;
			playlist.language = language;
			playlist.source = source;
			playlist.audioFolder = audioFolder;
			playlist.playlistFile = playlistFile;
			playlist.timestamp = timestamp;
			// A builder that never got items yields an empty list, so a built playlist never has
			// null items.
			playlist.items = items != null ? items : new ArrayList<AudioItem>();
			playlist.shuffleMode = shuffle;
			playlist.repeatMode = repeatMode;
			// currentIndex is not copied and stays -1, so a built playlist starts with no current
			// track.
			return playlist;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's private files.
	 */
	public static class PlaylistLoader {

		public enum State {
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		public volatile State state = State.PENDING;
		/** When the file was saved, in milliseconds since the epoch. */
		public long loadTime;
		/**
		 * Set by the constructor for saving, or by a load that reached DONE.
		 */
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isStopped() {
			return state == State.CANCELLED;
		}

		/**
		 * A missing file throws FileNotFoundException; an unreadable one IOException.
		 */
		public void load(Context context, String filename) throws IOException {
			state = State.RUNNING;
			InputStream in = context.openFileInput(filename);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					// A cancel between reads returns with nothing parsed, leaving playlist
					// unchanged.
					if (isStopped()) {
						return;
					}
					bytes.write(buffer, 0, count);
				}
				// The whole file is read into memory and then decoded as UTF-8, which matches how
				// save writes it.
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				Playlist loaded = new Playlist();
				loaded.playlistId = json.optString("playlistId", null);
				loaded.ownerId = json.optString("ownerId", null);
				loaded.title = json.optString("title", null);
				loaded.description = json.optString("description", null);
				loaded.category = json.optString("category", null);
				loaded.author = json.optString("author", null);
				loaded.subtitle = json.optString("subtitle", null);
				loaded.language = json.optString("language", null);
				// Fields read with get (source, timestamp, the modes, currentIndex, items,
				// trackType, savedAt) are required: a missing one throws JSONException and sets
				// FAILED. Fields read with optString become null when absent.
				loaded.source = PlaylistSource.valueOf(json.getString("source"));
				loaded.audioFolder = json.optString("audioFolder", null);
				loaded.playlistFile = json.optString("playlistFile", null);
				loaded.timestamp = json.getLong("timestamp");
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.currentIndex = json.getInt("currentIndex");
				JSONArray array = json.getJSONArray("items");
				loaded.items = new ArrayList<>(array.length());
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					loaded.items.add(new AudioItem(item.optString("uri", null), item.optString("title", null),
							item.optString("description", null), item.optString("artist", null),
							item.optString("album", null), item.optString("date", null),
							AudioItem.TrackType.valueOf(item.getString("trackType"))));
				}
				// A cancel that arrives during parsing still discards the result, so a cancelled
				// load never replaces playlist.
				if (!isStopped()) {
					playlist = loaded;
					loadTime = json.getLong("savedAt");
					state = State.DONE;
				}
			} catch (JSONException | IllegalArgumentException e) {
				// IllegalArgumentException comes from valueOf on an unknown enum name; both kinds
				// are rethrown as IOException.
				state = State.FAILED;
				throw new IOException("Unreadable playlist file " + filename, e);
			} finally {
				in.close();
			}
		}

		public void save(Context context, String filename) throws IOException {
			// playlist must already be set, through the PlaylistLoader(Playlist) constructor or an
			// earlier load.
			state = State.RUNNING;
			try {
				JSONObject json = new JSONObject();
				// org.json drops a key whose value is null, which is why load reads these fields
				// with optString and a null default.
				json.put("playlistId", playlist.playlistId);
				json.put("ownerId", playlist.ownerId);
				json.put("title", playlist.title);
				json.put("description", playlist.description);
				json.put("category", playlist.category);
				json.put("author", playlist.author);
				json.put("subtitle", playlist.subtitle);
				json.put("language", playlist.language);
				json.put("source", playlist.source.name());
				json.put("audioFolder", playlist.audioFolder);
				json.put("playlistFile", playlist.playlistFile);
				json.put("timestamp", playlist.timestamp);
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("currentIndex", playlist.currentIndex);
				JSONArray array = new JSONArray();
				for (int i = 0; i < playlist.size(); i++) {
					AudioItem item = playlist.items.get(i);
					JSONObject entry = new JSONObject();
					entry.put("uri", item.uri);
					entry.put("title", item.title);
					entry.put("description", item.description);
					entry.put("artist", item.artist);
					entry.put("album", item.album);
					entry.put("date", item.date);
					entry.put("trackType", item.trackType.name());
					array.put(entry);
				}
				json.put("items", array);
				// savedAt records the write time and is read back into loadTime, while timestamp
				// keeps the playlist's own build time.
				json.put("savedAt", System.currentTimeMillis());
				FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				state = State.DONE;
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException("Unable to write playlist file " + filename, e);
			}
		}
	}
}
