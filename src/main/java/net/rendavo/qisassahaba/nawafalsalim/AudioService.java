/*
 * Drives one MediaPlayer through a playlist. A PLAY intent picks a track, and startTrack releases
 * the old player, opens the asset, local file, cached download or remote uri, and calls
 * prepareAsync; onPrepared applies the pending seek and starts playback, and onCompletion advances
 * the list. Every state change goes through setState, which mirrors it into the playlist, keeps
 * the service in the foreground while a track is loaded and not stopped, and broadcasts
 * STATE_CHANGED. Positions and statuses are written to the audio cache map, so a track resumes
 * where it stopped.
 */
package net.rendavo.qisassahaba.nawafalsalim;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind it to read its state and
 * start it with the actions below to drive it; what it does comes back as local broadcasts.
 */
public class AudioService extends Service {

	public enum PlaybackState {
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	private static final String ACTION = "net.rendavo.qisassahaba.nawafalsalim.audio.action.";
	private static final String EXTRA = "net.rendavo.qisassahaba.nawafalsalim.extra.";
	private static final String BROADCAST = "net.rendavo.qisassahaba.nawafalsalim.broadcast.";
	/**
	 * The audio cache file that the list screen switches the cache service to. The map is reached
	 * through the cache service's static registry, as the cache service is bound by the screen, not
	 * by this service.
	 */
	private static final String CACHE_FILE = "audio_cache.dat";

	/**
	 * The running instance, so the playlist manager's worker can hand playlists over without
	 * binding.
	 */
	private static volatile AudioService instance;

