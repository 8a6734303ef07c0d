// Stand-in for Unity's player (the host engine, not rebuilt here): the activity Unity holds and
// the messages it receives, each printed as one line.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
    }
}
