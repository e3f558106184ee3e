package com.ixlerel.dev291430.app640530;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1584980504_342e261b84 {

	public void runIntent(Context context) {
		String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1584980504_342e261b84_sublink);
		if (StoreLauncher.isAmazonStore()) {
			String amazonId = StoreLauncher.amazonId(sublink);
			// An empty ID means no Amazon link can be built, so only a toast is shown.
			if (amazonId.length() > 0) {
				StoreLauncher.openStoreLink(context,
						"amzn://apps/" + amazonId,
						"http://www.amazon.com/gp/mas/dl/" + amazonId);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (StoreLauncher.isOtherStore()) {
			String resolvedLink = StoreLauncher.resolveLink(context, sublink);
			if (resolvedLink != null && ! resolvedLink.equals("")) {
				StoreLauncher.openStoreLink(context, resolvedLink, resolvedLink);
			}
		} else {
			StoreLauncher.openStoreLink(context,
					"market://" + sublink,
					((sublink.startsWith("details?") || sublink.startsWith("developer?")) ? "http://play.google.com/store/apps/" : (sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" : "http://play.google.com/store/")) + sublink);
		}
	}
}
