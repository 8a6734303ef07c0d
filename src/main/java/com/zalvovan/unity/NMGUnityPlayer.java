package com.zalvovan.unity;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * The SDK's side of Unity: messages go to the SDK's game object, ZalvovanSDKManager.
 */
public class NMGUnityPlayer {
	public static final String GAME_OBJECT = "ZalvovanSDKManager";
	public static final String METHOD = "onNMGMessage";

	public static void sendMessage(NMGMessage message) {
		UnityPlayer.UnitySendMessage(GAME_OBJECT, METHOD, message.toString());
	}

	public static Activity getCurrentActivity() {
		return UnityPlayer.currentActivity;
	}
}
