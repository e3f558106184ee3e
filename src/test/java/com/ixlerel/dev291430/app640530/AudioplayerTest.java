package com.ixlerel.dev291430.app640530;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixlerel.dev291430.app640530.stubs.AudioHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.BindException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The audio screen as the home screen opens it, with the real playback, playlist and ringtone
 * services behind it and the stand-in audio host on the port that the shipped track data names.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {

	private static final String PM = "com.ixlerel.dev291430.app640530.Audioplayer_1607014724_c2e4fbe588.PlaylistManager.action.";
	private static final int TRACK_MS = 65000;
	private static final List<String> TITLES = Arrays.asList("Tone 440", "Tone 660", "Tone 880", "Live tone", "Tone 990", "Tone 1100");

	private final Application app = RuntimeEnvironment.getApplication();
	/** The playlist service's requests, by action name, in the order the screen sent them. */
	private final List<String> playlistRequests = new ArrayList<>();
	private AudioHost host;
	private AudioService service;
	private ServiceController<Audioplayer_1607014724_c2e4fbe588_PlaylistManager> manager;
	private ActivityController<Audioplayer_1607014724_c2e4fbe588> screen;
	private int startId;

	@Before
	public void setUp() throws Exception {
		for (int i = 0; host == null; i++) {
			try {
				host = AudioHost.start(AudioHost.DEFAULT_PORT);
			} catch (BindException e) {
				if (i == 600) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		Audioplayer_1607014724_c2e4fbe588_PlaylistManager.setCurrentPlaylist(null);
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (String asset : new String[] {"tone_440.wav", "tone_660.wav"}) {
			AssetFileDescriptor fd = app.getAssets().openFd("Audioplayer_1607014724_c2e4fbe588/" + asset);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
					new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
			fd.close();
		}
		for (String path : new String[] {"/files/tone_880.wav", "/live", "/files/tone_990.wav", "/files/tone_1100.wav"}) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.url(path)), new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
		}
		service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		manager = Robolectric.buildService(Audioplayer_1607014724_c2e4fbe588_PlaylistManager.class).create();
	}

	@After
	public void tearDown() {
		manager.destroy();
		service.onDestroy();
		host.stop();
	}

	/** Home, a tap on the audio section's cell, and the screen built from the intent that started. */
	private Audioplayer_1607014724_c2e4fbe588 open() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		int at = Arrays.asList(home.getResources().getStringArray(R.array.main_section_classes)).indexOf("Audioplayer_1607014724_c2e4fbe588");
		((RecyclerView) home.findViewById(R.id.sections)).getChildAt(at).performClick();
		return show(shadowOf(home).getNextStartedActivity());
	}

	private Audioplayer_1607014724_c2e4fbe588 show(Intent intent) {
		screen = Robolectric.buildActivity(Audioplayer_1607014724_c2e4fbe588.class, intent).setup();
		pump();
		return screen.get();
	}

	/** Runs posted work and hands every started service's intent to that service. */
	private void pump() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				service.onStartCommand(intent, 0, ++startId);
			} else if (name.equals(Audioplayer_1607014724_c2e4fbe588_PlaylistManager.class.getName())) {
				playlistRequests.add(intent.getAction().substring(PM.length()));
				manager.get().onStartCommand(intent, 0, ++startId);
			} else if (name.equals(SetRingtoneService.class.getName())) {
				Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
			} else {
				fail("unexpected service " + name);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Pumps until the condition holds, for at most 10 s. */
	private void until(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			pump();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("never " + what);
	}

	private List<String> rows(Audioplayer_1607014724_c2e4fbe588 activity) {
		List<String> rows = new ArrayList<>();
		RecyclerView list = activity.findViewById(R.id.recycler);
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return rows;
	}

	/** Opens the screen and waits for its playlist; a fresh launch starts the first track. */
	private Audioplayer_1607014724_c2e4fbe588 openWithPlaylist() throws InterruptedException {
		Audioplayer_1607014724_c2e4fbe588 activity = open();
		until("the playlist is listed", () -> rows(activity).size() == TITLES.size());
		until("the first track plays", () -> service.isPlaying());
		return activity;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static boolean shown(View root, int id) {
		return root.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void opensLoadsExpandsAndListsThePlaylist() throws Exception {
		Audioplayer_1607014724_c2e4fbe588 activity = open();
		until("the playlist is listed", () -> rows(activity).size() == TITLES.size());
		assertEquals(Arrays.asList("LOAD", "EXPAND"), playlistRequests.subList(0, 2));
		assertEquals(TITLES, rows(activity));
		// A fresh launch plays the first track.
		until("the first track plays", () -> service.isPlaying());
		assertEquals("Tone 440", service.getTrackTitle());
		View window = activity.getWindow().getDecorView();
		assertEquals("Tone 440", text(window, R.id.track_title));
		assertEquals("1:05", text(window, R.id.time_total));
		assertTrue(shown(window, R.id.pause));
		assertFalse(shown(window, R.id.play));
	}

	@Test
	public void tappedTrackPlays() throws Exception {
		Audioplayer_1607014724_c2e4fbe588 activity = openWithPlaylist();
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.getChildAt(2).performClick();
		until("Tone 880 plays", () -> service.isPlaying() && "Tone 880".equals(service.getTrackTitle()));
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		assertEquals("Tone 880", text(activity.getWindow().getDecorView(), R.id.track_title));
		assertTrue(shown(list.getChildAt(2), R.id.row_state));
		assertFalse(shown(list.getChildAt(0), R.id.row_state));
	}
}
