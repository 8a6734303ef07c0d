/*
 * Stores review status and review count per pin in a private preference file, with keys built from
 * a prefix, the current zone, the pin id and, when it is not zero, a version. Every method lazily
 * opens the one shared static SharedPreferences and returns 0 or null when the context is null.
 * The file also holds a version string with a fixed default and reads a version value from a
 * separate preference file.
 */
package com.zalvovan.uiview.gamereview;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalvovan.Configuration;

public class GameReviewDataManager
{
	public static final String SETTING_FILENAME = "customerSupport";
	public static final String REVIEW_STATUS = "reviewStatus";
	public static final String REVIEW_COUNT = "reviewCount";
	public static final String KEY_VERSION = "ZalvovanS.CustomerSupportVersion";

	/**
	 * Opened once from the first context passed in; later contexts are not used to reopen it.
	 */
	private static SharedPreferences preferences;

	public static void createPreference(Context context)
	{
		if(preferences == null)
			preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
	}

	public static void saveReviewStatus(Context context, String pinId, int status)
	{
		if(context == null)
			return;

		createPreference(context);

		SharedPreferences.Editor editor = preferences.edit();

		// Writes the same key as the versioned overload with version 0, so both forms share one
		// stored value.
		String key = REVIEW_STATUS + "." + Configuration.getZone() + "." + pinId;
		editor.putInt(key, status);
		// commit writes synchronously on the calling thread, which here is the click handler.
		editor.commit();
	}

	public static void saveReviewStatus(Context context, String pinId, long version, int status)
	{
		if(context == null)
			return;
		
		createPreference(context);

		SharedPreferences.Editor editor = preferences.edit();

		String key;
		// Version 0 uses the bare key; any other version appends it, as in
		// "reviewStatus.<zone>.pin.7", so each version counts separately from zero.
		if(version == 0)
		{
			key = REVIEW_STATUS + "." + Configuration.getZone() + "." + pinId;
			editor.putInt(key, status);
		}
		else
		{
			key = REVIEW_STATUS + "." + Configuration.getZone() + "." + pinId + "." + version;
			editor.putInt(key, status);
		}
		
		editor.commit();
	}

	public static int loadReviewStatus(Context context, String pinId)
	{
		if(context == null)
			return 0;

		createPreference(context);

		String key = REVIEW_STATUS + "." + Configuration.getZone() + "." + pinId;
		// A key that was never written reads as 0.
		return preferences.getInt(key, 0);
	}

	public static int loadReviewStatus(Context context, String pinId, long version)
	{
		if(context == null)
			return 0;

		createPreference(context);

		if(version == 0)
		{
			String key = REVIEW_STATUS + "." + Configuration.getZone() + "." + pinId;
			return preferences.getInt(key, 0);
		}
		else
		{
			String key = REVIEW_STATUS + "." + Configuration.getZone() + "." + pinId + "." + version;
			return preferences.getInt(key, 0);
		}
	}

	public static void saveReviewCount(Context context, String pinId, long version, int count)
	{
		if(context == null)
			return;

		createPreference(context);

		SharedPreferences.Editor editor = preferences.edit();

		String key;
		if(version == 0)
		{
			key = REVIEW_COUNT + "." + Configuration.getZone() + "." + pinId;
			editor.putInt(key, count);
		}
		else
		{
			key = REVIEW_COUNT + "." + Configuration.getZone() + "." + pinId + "." + version;
			editor.putInt(key, count);
		}

		editor.commit();
	}

	public static int loadReviewCount(Context context, String pinId, long version)
	{
		if(context == null)
			return 0;

		createPreference(context);

		if(version == 0)
		{
			String key = REVIEW_COUNT + "." + Configuration.getZone() + "." + pinId;
			return preferences.getInt(key, 0);
		}
		else
		{
			String key = REVIEW_COUNT + "." + Configuration.getZone() + "." + pinId + "." + version;
			return preferences.getInt(key, 0);
		}
	}

	public static void setVersion(Context context, String version)
	{
		if(context == null)
			return;

		createPreference(context);

		SharedPreferences.Editor editor = preferences.edit();

		// An empty version removes the key, so getVersion falls back to its default again.
		if(TextUtils.isEmpty(version))
			editor.remove(KEY_VERSION);
		else
			editor.putString(KEY_VERSION, version);

		editor.commit();
	}

	public static String getVersion(Context context)
	{
		if(context == null)
			return null;

		createPreference(context);

		return preferences.getString(KEY_VERSION, "1.0.0.4000");
	}

	public static String getCommonWebViewVersion(Context context)
	{
		if(context == null)
			return null;

		// Reads a separate preference file, not the cached one, and returns an empty string when
		// the value is absent.
		SharedPreferences cwvPreferences = context.getSharedPreferences("ZalvovanS.CommonWebView", Context.MODE_PRIVATE);
		return cwvPreferences.getString("ZalvovanS.CommonWebViewVersion", "");
	}
}
