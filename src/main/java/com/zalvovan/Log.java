package com.zalvovan;

/**
 * The SDK's log: every line goes to logcat under the SDK's tag prefix.
 */
public class Log {
	private static final String PREFIX = "ZalvovanS.";

	public static void v(String tag, String message) {
		android.util.Log.v(PREFIX + tag, message);
	}

	public static void d(String tag, String message) {
		android.util.Log.d(PREFIX + tag, message);
	}

	public static void i(String tag, String message) {
		android.util.Log.i(PREFIX + tag, message);
	}

	public static void w(String tag, String message) {
		android.util.Log.w(PREFIX + tag, message);
	}

	public static void e(String tag, String message) {
		android.util.Log.e(PREFIX + tag, message);
	}
}
