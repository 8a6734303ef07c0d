/*
 * Drives the Application singleton's command bridge from Unity's side and checks the texts it
 * sends back, as captured by UnityMessages. The assertions fix the wire formats: answers to a call
 * are nonce||JSON value on FunObject.Callback, native requests to Unity are
 * nonce||command//method||param on FunObject.OnRequest, and native events use nonce -1. execute
 * idles the main looper after each call because the bridge posts its work there.
 */
package com.norritra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.norritra.android.data.UnityRequest;
import com.norritra.android.interfaces.NativeCommand;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    @Rule public UnityMessages unity = new UnityMessages();

    private Application app;

    /** A command whose requests wait until the test answers them. */
    public static class Holding extends NativeCommand {
        /**
         * Counts runs of hold; it answers nothing itself, leaving each request pending until the
         * test calls respond.
         */
        public int handled;

        public void hold(UnityRequest request) {
            handled++;
        }
    }

    /**
     * The singleton keeps commands, pending callbacks, the nonce counter and event listeners
     * between tests, so each is reset before initialize runs again.
     */
    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        app = Application.getInstance();
        app._commandMap.clear();
        app._dicResponse.clear();
        app._nonce = 0;
        Application.eventMap.clear();
        app.initialize();
    }

    private void execute(int nonce, String command, String method, String param) {
        app.execute(nonce, command, method, param);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addedCommandAnswersThroughCallbackAndLogsReachUnity() {
        app.addCommand("NativeAOSSample");
        execute(7, "NativeAOSSample", "callNative", "");

        assertEquals(List.of("7||\"This is from native callback\""), unity.sent("FunObject.Callback"));
        assertTrue(unity.sent("FunObject.NativeLog").contains("[Android Initialized: v0.0.1]"));
    }

    @Test
    public void unknownCommandOrMethodIsLoggedAsError() {
        app.addCommand("NativeMissing");
        app.addCommand("NativeAOSSample");
        execute(1, "NativeMissing", "callNative", "");
        execute(2, "NativeAOSSample", "noSuchMethod", "");

        List<String> log = unity.sent("FunObject.NativeLog");
        // An unknown command name is looked up as a class in com.norritra.android.commands, and
        // neither failure produces a callback.
        assertTrue(log.contains("java.lang.ClassNotFoundException: com.norritra.android.commands.NativeMissing"));
        assertTrue(log.contains("Command not found - NativeMissing"));
        assertTrue(log.contains("Not found method"));
        assertEquals(List.of(), unity.sent("FunObject.Callback"));
    }

    @Test
    public void unityCallbackCompletesThePendingRequestOnce() {
        app.addCommand("NativeAOSSample");
        execute(1, "NativeAOSSample", "callNative", "");
        // After the reset the first native request gets nonce 0, with an empty param after the
        // last separator.
        assertEquals(List.of("0||NativeAOSSample//NativeRequest||"), unity.sent("FunObject.OnRequest"));

        // Unity answers a native request with method $callback and its nonce; the second answer
        // finds no pending entry and is dropped.
        execute(0, "NativeAOSSample", "$callback", "{\"answer\":1}");
        execute(0, "NativeAOSSample", "$callback", "{\"answer\":2}");

        long callbacks = unity.sent("FunObject.NativeLog").stream().filter(l -> l.contains("callback::")).count();
        assertEquals(1, callbacks);
        assertTrue(app._dicResponse.isEmpty());
    }

    @Test
    public void nonceSkipsPendingCallbacksAndWraps() {
        // Nonce 5 is used, and 6 is skipped because a callback is still pending under it, so the
        // counter ends at 7.
        app._nonce = 5;
        app._dicResponse.put(6, response -> { });
        app.request("T", "m", null, response -> { });
        assertEquals(List.of("5||T//m||"), unity.sent("FunObject.OnRequest"));
        assertEquals(7, app._nonce);

        // From MAX_VALUE - 1 the counter wraps to 0, and a request without a callback is sent with
        // nonce -1.
        app._nonce = Integer.MAX_VALUE - 1;
        app.request("T", "m", 1, response -> { });
        assertEquals(0, app._nonce);
        app.request("T", "m", null, null);
        assertEquals("-1||T//m||", unity.sent("FunObject.OnRequest").get(2));
    }

    @Test
    public void eventsReachEveryListenerAndTheSampleAnswers() {
        app.addCommand("NativeAOSSample");
        // Events carry nonce -1 and no command name, and reach every added command.
        execute(-1, null, "onApplicationPause", "true");
        execute(-1, null, "unityEvent", "{\"intType\":3,\"stringList\":[\"a\",\"b\"],\"childList\":[{},{\"item\":\"c\"}]}");

        List<String> log = unity.sent("FunObject.NativeLog");
        assertTrue(log.contains("[NativeAOSSample] onApplicationPause::true"));
        assertTrue(log.contains("[NativeAOSSample] onUnityEvent.intType:: 3"));
        assertTrue(log.contains("[NativeAOSSample] onUnityEvent.childList:: c"));
        assertEquals(List.of("-1||nativeEvent||\"This event from Native\""), unity.sent("FunObject.Callback"));
    }

    @Test
    public void requestsOfOneMethodAreAnsweredOldestFirst() {
        Holding command = new Holding();
        command.execute(UnityRequest.get(1, "hold", ""));
        command.execute(UnityRequest.get(2, "hold", "{}"));
        shadowOf(Looper.getMainLooper()).idle();
        // The oldest request is the current one, and its empty param reads back as null.
        assertNull(command.getRequest("hold").param);

        command.respond("hold", "a");
        shadowOf(Looper.getMainLooper()).idle();
        command.respond("hold", "b");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("1||\"a\"", "2||\"b\""), unity.sent("FunObject.Callback"));
        assertNull(command.getRequest("hold"));
        // The second waits until the first is answered, and then runs once.
        assertEquals(2, command.handled);
    }

    @Test
    public void requestWithoutNonceIsDequeuedAfterItsMethodRuns() {
        Holding command = new Holding();
        // Nonce -1 expects no answer, so the request leaves the queue as soon as hold returns.
        command.execute(UnityRequest.get(-1, "hold", "x"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, command.handled);
        assertNull(command.getRequest("hold"));
    }
}