	/**
	 * Taken from the PLAY intent when it carries one, otherwise kept, and sent with every
	 * STATE_CHANGED.
	 */
	public int playerType;
	private boolean active;
	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	/** The track loaded in player. */
	private AudioItem track;
	/**
	 * True between onPrepared and release; only then is the player asked for its position or told
	 * to seek.
	 */
	private boolean prepared;
	/**
	 * True when the source is the remote uri itself rather than an asset, a local file or a cached
	 * download; reaching Playing then records STREAMING instead of PLAYING.
	 */
	private boolean streaming;
	/** Where playback starts once the player is prepared. */
	private int pendingSeek;
	private LocalBroadcastManager broadcastManager;
	private BroadcastReceiver loadReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Set before any intent is handled and cleared first in onDestroy, which bounds when
		// static callers can reach this service.
		instance = this;
		// The channel id "audio_player" must match the id given to the notification builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
					"audio_player", getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public void onDestroy() {
		instance = null;
		// A load still waiting when the service ends is abandoned by dropping its receiver.
		if (loadReceiver != null) {
			broadcastManager.unregisterReceiver(loadReceiver);
			loadReceiver = null;
		}
		// Records the position as STOPPED before the player goes; setState then leaves the
		// foreground and tells the screens.
		halt(CacheItem.Status.STOPPED);
		setState(PlaybackState.Stopped);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// An intent with no action, or with an unknown one, changes nothing.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			play(intent);
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			halt(CacheItem.Status.STOPPED);
			setState(PlaybackState.Stopped);
			// The state is set before stopSelf, so the screens receive a final STATE_CHANGED.
			stopSelf();
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.previous()) {
				// -1 means no explicit position, so the track starts where the cache last recorded
				// it.
				startTrack(-1, null);
			}
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.advance(Playlist.PlaylistAdvance.MANUAL)) {
				startTrack(-1, null);
			}
		}
		// START only creates the service.
		return START_NOT_STICKY;
	}

	// region Members that the screens call

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			// The list takes on the current state at once instead of waiting for the next change.
			playlist.playbackState = state;
		}
	}

	/**
	 * The track in the player, or the playlist's current track while none is loaded.
	 */
	public AudioItem getCurrentItem() {
		// While a player exists, the loaded track is what plays, even if the list's current index
		// has moved since.
		if (player != null) {
			return track;
		}
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public boolean hasTrack() {
		return getCurrentItem() != null;
	}

	public String getTrackTitle() {
		AudioItem item = getCurrentItem();
		return item != null ? item.title : getString(R.string.no_track);
	}

	/**
	 * Before the player is prepared, the position it will start at.
	 */
	public int getPosition() {
		if (player == null) {
			return -1;
		}
		// Example: a track started with seekTo 30000 reports 30000 until it is prepared, then the
		// player's live position.
		return prepared ? player.getCurrentPosition() : pendingSeek;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStreaming() {
		return player != null && streaming;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public void seekTo(int position) {
		if (player == null) {
			return;
		}
		if (prepared) {
			player.seekTo(position);
		} else {
			pendingSeek = position;
		}
		// The broadcast carries the requested position, whether it was applied now or deferred.
		Intent intent = broadcast("POSITION_CHANGED");
		intent.putExtra(EXTRA + "SEEK_POSITION", position);
		broadcastManager.sendBroadcast(intent);
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public void setShuffleMode(Playlist.ShuffleMode shuffleMode) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * An expanded playlist replaces the running service's instance of the same list, so the
	 * service does not go on playing from a list that the screens have dropped.
	 */
	public static void updatePlaylist(Playlist expanded) {
		AudioService service = instance;
		// Only a list that matches the one being played is taken; any other list is ignored.
		if (service != null && expanded != null && expanded.matches(service.playlist)) {
			// Carried over before the swap, so the new instance already points at the playing
			// track and state when it becomes current.
			service.carryOver(expanded);
			service.playlist = expanded;
		}
	}

	/**
	 * A freshly loaded playlist shows what the running service does with the same list.
	 */
	public static void showPlaybackState(Playlist loaded) {
		AudioService service = instance;
		if (service != null && loaded != null && loaded.matches(service.playlist)) {
			service.carryOver(loaded);
		}
	}

	// endregion

	/**
	 * The index is found by URI, as a new instance of the list may order its tracks differently.
	 */
	private void carryOver(Playlist other) {
		AudioItem current = getCurrentItem();
		if (current != null) {
			// Example: a playing track at index 2 of the old list and index 5 of the new one makes
			// 5 current; a uri that is not in the new list leaves that list's index as it was.
			int index = other.indexOfUri(current.uri);
			if (index != -1) {
				other.setCurrentIndex(index);
			}
		}
		other.playbackState = state;
	}

	private void play(Intent intent) {
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		int seekTo = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
		String title = intent.getStringExtra(EXTRA + "TITLE");
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
			// Started from a PendingIntent for a list that this service does not hold: the
			// playlist manager loads it first.
			loadPlaylistAndPlay(intent);
			return;
		}
		if (playlist == null) {
			return;
		}
		if (index < 0) {
			// A negative index means the list's current track, or the first one when none is
			// current.
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		// The same index and the same source as the loaded track means resuming rather than
		// restarting.
		if (player != null && index == playlist.getCurrentIndex() && item.isSameAs(track)) {
			// The loaded track goes on from where it is.
			if (seekTo >= 0) {
				seekTo(seekTo);
			}
			// Only a paused track resumes; a playing or preparing one just takes the seek.
			if (state == PlaybackState.Paused) {
				if (prepared) {
					player.start();
					setState(PlaybackState.Playing);
				} else {
					// Not yet prepared, so marking it Preparing lets onPrepared start it.
					setState(PlaybackState.Preparing);
				}
			}
			return;
		}
		playlist.setCurrentIndex(index);
		startTrack(seekTo, title);
	}

	private void loadPlaylistAndPlay(final Intent playIntent) {
		PendingIntent loadIntent = playIntent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
		String prefix = playIntent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
		if (loadIntent == null || prefix == null) {
			return;
		}
		// Only one load waits at a time, and a newer request replaces the older receiver.
		if (loadReceiver != null) {
			broadcastManager.unregisterReceiver(loadReceiver);
		}
		loadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Playlist loaded = Podcast31158_PlaylistManager.getLoadedPlaylist();
				// The receiver stays registered until a broadcast arrives with a loaded list.
				if (loaded == null) {
					return;
				}
				broadcastManager.unregisterReceiver(this);
				loadReceiver = null;
				setPlaylist(loaded);
				// The id goes, so a file that holds another list cannot send the load again.
				playIntent.removeExtra(EXTRA + "PLAYLIST_ID");
				play(playIntent);
			}
		};
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(loadReceiver, filter);
		try {
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			broadcastError(getString(R.string.error_no_playlist));
		}
	}

	/**
	 * Starts the playlist's current track, at seekTo or, when that is negative, where the audio
	 * cache says it stopped.
	 */
	private void startTrack(int seekTo, String title) {
		AudioItem item = playlist.getCurrentItem();
		if (item == null) {
			return;
		}
		// The previous track's position is recorded as STOPPED and its player released before a
		// new one is made.
		halt(CacheItem.Status.STOPPED);
		AudioCacheMap cache = AudioCacheService.findCacheMap(CACHE_FILE);
		// Set before the source is opened, so that fail names this track.
		track = item;
		// Example: seekTo -1 with 42000 recorded for the uri starts at 42000; with no cache map
		// the track starts at 0.
		pendingSeek = seekTo >= 0 ? seekTo : (cache != null ? cache.getProgress(item.uri) : 0);
		streaming = false;
		player = new MediaPlayer();
		player.setOnPreparedListener(preparedListener);
		player.setOnCompletionListener(completionListener);
		player.setOnErrorListener(errorListener);
		try {
			if (item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(Playlist.assetPath(playlist.audioFolder, item.uri));
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else if (item.isLocal()) {
				player.setDataSource(item.uri);
			} else if (cache != null && cache.hasCachedFile(item.uri) && new File(cache.getFilePath(item.uri)).exists()) {
				player.setDataSource(cache.getFilePath(item.uri));
			} else {
				streaming = true;
				player.setDataSource(item.uri);
			}
		} catch (IOException | RuntimeException e) {
			// Any source that cannot be opened stops playback with an error message that names the
			// track.
			fail();
			return;
		}
		// Preparing is set before prepareAsync, so onPrepared finds it and starts playback.
		setState(PlaybackState.Preparing);
		broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
		Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
		// A title given by the caller replaces the track's own only in the now-playing text; the
		// notification keeps the track title.
		text.putExtra(EXTRA + "TITLE", title != null ? title : item.title);
		broadcastManager.sendBroadcast(text);
		player.prepareAsync();
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			// From Playing the player is paused; from Paused or Stopped the method returns with no
			// broadcast.
			player.pause();
		} else if (state != PlaybackState.Preparing) {
			return;
		}
		// Paused while preparing, the track stays paused once prepared.
		setState(PlaybackState.Paused);
		// While preparing, getPosition gives the pending seek, so the planned start position is
		// what gets recorded.
		record(getPosition(), CacheItem.Status.PAUSED);
	}

	/**
	 * Records where the loaded track stopped and lets the player go. The state is the caller's.
	 */
	private void halt(CacheItem.Status status) {
		if (player == null) {
			return;
		}
		// Read before release, because getPosition gives -1 once player is null.
		record(getPosition(), status);
		player.release();
		player = null;
		prepared = false;
	}

	private void record(int position, CacheItem.Status status) {
		AudioCacheMap cache = AudioCacheService.findCacheMap(CACHE_FILE);
		if (cache != null && track != null) {
			cache.setProgressAndStatus(track.uri, Math.max(position, 0), status);
		}
	}

	private void fail() {
		String name = track != null ? track.title : getString(R.string.no_track);
		// No position is recorded here, so the cache keeps what it already had for this track.
		if (player != null) {
			player.release();
			player = null;
			prepared = false;
		}
		setState(PlaybackState.Stopped);
		broadcastError(getString(R.string.audio_error_playing, name));
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		if (track != null && newState == PlaybackState.Playing) {
			AudioCacheMap cache = AudioCacheService.findCacheMap(CACHE_FILE);
			if (cache != null) {
				// Only the move into Playing sets the cache status here; halt and pause record the
				// other statuses.
				cache.setStatus(track.uri, streaming ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
			}
		}
		// In the foreground from a track's start until playback stops, so that it plays on after the
		// screens are left: from Android 8 the system stops a background service.
		if (newState == PlaybackState.Stopped) {
			stopForeground(true);
		} else if (track != null) {
			startForeground(R.id.audio_player_notification, buildNotification());
		}
		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		broadcastManager.sendBroadcast(intent);
	}

	/** Shows the track's title; a tap opens the list. */
	private Notification buildNotification() {
		Intent open = new Intent(this, Podcast31158.class).putExtra("fromNotification", true);
		// Built on the "audio_player" channel created in onCreate; the ongoing flag keeps it from
		// being swiped away.
		return new NotificationCompat.Builder(getApplicationContext(), "audio_player")
				.setContentTitle(track.title)
				.setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}

	private void broadcastError(String message) {
		Intent intent = broadcast("ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}

	private static Intent broadcast(String name) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			prepared = true;
			// A pending seek of 0 needs no seek, since a prepared player starts at the beginning.
			if (pendingSeek > 0) {
				mp.seekTo(pendingSeek);
			}
			// A track paused while preparing is left prepared but not started, and play later
			// starts it.
			if (state == PlaybackState.Preparing) {
				mp.start();
				setState(PlaybackState.Playing);
			}
		}
	};

	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// The finished track is recorded at 0, so its next play starts from the beginning.
			record(0, CacheItem.Status.STOPPED);
			player.release();
			player = null;
			prepared = false;
			// AUTOMATIC marks this as an end-of-track advance; when the list gives no next track,
			// playback stops.
			if (playlist != null && playlist.advance(Playlist.PlaylistAdvance.AUTOMATIC)) {
				startTrack(-1, null);
			} else {
				setState(PlaybackState.Stopped);
			}
		}
	};

	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Handled here, so the player does not also report a completion.
			fail();
			return true;
		}
	};
}
