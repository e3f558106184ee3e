package com.ixlerel.dev291430.app640530;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the content view through the {@link #setContentView()} hook, shows Up
 * when the parent screen can be reached, hands the theme's colours to {@link #onToolbarSwatchReady}
 * and tells the screen when ads may load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Delay before {@link #onDelayedAdLoad()}, so the screen content loads first. */
	static final long AD_LOAD_DELAY_MS = 1000;

	private final Handler adHandler = new Handler();
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && isToolbarEnabled()) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
		adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
				ThemeUtils.resolveColor(this, R.attr.colorAccent));
	}

	@Override
	protected void onDestroy() {
		adHandler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** Class names of the screens that Up returns to, nearest first. */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return new NavigationRules().isReachable(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/** Called once, a moment after the screen is created, when ads may load. */
	public void onDelayedAdLoad() {
	}

	/** The toolbar and accent colours are known; -1 means no toolbar colour. */
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** Adds the app-wide items after the screen's own ones. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean ownItemsAdded) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = NavigationRules.parentClass(this);
			if (parent != null) {
				startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/** Decides whether a screen's parent can be navigated to. */
	public static class NavigationRules {

		/** True when the nearest parent named by the screen exists, under the given navigation style. */
		public boolean isReachable(Activity activity, String themeName) {
			return parentClass(activity) != null;
		}

		static Class<?> parentClass(Activity activity) {
			if (!(activity instanceof AndromoActivity)) {
				return null;
			}
			String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
			if (names == null || names.length == 0) {
				return null;
			}
			String name = names[0].startsWith(".") ? activity.getPackageName() + names[0] : names[0];
			try {
				Class<?> parent = Class.forName(name);
				return Activity.class.isAssignableFrom(parent) ? parent : null;
			} catch (ClassNotFoundException e) {
				return null;
			}
		}
	}
}
