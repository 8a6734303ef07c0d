/*
 * Reads the zone and profile server URL lazily, on the first getter call, from an XML resource
 * found by name through the current Unity activity. Both getters go through the synchronized load,
 * so the first caller's thread parses the file and concurrent callers wait for it.
 */
package com.zalvovan;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.zalvovan.unity.NMGUnityPlayer;
import com.zalvovan.util.Utils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The SDK's settings, read once from the app's res/xml/nmconfiguration.xml: the attributes of its
 * configuration element.
 */
public class Configuration {
	private static String zone;
	private static String profileServerUrl;

	public static String getZone() {
		load();
		return zone;
	}

	public static String getProfileServerUrl() {
		load();
		return profileServerUrl;
	}

	private static synchronized void load() {
		// zone marks the load as done, so a file whose configuration element lacks a zone
		// attribute is parsed again on every call.
		if (zone != null)
			return;

		Context context = NMGUnityPlayer.getCurrentActivity();
		XmlResourceParser parser = context.getResources().getXml(Utils.getResourceId(context, "xml", "nmconfiguration"));
		try {
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("configuration")) {
					profileServerUrl = parser.getAttributeValue(null, "profileServerUrl");
					zone = parser.getAttributeValue(null, "zone");
				}
			}
		} catch (XmlPullParserException | IOException e) {
			throw new IllegalStateException("nmconfiguration.xml is not readable", e);
		} finally {
			parser.close();
		}
	}
}
