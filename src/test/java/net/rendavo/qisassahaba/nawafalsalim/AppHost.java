/*
 * Does the system's service and storage work inside a Robolectric test. The constructor clears app
 * statics, mounts storage, makes every media source a TRACK_MILLIS clip, runs AsyncTasks inline
 * and registers binder answers for the list's bind intents. service() keeps one instance per
 * class. settle() loops: it idles the main looper and delivers each started intent to
 * onStartCommand with a rising start id. It also idles each IntentService's own looper and
 * destroys the service once its stopSelf id matches its last start id.
 */
package net.rendavo.qisassahaba.nawafalsalim;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the system's part that Robolectric leaves out, for the tests and the start command alike:
 * it creates each service that the app starts or binds, hands it the started intents, answers
 * bindService with the service's binder, runs each IntentService's queue, destroys an
 * IntentService that stopped itself, and marks external storage mounted. Its media-info provider
 * stands in for the device's decoder: every source the app opens is a playable clip of
 * TRACK_MILLIS.
 */
public final class AppHost {

	public static final int TRACK_MILLIS = 60000;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One live instance per service class; an entry is removed when its IntentService is
	 * destroyed, so the next use creates a new instance.
	 */
	private final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * The last start id delivered to each service, compared with its stopSelf id to tell when its
	 * queue is drained.
	 */
	private final Map<Service, Integer> lastStartIds = new HashMap<>();
	/**
	 * One counter for all services, so start ids never repeat within one host.
	 */
	private int startId;

	public AppHost() {
		// Each test is a new process: what the app keeps in statics starts empty.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		ReflectionHelpers.setStaticField(AudioService.class, "instance", null);
		Podcast31158_PlaylistManager.setLoadedPlaylist(null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every data source gets a duration of TRACK_MILLIS and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		// AsyncTasks run where they are executed, so settle() sees their work done.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The intents that the list screen binds with.
		bind(AudioService.class, "net.rendavo.qisassahaba.nawafalsalim.audio.action.START");
		bind(AudioService.class, "net.rendavo.qisassahaba.nawafalsalim.audio.action.PLAY");
		bind(AudioCacheService.class, "net.rendavo.qisassahaba.nawafalsalim.AudioCache.action.START");
	}

	private void bind(Class<? extends Service> type, String action) {
		Intent intent = new Intent(action, null, app, type);
		// Creating the service here, before the activity binds, gives bind calls its real binder
		// at once; the same instance later receives the started intents.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
				service(type).onBind(intent));
	}

	/** The running instance of a service, created on first use as the system would. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type) {
		Service service = services.get(type);
		if (service == null) {
			// create() runs onCreate, so the service is ready for onBind and onStartCommand.
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return (T) service;
	}

	/** Records the local broadcasts of these actions, as the app's own receivers get them. */
	public List<Intent> listen(String... actions) {
		final List<Intent> heard = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
		return heard;
	}

	/** Starts the app as the launcher does and lets everything it set off finish. */
	public Podcast31158 launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<Podcast31158> controller = Robolectric.buildActivity(Podcast31158.class, launcher).setup();
		settle();
		return controller.get();
	}

	/**
	 * Runs the main looper, delivers started intents and runs the IntentServices' queues until
	 * nothing is left to do.
	 */
	public void settle() {
		settleAround(null);
	}

	/**
	 * settle() that does not wait for one IntentService's worker: a test keeps that work in
	 * flight (a download that its server holds open) and goes on while it runs.
	 */
	public void settleAround(Class<? extends IntentService> busy) {
		// Capped at 200 rounds, so work that keeps rescheduling itself cannot hang the test; the
		// method then just returns without failing.
		for (int round = 0; round < 200; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(app).getNextStartedService();
			if (started != null) {
				deliver(started);
				// Starts a new round, so the main looper handles whatever this delivery posted
				// before the next intent is delivered.
				continue;
			}
			// Iterates over a copy, because destroying a service removes it from the map.
			for (Service service : services.values().toArray(new Service[0])) {
				if (service instanceof IntentService && service.getClass() != busy) {
					// IntentService keeps its worker looper in a private field; idling that looper
					// runs the queued intents on this thread.
					Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
					shadowOf(looper).idle();
					// Its queue is empty once it stopped itself with its last start id.
					if (Integer.valueOf(shadowOf(service).getStopSelfId()).equals(lastStartIds.get(service))) {
						service.onDestroy();
						services.remove(service.getClass());
						lastStartIds.remove(service);
					}
				}
			}
			// Done only when the main looper has nothing due and no started intent is waiting; the
			// IntentService loopers, except the busy one, were drained above.
			if (shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(app).peekNextStartedService() == null) {
				return;
			}
		}
	}

	private void deliver(Intent intent) {
		try {
			Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
			// Recorded before onStartCommand, so a stopSelf made during the call already matches.
			lastStartIds.put(service, ++startId);
			service.onStartCommand(intent, 0, startId);
		} catch (ClassNotFoundException e) {
			// An intent whose component names no loadable class points to a broken test setup.
			throw new IllegalStateException(e);
		}
	}
}
