/*
 * Holds the parsed status fields of a stream server; songTitle is never null, because the setter
 * turns null into an empty string.
 */
package net.rendavo.qisassahaba.nawafalsalim;

/**
 * The status line of a live stream's server. Tracks that have none get the shared empty()
 * instance, which callers recognise by identity.
 */
public class StreamInfo {

	/**
	 * Every empty() call returns this one object, and its counts stay 0 unless a caller writes to
	 * its public fields.
	 */
	private static final StreamInfo EMPTY = new StreamInfo();

	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private String songTitle = "";

	public static StreamInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}

	void setSongTitle(String songTitle) {
		this.songTitle = songTitle != null ? songTitle : "";
	}
}
