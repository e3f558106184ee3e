/*
 * Runs each request on the IntentService worker thread: onHandleIntent reads the track, its folder
 * and the sound type from extras, copyToMediaStore opens the source, inserts a MediaStore row and
 * streams the bytes into it, then RingtoneManager points the chosen default at the returned uri.
 * The result action starts as ERROR and becomes RINGTONE_SET only after both steps succeed, so
 * each request ends in exactly one local broadcast.
 */
package com.ixlerel.dev291430.app640530;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset under the
 * playlist's folder, or a remote file) into the shared Ringtones, Notifications or Alarms
 * directory through MediaStore, sets it with RingtoneManager and broadcasts RINGTONE_SET, or
 * ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Prefix of every extra this service reads and of both actions it broadcasts; senders and
	 * receivers must build their names from the same string.
	 */
	private static final String PREFIX = "com.ixlerel.dev291430.app640530.SetRingtoneService.";

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A request without a type sets the ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Stays ERROR unless both the copy and the default change complete, including when the
		// item extra is missing and item.isAsset() throws.
		String action = PREFIX + "ERROR";
		try {
			Uri uri = copyToMediaStore(item, folder, type);
			// Failures this call raises as RuntimeException are caught below and also end in
			// ERROR.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			action = PREFIX + "RINGTONE_SET";
		} catch (IOException | RuntimeException e) {
			// Logged only and not rethrown, so the broadcast below is sent on every path.
			e.printStackTrace();
		}
		Intent result = new Intent(action);
		// LocalBroadcastManager delivers only to filters that contain every category of the
		// intent, so receivers must add CATEGORY_DEFAULT to their filters.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
		InputStream in;
		if (item.isAsset()) {
			// The same path the screen opens for an asset track.
			in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
		} else {
			// A remote source gets 15-second connect and read timeouts; an expiry surfaces as an
			// IOException and so as ERROR.
			URLConnection connection = new URL(item.url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			in = connection.getInputStream();
		}
		try {
			String name = Uri.parse(item.url).getLastPathSegment();
			// NOTIFICATION goes to Notifications, ALARM to Alarms, and any other type to
			// Ringtones.
			String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			// Exactly one of the three sound flags is true, matching the type chosen above.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			// From API 29 the location is given as a path relative to shared storage; below that,
			// the absolute file path is written into DATA.
			if (Build.VERSION.SDK_INT >= 29) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				// The mkdirs result is not checked; a directory that already exists is the usual
				// case.
				dir.mkdirs();
				values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
			}
			ContentResolver resolver = getContentResolver();
			Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// A refused insert becomes an IOException, so the caller broadcasts ERROR.
			if (uri == null) {
				throw new IOException("MediaStore refused " + name);
			}
			try {
				OutputStream out = resolver.openOutputStream(uri);
				try {
					byte[] buffer = new byte[8192];
					// Copies in 8 KB chunks until read reports end of stream.
					for (int n; (n = in.read(buffer)) > 0; ) {
						out.write(buffer, 0, n);
					}
				} finally {
					// Closed in finally so the entry's bytes are flushed before the uri is
					// returned, or before the cleanup below runs.
					out.close();
				}
			} catch (IOException | RuntimeException e) {
				// A half-written entry would show up in the sound pickers.
				resolver.delete(uri, null, null);
				// Rethrown after the row is removed, so the caller still sees the failure.
				throw e;
			}
			return uri;
		} finally {
			// The source stream is closed on every path, including a refused insert.
			in.close();
		}
	}
}
