/*
 * Checks the NativeInformation command. getDeviceData answers with the content view's size and the
 * default language. Later inset and layout passes push events to Unity with nonce -1 for the safe
 * area, the keyboard height and the screen width.
 */
package com.norritra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeInformationTest {
    @Rule public UnityMessages unity = new UnityMessages();

    @Test
    public void deviceDataThenLayoutEventsAndSafeArea() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Lets the content view receive the window insets itself instead of the decor consuming
        // them.
        activity.getWindow().setDecorFitsSystemWindows(false);
        UnityPlayer.currentActivity = activity;
        Application app = Application.getInstance();
        app.addCommand("NativeInformation");

        app.execute(4, "NativeInformation", "getDeviceData", null);
        shadowOf(Looper.getMainLooper()).idle();
        String reply = unity.sent("FunObject.Callback").get(0);
        assertTrue(reply.startsWith("4||"));
        // substring(3) drops the 4|| prefix, leaving the JSON object.
        JsonObject data = JsonParser.parseString(reply.substring(3)).getAsJsonObject();
        View content = activity.findViewById(android.R.id.content);
        assertEquals(content.getWidth(), data.get("deviceWidth").getAsInt());
        assertEquals(content.getHeight(), data.get("deviceHeight").getAsInt());
        assertEquals("en", data.get("defaultLanguage").getAsString());

        // Requesting insets and layout again triggers the command's listeners; the asserted safe
        // area has every side at 0.
        content.requestApplyInsets();
        content.requestLayout();
        // Also runs work posted up to 20 ms ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));

        List<String> events = unity.sent("FunObject.Callback");
        assertTrue(events.contains("-1||EventSafeAreaSetted||{\"left\":0,\"right\":0,\"top\":0,\"bottom\":0}"));
        assertTrue(events.contains("-1||EventChangeKeyboardHeight||0.0"));
        assertTrue(events.contains("-1||EventChangeScreenSize||" + content.getWidth()));
    }
}
