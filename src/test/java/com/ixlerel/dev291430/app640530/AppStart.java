package com.ixlerel.dev291430.app640530;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixlerel.dev291430.app640530.stubs.AudioHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The program's start under Robolectric (README): starts the stand-in audio host on the port that
 * the track data names, launches the manifest's launcher activity, saves a screenshot of it to
 * target/screenshots/home.png, then opens the audio section from the home grid as a user would
 * and saves target/screenshots/audio.png once its playlist is shown. Robolectric starts no
 * services by itself, so this stands in for the system there: started services get their intents,
 * and the playback service is bound.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, Service> services = new HashMap<>();

	@Test
	public void start() throws Exception {
		AudioHost host = AudioHost.start(AudioHost.DEFAULT_PORT);
		// Robolectric's player stands in for the device's: it plays every source as a one-second track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		try {
			AudioService audio = (AudioService) service(new Intent(app, AudioService.class));
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			Activity home = Robolectric.buildActivity(launcher, launch).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			screenshot(home, "home");

			int audioSection = Arrays.asList(app.getResources().getStringArray(R.array.main_section_classes))
					.indexOf(Audioplayer_1607014724_c2e4fbe588.class.getSimpleName());
			((RecyclerView) home.findViewById(R.id.sections)).getChildAt(audioSection).performClick();
			Intent open = shadowOf(home).getNextStartedActivity();
			Activity screen = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open)
					.setup().get();
			RecyclerView list = screen.findViewById(R.id.recycler);
			for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
					&& (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); ) {
				runStartedServices();
				Thread.sleep(50);
			}
			runStartedServices();
			screenshot(screen, "audio");
		} finally {
			host.stop();
		}
	}

	/** Hands each started service its intent, creating the service on its first start. */
	private void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			service(intent).onStartCommand(intent, 0, 1);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Service service(Intent intent) {
		String name = intent.getComponent().getClassName();
		if (!services.containsKey(name)) {
			try {
				services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return services.get(name);
	}

	static void screenshot(Activity activity, String name) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screenshots");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + new File(dir, name + ".png").getAbsolutePath());
	}
}
