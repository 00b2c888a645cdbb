/*
 * An immutable track record holding a uri, display texts and a TrackType that decides how the
 * player opens it. Identity goes by type and uri through isSameAs, while equality also compares
 * the texts. The Parcel form writes the fields in a fixed order that CREATOR reads back.
 */
package net.rendavo.qisassahaba.nawafalsalim;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable, because it travels in saved instance state and in intent
 * extras.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where a track comes from. The names are the values of the track-type resource arrays.
	 */
	public enum TrackType {
		/** A file shipped in the app's assets, under the playlist's audio folder. */
		ASSET,
		/** A file on the device, named by its path. */
		LOCAL,
		/** A file on a server, streamed or downloaded into the audio cache. */
		REMOTE,
		/** A live stream: it can be played but never downloaded. */
		LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	/**
	 * The fields are set directly and copied by build; a null trackType becomes ASSET in the
	 * constructor.
	 */
	public static class AudioItemBuilder {
		public String file;
		public String title;
		public String description;
		public String artist;
		public String album;
		public String date;
		public TrackType trackType = TrackType.ASSET;

		public AudioItem build() {
			return new AudioItem(file, title, description, artist, album, date, trackType);
		}
	}

	/**
	 * A single shared instance, which works because every field is final.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", null, null, null, TrackType.ASSET);

	public final String uri;
	public final String title;
	public final String description;
	public final String artist;
	public final String album;
	public final String date;
	public final TrackType trackType;

	AudioItem(String uri, String title, String description, String artist, String album, String date,
			TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.artist = artist;
		this.album = album;
		this.date = date;
		// Null means ASSET, so the type is never null and its name can always be parcelled.
		this.trackType = trackType != null ? trackType : TrackType.ASSET;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * Remote tracks, live streams included, come from a server and may go through the cache.
	 */
	public boolean isDownloadable() {
		return trackType == TrackType.REMOTE || trackType == TrackType.LIVE_STREAM;
	}

	public boolean isLocal() {
		return trackType == TrackType.LOCAL;
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/**
	 * The same track is the same source: type and URI, whatever the titles say.
	 */
	public boolean isSameAs(AudioItem other) {
		// Two items with the same uri but different types are not the same track.
		return other != null && trackType == other.trackType && CompareUtils.equal(uri, other.uri);
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		// A null first track is never the same as anything, not even another null.
		return a != null && a.isSameAs(b);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return isSameAs(other) && CompareUtils.equal(title, other.title)
				&& CompareUtils.equal(description, other.description) && CompareUtils.equal(artist, other.artist)
				&& CompareUtils.equal(album, other.album) && CompareUtils.equal(date, other.date);
	}

	@Override
	public int hashCode() {
		// Only the uri is used: equal items share a uri and so share a hash, while items that
		// differ only in texts or type collide.
		return uri != null ? uri.hashCode() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order of these writes must match the order of the reads in CREATOR.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(date);
		out.writeString(trackType.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// valueOf rebuilds the enum from its name, and the constructor receives the strings in
			// the order they were written.
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), TrackType.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
