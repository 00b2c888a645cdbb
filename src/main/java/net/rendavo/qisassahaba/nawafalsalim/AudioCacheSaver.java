/*
 * Runs each save request in the foreground on the IntentService worker: onStartCommand posts the
 * notification at once, and the worker writes the registered map, removes the notification and
 * broadcasts SAVED, CANCELLED or ERROR with the request's extras. goForeground and reply are
 * shared with AudioCacheUpdater.
 */
package net.rendavo.qisassahaba.nawafalsalim;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that the cache service registered under FILENAME to the app's files.
 */
public class AudioCacheSaver extends IntentService {

	private static final String EXTRA = "net.rendavo.qisassahaba.nawafalsalim.extra.";
	// Apart from the cache service's download notification, which must stay while this one goes.
	static final int NOTIFICATION_ID = 0x5a7e;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Called in onStartCommand, not on the worker: a start by startForegroundService must be
	 * answered within seconds, even while earlier requests are still in the queue.
	 */
	static void goForeground(Service service) {
		String channel = "audio_cache";
		// The cache service creates the channel, but a save can run without it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
			// Checked first so that an existing channel's settings are left as they are.
			if (manager.getNotificationChannel(channel) == null) {
				manager.createNotificationChannel(new NotificationChannel(channel,
						service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
			}
		}
		service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, channel)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.build());
	}

	static void reply(Context context, String action, Intent request) {
		// putExtras copies the request's extras, so the receiver gets the file name and any flags
		// it sent; because of CATEGORY_DEFAULT, a receiver's filter must list that category to
		// match.
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		goForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
		String result = "SAVED";
		// No registered map means there is nothing to write, which is reported as CANCELLED rather
		// than as an error.
		if (map == null) {
			result = "CANCELLED";
		} else {
			try {
				map.save(this, fileName);
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		// true also removes the notification.
		stopForeground(true);
		reply(this, "net.rendavo.qisassahaba.nawafalsalim.AudioCacheSaver.broadcast." + result, intent);
	}
}
