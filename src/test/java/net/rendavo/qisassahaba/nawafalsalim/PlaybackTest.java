/*
 * Robolectric tests that drive the episode list screen through its buttons, toolbar menu, row
 * context menus and intents, then check the AudioService's state, the AudioCacheService's stored
 * progress and status, shared preferences, toasts and the foreground notification. Every test
 * calls launch first, which sets activity and service from AppHost. Each helper that acts on the
 * UI then settles the host, so the service has reacted before anything is asserted. Playback time
 * moves only when elapse idles the main looper, which is why positions are checked against a
 * window rather than exactly.
 */
package net.rendavo.qisassahaba.nawafalsalim;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	/**
	 * Playlist id the launched screen's list carries; comparing against it tells this list apart
	 * from any other list handed to the service.
	 */
	private static final String LIST_ID = "net.rendavo.qisassahaba.nawafalsalim.Podcast31158_Episode";

	private final Application app = RuntimeEnvironment.getApplication();
	private final AppHost host = new AppHost();
	/**
	 * Both stay null until launch runs, so every helper below that touches them needs launch to
	 * have been called first.
	 */
	private Podcast31158 activity;
	private AudioService service;

	/**
	 * The service is looked up only after the activity is up, because launching is what starts and
	 * binds it.
	 */
	private void launch() {
		activity = host.launch();
		service = host.service(AudioService.class);
	}

	/**
	 * Settling after the click lets the service handle the command before the caller reads its
	 * state.
	 */
	private void press(int buttonId) {
		activity.findViewById(buttonId).performClick();
		host.settle();
	}

	/**
	 * The item is found by id in the toolbar's menu and passed straight to onOptionsItemSelected,
	 * so no overflow menu has to be opened to choose it.
	 */
	private void choose(int menuItemId) {
		activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(menuItemId));
		host.settle();
	}

	/** Lets the player run for that long. */
	private void elapse(int millis) {
		// Advances the main looper's clock by that span and runs every task that falls due in it,
		// such as the player's scheduled completion or error events.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.settle();
	}

	/** Long-presses the row and returns the context menu dialog that the window shows. */
	private AlertDialog contextMenu(int row) {
		((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Titles come back in adapter order, so a title's index is also the position that clickOnItem
	 * expects.
	 */
	private static List<String> titles(AlertDialog menu) {
		ListAdapter items = menu.getListView().getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < items.getCount(); i++) {
			titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
		}
		return titles;
	}

	private void chooseInRow(int row, int titleId) {
		AlertDialog menu = contextMenu(row);
		// indexOf gives -1 when the title is absent; the failure message then lists the titles the
		// menu did offer.
		int position = titles(menu).indexOf(activity.getString(titleId));
		if (position < 0) {
			fail(activity.getString(titleId) + " not in " + titles(menu));
		}
		shadowOf(menu).clickOnItem(position);
		host.settle();
	}

	/**
	 * A track's uri is the key the cache stores its progress and status under.
	 */
	private String uri(int index) {
		return service.getPlaylist().getItem(index).uri;
	}

	private AudioCacheService cache() {
		return host.service(AudioCacheService.class);
	}

	/**
	 * The title check ties the service's shown title to the item at that index, not just the index
	 * itself.
	 */
	private void assertPlaying(int index) {
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(index, service.getPlaylist().getCurrentIndex());
		assertEquals(service.getPlaylist().getItem(index).title, service.getTrackTitle());
	}

	/** Settling the host lets a few frames pass, so a position is known only to within them. */
	private static void assertNear(int expected, int position) {
		// For example, assertNear(5000, p) accepts 5000 through 5099 and rejects 4999 and 5100.
		assertTrue(position + " is not just after " + expected, position >= expected && position < expected + 100);
	}

	@Test
	public void playButtonPlaysTheCurrentTrackAndMarksItsRow() {
		launch();
		press(R.id.play);
		assertPlaying(0);
		assertEquals(LIST_ID, service.getPlaylist().playlistId);
		// The start is read after pressing play, because settling may already have moved the
		// position a little.
		int start = service.getPosition();
		elapse(1000);
		assertNear(start + 1000, service.getPosition());
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Row 0 is the current track, so its status line should read Playing.
		assertEquals("Playing", ((TextView) list.getChildAt(0).findViewById(R.id.track_row_status)).getText().toString());
	}

	@Test
	public void pauseButtonHoldsThePositionStoresItAndPlayResumesThere() {
		launch();
		press(R.id.play);
		elapse(5000);
		press(R.id.pause);
		int position = service.getPosition();
		assertNear(5000, position);
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		// Pausing writes the exact held position to the cache under PAUSED, not an approximation.
		assertEquals(position, cache().getProgress(uri(0)));
		assertEquals(CacheItem.Status.PAUSED, cache().getStatus(uri(0)));
		// While paused, letting five more seconds pass must leave the position untouched.
		elapse(5000);
		assertEquals(position, service.getPosition());
		press(R.id.play);
		assertPlaying(0);
		assertNear(position, service.getPosition());
	}

	@Test
	public void stopButtonStoresThePositionAndTheTrackStartsAgainThere() {
		launch();
		press(R.id.play);
		elapse(5000);
		press(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		// Once stopped the service reports -1, so the resume point survives only in the cache.
		assertEquals(-1, service.getPosition());
		int stored = cache().getProgress(uri(0));
		assertNear(5000, stored);
		assertEquals(CacheItem.Status.STOPPED, cache().getStatus(uri(0)));
		press(R.id.play);
		assertPlaying(0);
		assertNear(stored, service.getPosition());
	}

	@Test
	public void playingRunsInTheForegroundWithTheTracksNotificationUntilStop() {
		launch();
		press(R.id.play);
		// The service is expected to have gone to the foreground on play, with the current track's
		// title as the notification title.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(service.getTrackTitle(), shadowOf(notification).getContentTitle());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Podcast31158.class.getName(), tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("fromNotification", false));
		press(R.id.pause);
		// Pausing keeps the service in the foreground; only stop is expected to leave it.
		assertFalse(shadowOf(service).isForegroundStopped());
		press(R.id.stop);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void nextAndPrevSwitchThePlayingTrack() {
		launch();
		press(R.id.play);
		press(R.id.next);
		assertPlaying(1);
		press(R.id.prev);
		assertPlaying(0);
	}

	@Test
	public void menuStopStopsPlayback() {
		launch();
		press(R.id.play);
		choose(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
	}

	@Test
	public void rowMenuPlaysPausesAndStopsThatRow() {
		launch();
		// Before anything plays, row 1's menu is expected to offer play and nothing else.
		assertEquals(Arrays.asList(activity.getString(R.string.audio_context_menu_play)), titles(contextMenu(1)));
		chooseInRow(1, R.string.audio_context_menu_play);
		assertPlaying(1);
		chooseInRow(1, R.string.audio_context_menu_pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		// A paused row no longer offers pause, while stop is still offered below.
		assertFalse(titles(contextMenu(1)).contains(activity.getString(R.string.audio_context_menu_pause)));
		chooseInRow(1, R.string.audio_context_menu_stop);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
	}

	@Test
	public void rowMenuRewindTakesThePlayingTrackBackToTheStart() {
		launch();
		press(R.id.play);
		elapse(5000);
		// Rewind resets both the live position and the stored progress to 0 and leaves the track
		// playing.
		chooseInRow(0, R.string.audio_context_menu_rewind);
		assertNear(0, service.getPosition());
		assertEquals(0, cache().getProgress(uri(0)));
		assertPlaying(0);
	}

	@Test
	public void repeatMenuStoresTheChosenMode() {
		launch();
		// The two arrays are parallel: index i pairs a menu item with the mode it should store,
		// and the preference holds the mode's enum name.
		int[] items = {R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.OFF};
		for (int i = 0; i < items.length; i++) {
			choose(items[i]);
			assertEquals(modes[i].name(), repeatPreference());
			assertEquals(modes[i], service.getPlaylist().repeatMode);
		}
	}

	@Test
	public void repeatButtonCyclesStoresAndToastsTheMode() {
		launch();
		press(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK.name(), repeatPreference());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
		// The first press from the launched list lands on ONE_TRACK, and the toast names that
		// mode.
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		// Each press moves on from the playlist's mode: one, all, off.
		press(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS.name(), repeatPreference());
		press(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
		assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shuffleButtonTogglesFromThePlaylistsModeAndToastsIt() {
		launch();
		press(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		press(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
		assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shuffleMenuSetsTheModeAndARefreshedListKeepsIt() {
		launch();
		choose(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		// A refresh rebuilds the list, and the chosen shuffle mode is expected to carry over to
		// the new one.
		choose(R.id.refresh);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		choose(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
	}

	private String repeatPreference() {
		// Returns null when no repeat mode has been stored yet.
		return app.getSharedPreferences("net.rendavo.qisassahaba.nawafalsalim.SoundBoardActivity", Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", null);
	}

	@Test
	public void goToCurrentTrackShowsOnlyOnceThisListPlaysAndOpensTheTrack() {
		launch();
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		// The overflow is shown and the host settled so the menu is prepared and its visibility
		// reflects the current state.
		toolbar.showOverflowMenu();
		host.settle();
		assertFalse(toolbar.getMenu().findItem(R.id.goto_current_track).isVisible());
		toolbar.hideOverflowMenu();
		press(R.id.play);
		press(R.id.next);
		toolbar.showOverflowMenu();
		host.settle();
		assertTrue(toolbar.getMenu().findItem(R.id.goto_current_track).isVisible());
		choose(R.id.goto_current_track);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Podcast31158_Episode.class.getName(), opened.getComponent().getClassName());
		// TRACK_INDEX is 1 because next moved playback from track 0 to track 1.
		assertEquals(1, opened.getIntExtra("TRACK_INDEX", -1));
	}

	@Test
	public void playerErrorShowsInTheStatusLine() {
		// The provider is set before launch so the player built for every source gets it: each
		// track lasts TRACK_MILLIS and fails 1000 ms in, which elapse(2000) passes.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 0);
			info.scheduleErrorAtOffset(1000, 1, 0);
			return info;
		});
		launch();
		press(R.id.play);
		elapse(2000);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		assertEquals(activity.getString(R.string.audio_error_playing, "Episode 1"),
				((TextView) activity.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void completionFollowsTheRepeatMode() {
		launch();
		// Play followed by two nexts reaches index 2, the last of the three tracks.
		press(R.id.play);
		press(R.id.next);
		press(R.id.next);
		// Off: the last track ends playback and will start from its beginning.
		elapse(AppHost.TRACK_MILLIS);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		// Finishing the last track with repeat off resets its stored progress to 0 rather than
		// keeping the end position.
		assertEquals(0, cache().getProgress(uri(2)));
		// All: the last track wraps to the first.
		choose(R.id.repeat_mode_all);
		press(R.id.play);
		// Play starts near 0 because the finished track's stored progress was reset above.
		assertNear(0, service.getPosition());
		elapse(AppHost.TRACK_MILLIS);
		assertPlaying(0);
		// One: the track plays again, from its beginning.
		choose(R.id.repeat_mode_single);
		elapse(AppHost.TRACK_MILLIS);
		assertPlaying(0);
		assertNear(0, service.getPosition());
		// Off before the end: the next track follows.
		choose(R.id.repeat_mode_off);
		elapse(AppHost.TRACK_MILLIS);
		assertPlaying(1);
	}

	@Test
	public void playIntentForAnotherListLoadsItAndThenPlays() throws Exception {
		launch();
		Playlist list = service.getPlaylist();
		// Another list plays when a play intent for this one arrives, as a finished download sends it.
		service.setPlaylist(PlaylistTest.threeTracks(app, "another list"));
		// The pending intent targets the list held before the swap, at track 1, so sending it must
		// make the service load that list back.
		PendingIntent play = Podcast31158.buildPlayPendingIntent(app, list, 1, null, RequestIds.next());
		play.send();
		host.settle();
		// The id check proves the service switched from the other list back to this one before
		// playing.
		assertEquals(LIST_ID, service.getPlaylist().playlistId);
		assertPlaying(1);
	}
}
