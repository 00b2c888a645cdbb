/*
 * Each request arrives as an Intent whose action is the shared prefix plus LOAD, EXPAND, SAVE or
 * CANCEL. onHandleIntent handles it on the worker thread and routes LOAD to loadPlaylist and SAVE
 * to savePlaylist; EXPAND builds a larger playlist from string-array resources and can save it
 * afterwards. Each step goes through setStatus, which updates the status field and the preference
 * file, and each outcome is reported by a local broadcast. The static loadedPlaylist passes
 * results from one request to the next: LOAD or EXPAND sets it, and EXPAND or SAVE reads it.
 * CANCEL works through onStartCommand on the main thread, which flags the current loader or
 * expander as it runs.
 */
package net.rendavo.qisassahaba.nawafalsalim;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves one process-wide playlist. Each step's status is
 * also stored in shared preferences, so the static getStatus and isExpanding helpers can query
 * it without binding to the service.
 */
public class Podcast31158_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance; it holds the playlist published by the last
	 * successful LOAD or EXPAND.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * error broadcasts send its name, so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared, so every later request on this
	 * instance takes its cancelled branch.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds whichever loader is running, for loading or for saving, so that onStartCommand and
	 * onDestroy can mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast helper can
	 * rely on it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Podcast31158_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Podcast31158_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the given playlist file.
	 * The loaded playlist is accepted regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// onHandleIntent compares against the same prefix-plus-suffix concatenation, so both must
		// change together.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Podcast31158_PlaylistManager.class);
		intent.putExtra("net.rendavo.qisassahaba.nawafalsalim.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; a LOAD intent without this
		// extra gets one day instead.
		intent.putExtra("net.rendavo.qisassahaba.nawafalsalim.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getActionPrefix() {
		// The trailing dot is cut off to form the preference file name used by getStatus and
		// saveStatus.
		return "net.rendavo.qisassahaba.nawafalsalim.Podcast31158.PlaylistManager.";
	}

	/**
	 * Returns null if the file is stale, missing or unreadable, or if the loader stopped or
	 * failed; the last two leave the status that the caller set in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the
				// request; for example, with a one-day maxAge of 86,400,000 ms, a loadTime
				// 90,000,000 ms earlier counts as stale.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isStopped() && loader.state != Playlist.PlaylistLoader.State.FAILED) {
					long age = now - loader.loadTime;
					// A maxAge of zero or less skips the check; a negative age, meaning a loadTime
					// later than now, also counts as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = new Playlist(loader, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.showPlaybackState(playlist);
				}
			} catch (FileNotFoundException e) {
				// Must come before the IOException catch, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must use the same file name that saveStatus writes to, or readers would always see
		// UNKNOWN.
		SharedPreferences sharedPreferences = wrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			// Turns the enum name that saveStatus stored back into a constant.
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("net.rendavo.qisassahaba.nawafalsalim.PlaylistManager.extra.FILENAME", filename);
		// The local broadcast manager delivers only to receivers inside this app process.
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so callers set the failure status before calling this.
		broadcastIntent.putExtra("net.rendavo.qisassahaba.nawafalsalim.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("net.rendavo.qisassahaba.nawafalsalim.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("net.rendavo.qisassahaba.nawafalsalim.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so static readers see the new status as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and goes straight to
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces loader with one that wraps the playlist; while status is SAVING, onDestroy
			// leaves it alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates both the in-memory copy and the preference copy, so the instance and the static
	 * readers agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns TRUE if the stored status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns TRUE if the stored status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns TRUE if the stored status is SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not cancelled, so destroying the service does not cut off a file write
		// partway through.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.state == Playlist.PlaylistLoader.State.PENDING
					|| loader.state == Playlist.PlaylistLoader.State.RUNNING)) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.state == Playlist.PlaylistBuilder.State.PENDING
				|| expander.state == Playlist.PlaylistBuilder.State.RUNNING)) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the same
	 * IntentService, but it will not hold up anything else. When all requests
	 * have been handled, the IntentService stops itself, so you should not call
	 * {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Each action stores its in-progress status first, so isLoadingOrExpanding and
		// isSavingOrExpanding report it while the work runs.
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// Stored before the extras are read, so isLoadingOrExpanding is already true while
				// the file loads.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("net.rendavo.qisassahaba.nawafalsalim.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra("net.rendavo.qisassahaba.nawafalsalim.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loading: if a cancel arrived in the meantime, any loaded
					// playlist is dropped and CANCELLED_LOADING is reported instead.
					if (!cancelled && (loader == null || !loader.isStopped()) && (expander == null || !expander.isStopped())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast, so a receiver that calls
								// getLoadedPlaylist gets this playlist.
								setLoadedPlaylist(playlist);
								broadcastIntent.putExtra("net.rendavo.qisassahaba.nawafalsalim.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("net.rendavo.qisassahaba.nawafalsalim.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
							// if the loader failed without an exception.
							broadcastIntent.putExtra("net.rendavo.qisassahaba.nawafalsalim.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("net.rendavo.qisassahaba.nawafalsalim.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else {
				if ((getActionPrefix() + "action.EXPAND").equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					// EXPAND needs an earlier LOAD; with no loaded playlist it reports
					// ERROR_EXPANDING with a null playlist id.
					Playlist basePlaylist = getLoadedPlaylist();
					String playlistId = null;
					if (basePlaylist != null) {
						playlistId = basePlaylist.playlistId;
						Playlist expandedPlaylist = null;
						// The caller must supply all four array ids; 0 is never a valid resource
						// id, so getStringArray cannot resolve it.
						final int filesResId = intent.getIntExtra("net.rendavo.qisassahaba.nawafalsalim.PlaylistManager.extra.FILES_RES_ID", 0);
						final int titlesResId = intent.getIntExtra("net.rendavo.qisassahaba.nawafalsalim.PlaylistManager.extra.TITLES_RES_ID", 0);
						final int descriptionsResId = intent.getIntExtra("net.rendavo.qisassahaba.nawafalsalim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						final int trackTypesResId = intent.getIntExtra("net.rendavo.qisassahaba.nawafalsalim.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						final String saveAfterExpandingFilename = intent.getStringExtra("net.rendavo.qisassahaba.nawafalsalim.PlaylistManager.extra.FILENAME");
						// A missing filename gets past this check, but savePlaylist then reports
						// ERROR_SAVING.
						final boolean saveAfterExpanding = !"".equals(saveAfterExpandingFilename)
								&& intent.getBooleanExtra("net.rendavo.qisassahaba.nawafalsalim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							playlistId = basePlaylist.playlistId;
							broadcastError(null, playlistId);
						} else if (basePlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// The expander keeps the base playlist's id, owner and metadata
								// and takes its entries from four parallel resource arrays.
								expander = new Playlist.PlaylistBuilder(basePlaylist.playlistId, basePlaylist.ownerId);
								if (expander != null) {
									String[] filenames = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);

									expander.category = basePlaylist.category;
									expander.author = basePlaylist.author;
									expander.subtitle = basePlaylist.subtitle;
									expander.language = basePlaylist.language;
									expandedPlaylist = expander.withEntries(filenames, titles, descriptions, trackTypes).build();
								}
							}
						}
						// A stopped expander, cancelled by onStartCommand or onDestroy, overrides
						// any result the build returned.
						if (expander != null && expander.isStopped()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							playlistId = basePlaylist.playlistId;
							AudioService.updatePlaylist(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Becomes the loaded playlist, so a later SAVE writes the expanded
								// version.
								setLoadedPlaylist(expandedPlaylist);
								broadcastIntent.putExtra("net.rendavo.qisassahaba.nawafalsalim.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding) {
								// Runs on the same worker thread, so the status moves from
								// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, saveAfterExpandingFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
					setStatus(PlaylistStatus.SAVING);
					// Saves whatever the last LOAD or EXPAND published; if there is none,
					// savePlaylist reports ERROR_SAVING.
					Playlist loadedPlaylist = getLoadedPlaylist();
					final String filename = intent.getStringExtra("net.rendavo.qisassahaba.nawafalsalim.PlaylistManager.extra.FILENAME");
					savePlaylist(loadedPlaylist, filename);
				} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
					// cancelling is handled in onStartCommand
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the loader or expander while the worker is still busy.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still handed on to super, so it is also queued, where
		// onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
