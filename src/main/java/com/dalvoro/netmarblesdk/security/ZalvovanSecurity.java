/*
 * Static bridge that Unity code calls to drive the NmssSa singleton: init with the current Unity
 * activity, pause and resume forwarding, run, point reporting and integrity checks. Only
 * getCertValue sends a result back to Unity, through UnitySendMessage.
 */
package com.dalvoro.netmarblesdk.security;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import nmss.app.NmssSa;

public class ZalvovanSecurity {

	static final String TAG = ZalvovanSecurity.class.getName();
	/**
	 * Name of the Unity GameObject that receives results; FUNC_NmssCertValue is the method called
	 * on it.
	 */
	static final String unityClassName = "ZalvovanSDKManager";
	static final String FUNC_NmssCertValue = "onNmssCertValue";
	static final String FUNC_DetectNotify = "onDetectNotify";

    public static void NmssInit() {
        Log.i(TAG, "NmssInit");
        NmssSa.getInstObj().init(UnityPlayer.currentActivity, null);
    }

    public static void onPause() {
        NmssSa.getInstObj().onPause();
    }

    public static void onResume() {
        NmssSa.getInstObj().onResume();
    }

    public static void NmssRun(String pid) {
        NmssSa.getInstObj().run(pid);
    }


    /**
     * The value is computed on the main thread after this call returns. It is delivered to
     * onNmssCertValue on the ZalvovanSDKManager object.
     */
    public static void getCertValue(final String token) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UnityPlayer.UnitySendMessage(unityClassName, FUNC_NmssCertValue
						, NmssSa.getInstObj().getCertValue(token));
            }
        }, 0);
    }

    public static void getPoint(float x, float y) {

        NmssSa.getInstObj().GetPoint(x, y);

    }

	public static void detectApkIntgError(boolean isShow, boolean isFinish)
	{
		NmssSa.getInstObj().detectApkIntgError(isShow, isFinish);
	}
}
