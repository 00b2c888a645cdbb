/*
 * Runs on an IntentService worker. onHandleIntent reads the AUDIO_ITEM, AUDIO_FOLDER and
 * RINGTONE_TYPE extras, calls setRingtone, and reports the outcome as a local RINGTONE_SET or
 * ERROR broadcast. setRingtone picks the public folder and the MediaStore flag that match the
 * type, then copies the asset or file into that folder. It replaces any MediaStore row for that
 * path and makes the new row the system default for the type.
 */
package net.rendavo.qisassahaba.nawafalsalim;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound. The track is copied into the
 * shared folder of that type, because the system plays defaults from the MediaStore, which cannot
 * reach app assets or private files.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Prefix of every extra and broadcast action, so senders and receivers must build their names
	 * from this same string.
	 */
	private static final String PREFIX = "net.rendavo.qisassahaba.nawafalsalim.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Stays false when any exception is thrown, so every failure ends in one ERROR broadcast.
		boolean done = false;
		try {
			done = setRingtone((AudioItem) intent.getParcelableExtra(PREFIX + "AUDIO_ITEM"),
					intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
		} catch (Exception e) {
			// I/O errors, a denied WRITE_SETTINGS and a missing MediaStore all end in ERROR.
			e.printStackTrace();
		}
		Intent broadcast = new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR"));
		// An intent's category must be in a receiver's filter for it to match; AppHost.listen adds
		// the same one.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private boolean setRingtone(AudioItem item, String audioFolder, int type) throws Exception {
		String directory;
		String flagColumn;
		// A missing extra gives 0, which matches no case; it returns false, as any other unknown
		// type does.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				flagColumn = MediaStore.Audio.Media.IS_RINGTONE;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				flagColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				flagColumn = MediaStore.Audio.Media.IS_ALARM;
				break;
			default:
				return false;
		}
		if (item == null) {
			return false;
		}
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		// mkdirs can fail, for example on unmounted storage, and then nothing is copied and the
		// result is false.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return false;
		}
		// The copy is named after the last path segment of item.uri, so an earlier copy with the
		// same name is overwritten.
		File target = new File(dir, new File(item.uri).getName());
		InputStream in;
		if (item.isAsset()) {
			in = getAssets().open(Playlist.assetPath(audioFolder, item.uri));
		} else {
			in = new FileInputStream(item.uri);
		}
		// The nested finally blocks close the output before the input, and they close the input
		// even when opening the output throws.
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}

		String path = target.getAbsolutePath();
		// Guessed from the file extension; an unknown extension gives null, and audio/mpeg is
		// stored instead below.
		String mimeType = URLConnection.guessContentTypeFromName(path);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(flagColumn, true);
		// Picks the internal or the external audio table, depending on where path lies.
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		// Setting the same track again would otherwise leave a second row for the same file.
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
		Uri ringtoneUri = getContentResolver().insert(contentUri, values);
		if (ringtoneUri == null) {
			return false;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
		// The call ignores a uri whose MIME type the resolver cannot tell, so read the setting back.
		return ringtoneUri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
	}
}
