/*
 * Shows one playlist track and plays it from its Play button. onCreate takes the playlist that the
 * list screen left in Podcast31158_PlaylistManager and the TRACK_INDEX extra, and finishes at once
 * when either yields no item, so onPlayClick runs only on a screen that showed an item.
 * onPlayClick builds a play PendingIntent with a fresh request code. In download-and-play mode it
 * hands that intent to AudioCacheService's download action, which plays the track when the
 * download ends; otherwise it sends the intent straight away.
 */
package net.rendavo.qisassahaba.nawafalsalim;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * One track of the podcast: its title and description, and a Play button that follows the
 * default play mode.
 */
public class Podcast31158_Episode extends AndromoActivity {

	/**
	 * Shared by every instance of this screen; only isParentReachable uses it.
	 */
	private static ParentLookup parentLookup = new ParentLookup();

	private Playlist playlist;
	/**
	 * Position of the shown track in playlist, read from TRACK_INDEX; onPlayClick looks the item
	 * up again by it.
	 */
	private int trackIndex;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_001_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.episode_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentLookup.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.podcast_episode);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.episode_activity_title);

		// The list hands its playlist over just before it starts this screen. It is gone when the
		// process was restarted in between, and then there is nothing to show.
		playlist = Podcast31158_PlaylistManager.getLoadedPlaylist();
		// The value is -1 when the extra is missing, and the screen then stays only if getItem
		// returns an item for that index.
		trackIndex = getIntent().getIntExtra("TRACK_INDEX", -1);
		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		if (item == null) {
			finish();
			return;
		}
		((TextView) findViewById(R.id.episode_title)).setText(item.title);
		((TextView) findViewById(R.id.episode_description)).setText(item.description);
	}

	/**
	 * The Play button's android:onClick.
	 */
	public void onPlayClick(View view) {
		AudioItem item = playlist.getItem(trackIndex);
		// RequestIds.next() gives each press its own request code, so the system does not reuse a
		// PendingIntent from an earlier press that carried other extras.
		PendingIntent playIntent = Podcast31158.buildPlayPendingIntent(this, playlist, trackIndex, item.title, RequestIds.next());
		// Only a downloadable track that is not a live stream and is not cached yet is downloaded
		// first; every other case, live streams included, is played at once through playIntent.
		if (PodcastPreferences.getDefaultPlayMode(this) == PlayMode.DOWNLOAD_AND_PLAY
				&& item.isDownloadable() && !item.trackType.isLiveStream() && !isCached(item)) {
			// The same start command that the list sends when no cache service is bound: the cache
			// service plays the track through playIntent once the download is done.
			Intent serviceIntent = new Intent("net.rendavo.qisassahaba.nawafalsalim.AudioCache.action.DOWNLOAD",
					null, getApplicationContext(), AudioCacheService.class);
			serviceIntent.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.FROM_URI", item.uri);
			serviceIntent.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.AUTOPLAY", true);
			serviceIntent.putExtra("net.rendavo.qisassahaba.nawafalsalim.extra.AUTOPLAY_INTENT", playIntent);
			startService(serviceIntent);
			return;
		}
		// send() throws CanceledException when the PendingIntent was cancelled, and the user then
		// gets a toast instead of playback.
		try {
			playIntent.send();
		} catch (PendingIntent.CanceledException e) {
			Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A cached track must be played, not downloaded: for a file already in the cache the cache
	 * service only reports it and does not autoplay. The list's cache file is registered by the
	 * cache service once the list has bound it.
	 */
	private static boolean isCached(AudioItem item) {
		// Null while the cache service has not registered this file; that counts as not cached and
		// leads to a download.
		AudioCacheMap map = AudioCacheService.findCacheMap("audio_cache.dat");
		return map != null && map.hasCachedFile(item.uri);
	}
}
