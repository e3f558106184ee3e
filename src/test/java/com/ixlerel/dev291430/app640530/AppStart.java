package com.ixlerel.dev291430.app640530;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.ixlerel.dev291430.app640530.stubs.AudioHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start under Robolectric (README): starts the stand-in audio host on the port that
 * the track data names, launches the manifest's launcher activity and saves a screenshot of it to
 * target/screenshots/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		AudioHost host = AudioHost.start(AudioHost.DEFAULT_PORT);
		try {
			Context app = RuntimeEnvironment.getApplication();
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			Activity home = Robolectric.buildActivity(launcher, launch).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			screenshot(home, "home");
		} finally {
			host.stop();
		}
	}

	static void screenshot(Activity activity, String name) throws Exception {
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
