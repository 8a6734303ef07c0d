/*
 * Sample command that shows both directions of the Unity bridge. The constructor registers
 * listeners for two Unity events: the pause event only logs its parameter, while the unity event
 * parses its payload into TestData, logs the fields and dispatches "nativeEvent" back to Unity.
 * callNative answers the caller directly, then starts its own call to Unity and logs whatever
 * response comes back.
 */
package com.norritra.android.commands;

import com.norritra.android.Application;
import com.norritra.android.data.UnityRequest;
import com.norritra.android.data.UnityResponse;
import com.norritra.android.interfaces.NativeCommand;
import com.norritra.android.interfaces.UnityCallback;

public class NativeAOSSample extends NativeCommand
{
    private void onApplicationPause(String params)
    {
        Application.log("[NativeAOSSample] onApplicationPause::" + params);
    }

    private void onUnityEvent(UnityRequest request) {
        Application.log("[NativeAOSSample] onUnityEvent:: " + request.param);

        // The payload must hold at least two entries in stringList and childList, because get(1)
        // below reads the second element and throws on shorter lists.
        TestData obj = request.getParam(TestData.class);

        Application.log("[NativeAOSSample] onUnityEvent.intType:: " + obj.intType);
        Application.log("[NativeAOSSample] onUnityEvent.longType:: " + obj.longType);
        Application.log("[NativeAOSSample] onUnityEvent.boolType:: " + obj.boolType);
        Application.log("[NativeAOSSample] onUnityEvent.stringType:: " + obj.stringType);
        Application.log("[NativeAOSSample] onUnityEvent.stringList:: " + obj.stringList.get(1));
        Application.log("[NativeAOSSample] onUnityEvent.childList:: " + obj.childList.get(1).item);

        this.dispatchEvent("nativeEvent", "This event from Native");
    }

    public NativeAOSSample()
    {
        // The listeners are registered in the constructor, so events reach this command as soon as
        // it exists, with no setup call needed.
        this.addEventListener("onApplicationPause", new NativeCommand.ExecuteListener()
        {
            @Override
            public void execute(final UnityRequest request)
            {
                NativeAOSSample.this.onApplicationPause(request.param);
            }
        });

        this.addEventListener("unityEvent", new NativeCommand.ExecuteListener() {
            @Override
            public void execute(final UnityRequest request) {
                NativeAOSSample.this.onUnityEvent(request);
            }
        });
    }

    public void callNative(UnityRequest request)
    {
        // The direct reply to the caller is sent before the outgoing NativeRequest call, which
        // answers later through the callback.
        respond("callNative", "This is from native callback");

        call("NativeRequest", null, new UnityCallback() {
            @Override
            public void onResponse(UnityResponse response) {
                Application.log(this, "callback::" + response);
            }
        });
    }
}
