/*
 * Robolectric tests for the home screen. They check that the section list matches its resource
 * arrays and that the store section falls back from a market link to a web link to a toast,
 * varying by the static StoreLauncher.store flavor. They also cover the grid's span count, the
 * Glide module's decode format and the checkbox preference's title wrapping. The helper answer()
 * registers links with the shadow package manager so that only those links resolve, and
 * resetStore() undoes the store flavor after each test because the field is static.
 */
package com.ixlerel.dev291430.app640530;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static final String SUBLINK = "details?id=com.ixlerel.dev291430.app640530";

	@After
	public void resetStore() {
		// The store flavor is a static field and outlives the test, so a test that switches to
		// "amazon" or "other" would otherwise change the next one.
		StoreLauncher.store = "google";
	}

	private MainActivity startHome() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idling the main looper runs posted layout work, so the section list has its children
		// before any lookup.
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	private TextView section(MainActivity home, String className) {
		// The section's index in main_section_classes is taken as its child position in the list,
		// so this only holds while every section is laid out in array order; an unknown class
		// gives -1, and getChildAt then returns null.
		int at = Arrays.asList(home.getResources().getStringArray(R.array.main_section_classes)).indexOf(className);
		return (TextView) ((RecyclerView) home.findViewById(R.id.sections)).getChildAt(at);
	}

	private void answer(String link) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "store.app";
		info.activityInfo.name = "store.app.Main";
		// Only an ACTION_VIEW intent with exactly this URI resolves afterwards; registrations add
		// up within a test, so later clicks can reach earlier links too.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
	}

	@Test
	public void homeListsItsSections() {
		MainActivity home = startHome();
		String[] titles = home.getResources().getStringArray(R.array.main_section_titles);
		RecyclerView grid = home.findViewById(R.id.sections);
		assertEquals(titles.length, grid.getChildCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) grid.getChildAt(i)).getText().toString());
		}
	}

	@Test
	public void storeSectionOpensTheMarketLinkElseTheWebElseToasts() {
		MainActivity home = startHome();
		TextView store = section(home, "Googleplay_1584980504_342e261b84");
		store.performClick();
		// Nothing is registered yet, so neither link resolves, no activity starts and the failure
		// toast is the only outcome.
		assertNull(shadowOf(home).getNextStartedActivity());
		assertEquals(home.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

		answer("http://play.google.com/store/apps/" + SUBLINK);
		store.performClick();
		assertEquals("http://play.google.com/store/apps/" + SUBLINK, shadowOf(home).getNextStartedActivity().getDataString());

		// With both links answering, the market link wins, which shows it is tried before the web
		// link.
		answer("market://" + SUBLINK);
		store.performClick();
		assertEquals("market://" + SUBLINK, shadowOf(home).getNextStartedActivity().getDataString());
	}

	@Test
	public void amazonAndOtherStoresTakeTheirOwnLinks() {
		MainActivity home = startHome();
		// The flavor is read at click time, so setting it after the screen starts still takes
		// effect.
		StoreLauncher.store = "amazon";
		answer("amzn://apps/com.ixlerel.dev291430.app640530");
		section(home, "Googleplay_1584980504_342e261b84").performClick();
		assertEquals("amzn://apps/com.ixlerel.dev291430.app640530", shadowOf(home).getNextStartedActivity().getDataString());

		StoreLauncher.store = "other";
		section(home, "Googleplay_1584980504_342e261b84").performClick();
		// The amazon link is still registered, but the "other" flavor asks for the market link and
		// no web link was registered here, so nothing starts.
		assertNull("no store answers the market link", shadowOf(home).getNextStartedActivity());
		answer("market://" + SUBLINK);
		section(home, "Googleplay_1584980504_342e261b84").performClick();
		assertEquals("market://" + SUBLINK, shadowOf(home).getNextStartedActivity().getDataString());
	}

	@Test
	public void gridSpanCountApproachesTheDesiredColumnWidth() {
		Context context = startHome();
		int desired = ThemeUtils.getDesiredGridWidth(context);
		assertTrue(ThemeUtils.shouldAdjustSpanCount(context));
		RecyclerView recycler = new RecyclerView(context);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 2);
		recycler.setLayoutManager(manager);
		// desired 320dp over 2 spans is 160dp a column: at 5 columns' width the best count is 5.
		recycler.layout(0, 0, desired / 2 * 5, 100);
		manager.onAttachedToWindow(recycler);
		assertEquals(5, manager.getSpanCount());
		// Narrower than the tentative count's columns: the count is never lowered.
		recycler.layout(0, 0, desired / 4, 100);
		// The previous step raised the count to 5, so it is put back to 2 before checking that a
		// narrow width keeps it.
		manager.setSpanCount(2);
		manager.onAttachedToWindow(recycler);
		assertEquals(2, manager.getSpanCount());
	}

	@Test
	public void glideAppliesTheModuleWhenItStarts() throws Exception {
		// getDecodeFormat is not public, so reflection with setAccessible reads it; Glide.get
		// initializes Glide, which is when the app's module applies its options.
		Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(RuntimeEnvironment.getApplication())));
	}

	@Test
	public void checkboxPreferenceLetsItsTitleWrap() {
		Context context = startHome();
		CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
		TextView title = new TextView(context);
		title.setId(android.R.id.title);
		// The title starts limited to one line, so a maximum of Integer.MAX_VALUE afterwards can
		// only come from the binding, which finds the view by android.R.id.title.
		title.setSingleLine(true);
		FrameLayout row = new FrameLayout(context);
		row.addView(title);
		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
		assertEquals(Integer.MAX_VALUE, title.getMaxLines());
	}
}
