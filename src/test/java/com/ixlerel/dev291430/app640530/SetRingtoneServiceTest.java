/*
 * Robolectric tests that start SetRingtoneService with an audio item, asset folder and sound type,
 * then wait for the local broadcast it answers with, RINGTONE_SET or ERROR. setUp starts an
 * AudioHost on a free port for remote tracks and registers a receiver that records each answer's
 * action, prefix cut off, in results. set() runs the main looper until results grows by exactly
 * one. The checks cover the MediaStore row inserted, the bytes written to it, its type flags and
 * folder, and the default sound URI, or that a failed copy inserts and sets nothing.
 */
package com.ixlerel.dev291430.app640530;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev291430.app640530.stubs.AudioHost;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Setting a track as ringtone, notification or alarm sound, as the screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Extras and broadcast actions share this prefix; onReceive strips it, so results hold bare
	 * names such as "ERROR".
	 */
	private static final String PREFIX = "com.ixlerel.dev291430.app640530.SetRingtoneService.";
	/**
	 * Passed as AUDIO_FOLDER; the asset test reads its expected bytes from the same folder, so the
	 * two must match.
	 */
	private static final String FOLDER = "Audioplayer_1607014724_c2e4fbe588";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver on the main looper and read by set() between idles.
	 */
	private final List<String> results = new ArrayList<>();
	private AudioHost host;

	@Before
	public void setUp() throws Exception {
		// Port 0 takes a free port; every remote URL comes from host.url, so no test depends on a
		// fixed port.
		host = AudioHost.start(0);
		// The screen's SetRingtoneReceiver filter.
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getAction().substring(PREFIX.length()));
			}
		}, filter);
	}

	/**
	 * Each test gets its own host, so stopping it here frees its port.
	 */
	@After
	public void tearDown() {
		host.stop();
	}

	/** Starts the service as the screen does and waits (at most 10 s) for its answer. */
	private String set(AudioItem item, int type) throws InterruptedException {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		// Remembered so this call's answer is the one at index before, even when earlier calls
		// already left answers.
		int before = results.size();
		// The service may answer from another thread, so its broadcast is awaited by polling, not
		// assumed after startCommand returns.
		Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
		// Up to 500 rounds of 20 ms, about 10 s; each round idles the main looper so posted
		// broadcasts reach the receiver.
		for (int i = 0; i < 500 && results.size() == before; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Exactly one answer; a timeout leaves the size at before and fails here.
		assertEquals(before + 1, results.size());
		return results.get(before);
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// With a non-empty buffer read returns at least one byte or -1 at end of stream, so the
		// loop ends only there.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	@Test
	public void setsEachSoundTypeFromAnAssetOrARemoteFile() throws Exception {
		AudioItem asset = new AudioItem("tone_440.wav", "Tone 440", "", TrackType.ASSET);
		AudioItem remote = new AudioItem(host.url("/files/tone_880.wav"), "Tone 880", "", TrackType.FILE);
		byte[] assetBytes = read(app.getAssets().open(FOLDER + "/tone_440.wav"));
		// The host's constructor serves tone(880, 1) at /files/tone_880.wav, so these are the
		// bytes the remote item should copy.
		byte[] remoteBytes = AudioHost.tone(880, 1);
		// Each row: sound type, item, expected bytes, the one flag expected true, expected
		// RELATIVE_PATH.
		Object[][] cases = {
				{RingtoneManager.TYPE_RINGTONE, asset, assetBytes, MediaStore.Audio.AudioColumns.IS_RINGTONE, "Ringtones"},
				{RingtoneManager.TYPE_NOTIFICATION, remote, remoteBytes, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "Notifications"},
				{RingtoneManager.TYPE_ALARM, asset, assetBytes, MediaStore.Audio.AudioColumns.IS_ALARM, "Alarms"}};
		for (int i = 0; i < cases.length; i++) {
			int type = (Integer) cases[i][0];
			// Robolectric's resolver numbers the MediaStore rows it is given from 1.
			Uri row = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + (i + 1));
			ByteArrayOutputStream copy = new ByteArrayOutputStream();
			// Registered before set() so the bytes the service writes to that row land in copy.
			shadowOf(app.getContentResolver()).registerOutputStream(row, copy);

			assertEquals("RINGTONE_SET", set((AudioItem) cases[i][1], type));
			// The new row must become the default sound for that type.
			assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(app, type));
			assertArrayEquals((byte[]) cases[i][2], copy.toByteArray());
			// Insert statements build up across the cases of this test, so index i is this case's
			// insert.
			ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(i).getContentValues();
			assertEquals(cases[i][4], values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
			for (String flag : new String[] {MediaStore.Audio.AudioColumns.IS_RINGTONE,
					MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM}) {
				// Only the case's own flag is true and the other two false; the flag name is the
				// failure message.
				assertEquals(flag, flag.equals(cases[i][3]), values.getAsBoolean(flag));
			}
		}
	}

	@Test
	public void trackThatCannotBeCopiedReportsAnError() throws Exception {
		// Nothing is put at /files/missing.wav, so the host answers 404.
		AudioItem missing = new AudioItem(host.url("/files/missing.wav"), "Missing", "", TrackType.FILE);
		assertEquals("ERROR", set(missing, RingtoneManager.TYPE_ALARM));
		// Null means the service set no default alarm.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
	}
}
