package com.zalvovan.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Resources are looked up by name in the app's own package, so the app may replace the SDK's.
 */
public class Utils {
	public static int getResourceId(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getLayoutId(Context context, String name) {
		return getResourceId(context, "layout", name);
	}

	public static int getViewId(Context context, String name) {
		return getResourceId(context, "id", name);
	}

	/**
	 * True when some installed activity can view the URL.
	 */
	public static boolean isAvailableIntent(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}
}
