package com.ixlerel.dev291430.app640530;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void homeListsSectionsAndOpensTheStore() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView grid = home.findViewById(R.id.sections);
		String[] titles = home.getResources().getStringArray(R.array.main_section_titles);
		assertEquals(titles.length, grid.getChildCount());
		int store = java.util.Arrays.asList(home.getResources().getStringArray(R.array.main_section_classes))
				.indexOf("Googleplay_1584980504_342e261b84");
		TextView cell = (TextView) grid.getChildAt(store);
		assertEquals(home.getString(R.string.Googleplay_1584980504_342e261b84_title), cell.getText().toString());
		cell.performClick();
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals("http://play.google.com/store/apps/details?id=com.ixlerel.dev291430.app640530", opened.getDataString());
	}
}
