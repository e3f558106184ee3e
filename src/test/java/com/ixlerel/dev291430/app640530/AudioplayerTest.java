/*
 * Runs the audio screen end to end under Robolectric: opens it from MainActivity's section list
 * and passes each recorded service start to the matching service instance through pump().
 * AudioService is built once per test and registered for bindService, so the screen binds to the
 * same instance the assertions read. The playlist manager runs through a ServiceController, and
 * its actions are logged by name in playlistRequests. Work that finishes on other threads, such as
 * fetches from AudioHost, is waited for with until(), which alternates pumping with short sleeps.
 * Tests check views, service state, toasts, dialogs and started activities, and tearDown closes
 * the screen before destroying the services and stopping the host.
 */
package com.ixlerel.dev291430.app640530;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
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
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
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

	/**
	 * Prefix of the playlist manager's actions; pump strips it, so requests are logged as "LOAD",
	 * "EXPAND" and so on.
	 */
	private static final String PM = "com.ixlerel.dev291430.app640530.Audioplayer_1607014724_c2e4fbe588.PlaylistManager.action.";
	/**
	 * 65000 ms shows as "1:05" total, and a seek to 30000 shows as "0:30".
	 */
	private static final int TRACK_MS = 65000;
	/**
	 * Expected rows in list order: index 2 is "Tone 880", served from /files/tone_880.wav, and
	 * index 3 is "Live tone", served from /live.
	 */
	private static final List<String> TITLES = Arrays.asList("Tone 440", "Tone 660", "Tone 880", "Live tone", "Tone 990", "Tone 1100");

	private final Application app = RuntimeEnvironment.getApplication();
	/** The playlist service's requests, by action name, in the order the screen sent them. */
	private final List<String> playlistRequests = new ArrayList<>();
	private AudioHost host;
	private AudioService service;
	private ServiceController<Audioplayer_1607014724_c2e4fbe588_PlaylistManager> manager;
	private ActivityController<Audioplayer_1607014724_c2e4fbe588> screen;
	/**
	 * One counter for both services, so every onStartCommand gets a new, rising start id.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		// Binding the fixed DEFAULT_PORT is retried every 100 ms while it is taken, for about 60
		// s. On the 601st failure the BindException is rethrown.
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
		// Clears the static current playlist so the screen does not reuse a playlist left over
		// from an earlier test.
		Audioplayer_1607014724_c2e4fbe588_PlaylistManager.setCurrentPlaylist(null);
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The two asset tracks are registered under the same "asset@" offset keys the service
		// produces when it opens them.
		for (String asset : new String[] {"tone_440.wav", "tone_660.wav"}) {
			AssetFileDescriptor fd = app.getAssets().openFd("Audioplayer_1607014724_c2e4fbe588/" + asset);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
					new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
			fd.close();
		}
		// The remote tracks, including the /live stream, get the same duration under their host
		// URLs.
		for (String path : new String[] {"/files/tone_880.wav", "/live", "/files/tone_990.wav", "/files/tone_1100.wav"}) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.url(path)), new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
		}
		service = Robolectric.buildService(AudioService.class).create().get();
		// Any bindService to AudioService's component gets this service's binder, so the screen
		// and the test share one instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		// Only create() is run; pump calls onStartCommand for each request the screen sends.
		manager = Robolectric.buildService(Audioplayer_1607014724_c2e4fbe588_PlaylistManager.class).create();
	}

	@After
	public void tearDown() {
		// Closing the screen ends its list and progress animations, which would otherwise run on
		// into the next test's main looper.
		close();
		manager.destroy();
		service.onDestroy();
		host.stop();
	}

	/** Home, a tap on the audio section's cell, and the screen built from the intent that started. */
	private Audioplayer_1607014724_c2e4fbe588 open() {
		// setup() runs create, start and resume; idling then lets the section list lay out its
		// cells.
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The cell to tap is at the position of the audio class's name in main_section_classes,
		// taken as a child index of the visible list.
		int at = Arrays.asList(home.getResources().getStringArray(R.array.main_section_classes)).indexOf("Audioplayer_1607014724_c2e4fbe588");
		((RecyclerView) home.findViewById(R.id.sections)).getChildAt(at).performClick();
		// The screen under test is built from the exact intent the tap started.
		return show(shadowOf(home).getNextStartedActivity());
	}

	private void close() {
		if (screen != null) {
			// Setting screen to null makes a second close, such as the one in tearDown, do
			// nothing.
			screen.pause().stop().destroy();
			screen = null;
		}
	}

	private Audioplayer_1607014724_c2e4fbe588 show(Intent intent) {
		screen = Robolectric.buildActivity(Audioplayer_1607014724_c2e4fbe588.class, intent).setup();
		// Pumping here delivers the service starts the screen made while it was being created.
		pump();
		return screen.get();
	}

	/** Runs posted work and hands every started service's intent to that service. */
	private void pump() {
		shadowOf(Looper.getMainLooper()).idle();
		// Drains the started-service queue until it is empty. Intents a delivery starts are picked
		// up on later turns, and idling after each delivery runs the replies it posts.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				service.onStartCommand(intent, 0, ++startId);
			} else if (name.equals(Audioplayer_1607014724_c2e4fbe588_PlaylistManager.class.getName())) {
				playlistRequests.add(intent.getAction().substring(PM.length()));
				manager.get().onStartCommand(intent, 0, ++startId);
			} else if (name.equals(SetRingtoneService.class.getName())) {
				// The ringtone service is built fresh for each intent, so no state carries over
				// between requests.
				Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
			} else {
				// Any other service start fails the test, so new service traffic from the screen
				// cannot go unnoticed.
				fail("unexpected service " + name);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Pumps until the condition holds, for at most 10 s. */
	private void until(String what, BooleanSupplier condition) throws InterruptedException {
		// 500 turns with a 20 ms sleep each give roughly the 10 s stated, plus the time spent
		// pumping.
		for (int i = 0; i < 500; i++) {
			pump();
			if (condition.getAsBoolean()) {
				return;
			}
			// Real sleep, because the awaited results come from background threads that the
			// looper's clock does not drive.
			Thread.sleep(20);
		}
		fail("never " + what);
	}

	/**
	 * Reads only the rows that are attached as children, so it counts rows actually laid out, not
	 * the adapter's item count.
	 */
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
		RecyclerView list = activity.findViewById(R.id.recycler);
		until("the playlist is listed", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == TITLES.size());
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
	public void opensListsTheExpandedPlaylistAndPlaysATappedTrack() throws Exception {
		Audioplayer_1607014724_c2e4fbe588 activity = open();
		until("the playlist is listed", () -> rows(activity).size() == TITLES.size());
		// LOAD must come before EXPAND in the screen's first two requests.
		assertEquals(Arrays.asList("LOAD", "EXPAND"), playlistRequests.subList(0, 2));
		assertEquals(TITLES, rows(activity));
		// A fresh launch plays the first track.
		until("the first track plays", () -> service.isPlaying());
		View window = activity.getWindow().getDecorView();
		assertEquals("Tone 440", text(window, R.id.track_title));
		assertEquals("1:05", text(window, R.id.time_total));
		assertTrue(shown(window, R.id.pause));
		assertFalse(shown(window, R.id.play));

		RecyclerView list = activity.findViewById(R.id.recycler);
		list.getChildAt(2).performClick();
		until("Tone 880 plays", () -> service.isPlaying() && "Tone 880".equals(text(window, R.id.track_title)));
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		// Only the playing row shows its state view; row 0 lost it when playback moved to row 2.
		assertTrue(shown(list.getChildAt(2), R.id.row_state));
		assertFalse(shown(list.getChildAt(0), R.id.row_state));
	}

	/** A choice from a row's context menu: the group is the action, the item id the track. */
	private void choose(Audioplayer_1607014724_c2e4fbe588 activity, int group, int track) {
		// RoboMenuItem's constructor argument is the item id, here the row index. The groups used
		// in these tests are 1 ringtone, 2 notification sound, 3 alarm, 4 share and 6 track info.
		RoboMenuItem item = new RoboMenuItem(track);
		item.setGroupId(group);
		// The screen must report the choice as handled.
		assertTrue(activity.onContextItemSelected(item));
		pump();
	}

	private void menu(Audioplayer_1607014724_c2e4fbe588 activity, int id) {
		activity.onOptionsItemSelected(new RoboMenuItem(id));
		pump();
	}

	private static int iconOf(View button) {
		// Gives the resource id the button's drawable was created from, so repeat icons can be
		// compared by id.
		return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
	}

	/** Waits for the last shown dialog to be the track-info dialog, and returns it. */
	private Dialog trackInfoDialog() throws InterruptedException {
		// Checking for title_text tells the track-info dialog apart from other dialogs, such as a
		// spinner shown first.
		until("the track info shows", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void controlsPlayPauseSeekMoveAndStop() throws Exception {
		Audioplayer_1607014724_c2e4fbe588 activity = openWithPlaylist();
		View window = activity.getWindow().getDecorView();
		window.findViewById(R.id.pause).performClick();
		pump();
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertTrue(shown(window, R.id.play));
		assertFalse(shown(window, R.id.pause));

		// A drag of the seek bar seeks; the time follows.
		SeekBar bar = window.findViewById(R.id.seekbar);
		assertEquals(TRACK_MS, bar.getMax());
		// Calls the listener directly with fromUser true, as a drag would. Progress 30000 then
		// reads as "0:30".
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		pump();
		assertEquals(30000, service.getPosition());
		assertEquals("0:30", text(window, R.id.time_current));
		window.findViewById(R.id.play).performClick();
		pump();
		assertTrue(service.isPlaying());
		// Comparing whole seconds allows for the little playback time that passes after resuming.
		assertEquals(30, service.getPosition() / 1000);
		assertTrue(shown(window, R.id.pause));

		window.findViewById(R.id.next).performClick();
		until("Tone 660 plays", () -> service.isPlaying() && "Tone 660".equals(text(window, R.id.track_title)));
		assertEquals("0:00", text(window, R.id.time_current));
		window.findViewById(R.id.prev).performClick();
		until("Tone 440 plays", () -> service.isPlaying() && "Tone 440".equals(text(window, R.id.track_title)));

		// Stop from the options menu clears the title and resets the time to "0:00".
		menu(activity, R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals("", text(window, R.id.track_title));
		assertEquals("0:00", text(window, R.id.time_current));
		assertTrue(shown(window, R.id.play));
	}

	@Test
	public void shuffleAndRepeatFromIndicatorsAndMenuSurviveARestart() throws Exception {
		Audioplayer_1607014724_c2e4fbe588 activity = openWithPlaylist();
		View shuffle = activity.findViewById(R.id.indicator_shuffle);
		View repeat = activity.findViewById(R.id.indicator_repeat);
		shuffle.performClick();
		assertEquals("Shuffle on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylist().shuffleMode);
		shuffle.performClick();
		assertEquals("Shuffle off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
		// Each repeat tap cycles ONE_TRACK, then ALL_TRACKS, then OFF; OFF shows the same icon as
		// ALL_TRACKS.
		String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat off"};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
		for (int i = 0; i < 3; i++) {
			repeat.performClick();
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], service.getPlaylist().repeatMode);
			assertEquals(icons[i], iconOf(repeat));
		}

		// Menu choices set the modes directly, and the repeat indicator follows.
		menu(activity, R.id.shuffle_mode_on);
		menu(activity, R.id.repeat_mode_single);
		assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(repeat));

		// Closed and opened again from home: the modes are the user's, in the menu and the icons.
		close();
		Audioplayer_1607014724_c2e4fbe588 again = open();
		until("the playlist is loaded", () -> rows(again).size() == TITLES.size());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(again.findViewById(R.id.indicator_repeat)));
		assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
		// Building and preparing a fresh options menu shows which submenu items are checked on the
		// reopened screen.
		MenuBuilder options = new MenuBuilder(again);
		again.onCreateOptionsMenu(options);
		again.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void trackInfoOfAnAssetAndOfTheLiveStreamAndTheFailureToast() throws Exception {
		Audioplayer_1607014724_c2e4fbe588 first = openWithPlaylist();
		AssetFileDescriptor fd = app.getAssets().openFd("Audioplayer_1607014724_c2e4fbe588/tone_440.wav");
		DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		fd.close();
		// Metadata is keyed on the same asset DataSource the screen reads, so artist and year show
		// up in the dialog.
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		choose(first, 6, 0);
		Dialog info = trackInfoDialog();
		View content = info.getWindow().getDecorView();
		assertEquals("Tone 440", text(content, R.id.title_text));
		assertEquals("Tone maker", text(content, R.id.artist_text));
		assertEquals("2020", text(content, R.id.year_text));
		// No album metadata was given, so the album heading is hidden.
		assertFalse(shown(content, R.id.album_heading));
		assertEquals("A one-second 440 Hz tone", text(content, R.id.description_text));
		info.dismiss();

		// Robolectric prepares a managed dialog only when it creates it: the next look-up is made
		// on a fresh screen.
		screen.recreate();
		until("the playlist is loaded again", () -> rows(screen.get()).size() == TITLES.size());
		choose(screen.get(), 6, 3);
		info = trackInfoDialog();
		content = info.getWindow().getDecorView();
		// The dialog text is joined with the platform line separator, so the expected strings use
		// it too.
		String nl = System.getProperty("line.separator");
		assertEquals("Live tone" + nl + nl + "Live tone", text(content, R.id.title_text));
		// The stream's figures come from the host, so the expected text is built from
		// host.maxListeners and host.bitrate.
		assertEquals("Server online" + nl + "Listeners: 0 (0 unique)" + nl + "Peak listeners: 0" + nl
				+ "Max listeners: " + host.maxListeners + nl + "Bitrate: " + host.bitrate + " kbps", text(content, R.id.shoutcast_text));
		assertFalse(shown(content, R.id.artist_heading));
		info.dismiss();

		// Asked again, the figures arrive but the screen turns before it swaps the spinner for them.
		Audioplayer_1607014724_c2e4fbe588 activity = screen.get();
		RoboMenuItem item = new RoboMenuItem(3);
		item.setGroupId(6);
		activity.onContextItemSelected(item);
		// Runs one main-looper task at a time, sleeping while the looper is idle, and stops as
		// soon as pendingItem clears, before the spinner is replaced. The limit is 500 turns.
		for (int i = 0; i < 500 && activity.pendingItem != null; i++) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(20);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
		assertNull(activity.pendingItem);
		// The platform restores the spinner on the new screen (Robolectric keeps no managed dialogs).
		screen.recreate();
		Audioplayer_1607014724_c2e4fbe588 turned = screen.get();
		// Creating and preparing dialog 3 by hand stands in for the platform restoring the spinner
		// on the turned screen.
		turned.onPrepareDialog(3, turned.onCreateDialog(3));
		until("the failure toast", () -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));

		// An asset's look-up restored on a turned screen before its playlist is back: the title shows.
		until("its playlist is back", () -> rows(turned).size() == TITLES.size());
		// The same track-info choice is reused for row 0, an asset, and the screen turns again
		// before the look-up finishes.
		item.setItemId(0);
		turned.onContextItemSelected(item);
		screen.recreate();
		Audioplayer_1607014724_c2e4fbe588 restored = screen.get();
		restored.onPrepareDialog(3, restored.onCreateDialog(3));
		until("its title shows", () -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
				&& "Tone 440".equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text)));
	}

	@Test
	public void setsRingtoneNotificationAndAlarmThroughThePermissionFlows() throws Exception {
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// With the write-settings app op set to errored, the screen lacks that permission and has
		// to ask for it.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		// Storage is reported as mounted, so the storage path of the ringtone flow is used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Audioplayer_1607014724_c2e4fbe588 activity = openWithPlaylist();
		for (int row = 1; row <= 2; row++) {
			// Gives the content resolver an output stream for these two MediaStore URIs, which the
			// ringtone service writes the sound data to.
			shadowOf(app.getContentResolver()).registerOutputStream(
					Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + row), new ByteArrayOutputStream());
		}
		// Without the write-settings permission the screen asks for it first, then for storage.
		choose(activity, 1, 0);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.write_settings_permission_request), text(ask.getWindow().getDecorView(), android.R.id.message));
		// The positive button sends the user to MANAGE_WRITE_SETTINGS for this package's URI.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pump();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		assertEquals("package:com.ixlerel.dev291430.app640530", settings.getDataString());
		// The op is allowed before the result is delivered, so on return the screen finds the
		// permission granted and moves on to the storage request.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
		// Storage is requested with request code 1, and the grant is delivered back under that
		// code.
		assertEquals(1, storage.requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(1, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		until("the ringtone is set", () -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

		// With both permissions a choice sets the sound at once.
		choose(activity, 2, 2);
		until("the notification sound is set", () -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
		// Row 3 is the live stream; choosing it as the alarm only shows a toast and leaves the
		// alarm unset.
		choose(activity, 3, 3);
		assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void sharesATrackAndWhatIsPlaying() throws Exception {
		Audioplayer_1607014724_c2e4fbe588 activity = openWithPlaylist();
		choose(activity, 4, 2);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// A shared row's text is "Listening to " followed by the title, a space and the track URL.
		assertEquals("Listening to Tone 880 " + host.url("/files/tone_880.wav"), share.getStringExtra(Intent.EXTRA_TEXT));
		menu(activity, R.id.share);
		// Sharing from the menu shares the playing asset track by its title alone, with no URL.
		assertEquals("Listening to Tone 440", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshFetchesTheListAgain() throws Exception {
		Audioplayer_1607014724_c2e4fbe588 activity = openWithPlaylist();
		MenuBuilder options = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(options);
		MenuItem refresh = options.findItem(R.id.refresh);
		// Serves a new one-entry m3u list at /lists/more.m3u, which the refresh then fetches.
		host.put("/lists/more.m3u", "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:1,Tone 1320\n" + host.url("/files/tone_880.wav") + "\n")
				.getBytes(StandardCharsets.UTF_8));
		playlistRequests.clear();
		activity.onOptionsItemSelected(refresh);
		// While the refresh runs, the menu item carries an action view; it is removed once the new
		// list shows.
		assertNotNull(refresh.getActionView());
		until("the new list shows", () -> rows(activity).size() == 5);
		// A refresh starts with EXPAND; no new LOAD is sent first.
		assertEquals("EXPAND", playlistRequests.get(0));
		assertEquals("Tone 1320", rows(activity).get(4));
		assertNull(refresh.getActionView());
	}

	@Test
	public void upReturnsHome() throws Exception {
		Audioplayer_1607014724_c2e4fbe588 activity = openWithPlaylist();
		// Up starts MainActivity and finishes the screen.
		menu(activity, android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void reopeningWhileItsTrackPlaysLeavesItPlaying() throws Exception {
		Audioplayer_1607014724_c2e4fbe588 activity = openWithPlaylist();
		((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(2).performClick();
		until("Tone 880 plays", () -> "Tone 880".equals(service.getTrackTitle()) && service.isPlaying());
		// A position of 30 s is set so the reopened screens can be checked against it.
		service.seekTo(30000);
		AudioItem playing = service.getCurrentItem();
		close();

		// From the notification, and from home: the track goes on where it was.
		Intent fromNotification = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertTrue(fromNotification.getBooleanExtra("fromNotification", false));
		for (int i = 0; i < 2; i++) {
			// First pass reopens from the notification's saved intent, second from the home
			// screen; neither may restart or move the track.
			Audioplayer_1607014724_c2e4fbe588 again = i == 0 ? show(fromNotification) : open();
			until("the playlist is loaded", () -> rows(again).size() == TITLES.size());
			assertTrue(service.isPlaying());
			assertSame(playing, service.getCurrentItem());
			assertEquals(30, service.getPosition() / 1000);
			View window = again.getWindow().getDecorView();
			assertEquals("Tone 880", text(window, R.id.track_title));
			assertEquals("0:30", text(window, R.id.time_current));
			assertTrue(shown(window, R.id.pause));
			assertEquals(2, service.getPlaylist().getCurrentIndex());
			assertTrue(shown(((RecyclerView) again.findViewById(R.id.recycler)).getChildAt(2), R.id.row_state));
			close();
		}
	}

	@Test
	@Config(qualifiers = "h400dp")
	public void goToCurrentTrackShowsItWhileOneIsCurrent() throws Exception {
		Audioplayer_1607014724_c2e4fbe588 activity = openWithPlaylist();
		LinearLayoutManager rows = (LinearLayoutManager) ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager();
		View next = activity.findViewById(R.id.next);
		// Five NEXT taps from index 0 make index 5, the last row, current.
		for (int i = 0; i < 5; i++) {
			next.performClick();
			pump();
		}
		assertEquals(5, service.getPlaylist().getCurrentIndex());
		assertTrue(rows.findLastCompletelyVisibleItemPosition() < 5);
		// Resetting toasts means a null latest toast proves the menu choice showed none.
		ShadowToast.reset();
		menu(activity, R.id.goto_current_track);
		assertNull(ShadowToast.getTextOfLatestToast());
		// The list has scrolled so that row 5 is fully visible.
		assertEquals(5, rows.findLastCompletelyVisibleItemPosition());
	}
}
