package com.ixlerel.dev291430.app640530;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store links for the store that this build is published in.
 */
public final class StoreLauncher {

	/** The store this build is published in: "google", "amazon" or the name of another store. */
	static String store = "google";

	private StoreLauncher() {
	}

	public static boolean isAmazonStore() {
		return "amazon".equals(store);
	}

	public static boolean isOtherStore() {
		return !"google".equals(store) && !isAmazonStore();
	}

	/** The package id in a "details?id=..." link, or "" when it has none. */
	public static String amazonId(String link) {
		Uri uri = Uri.parse("market://" + link);
		String id = uri.getQueryParameter("id");
		return id == null ? "" : id;
	}

	/** The market link that an installed store answers, or null when no store does. */
	public static String resolveLink(Context context, String link) {
		String market = "market://" + link;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(market));
		return intent.resolveActivity(context.getPackageManager()) != null ? market : null;
	}

	/** Opens the link in the app that answers it, else the web fallback, else shows a toast. */
	public static void openStoreLink(Context context, String link, String fallback) {
		for (String candidate : new String[] {link, fallback}) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(candidate)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (intent.resolveActivity(context.getPackageManager()) != null) {
				context.startActivity(intent);
				return;
			}
		}
		Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
	}
}
