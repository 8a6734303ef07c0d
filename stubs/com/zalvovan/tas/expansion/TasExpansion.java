// Stand-in for the TAS manager's expansion (the TAS manager is a host program, not rebuilt here;
// a dex cannot load on this JVM, so TasSdk's class loader finds this class through its parent).
// It holds the SDK's listener and prints each call it gets.
package com.zalvovan.tas.expansion;

import android.content.Context;

public class TasExpansion {
    private static Object listener;

    private static void report(String call) {
        System.out.println("TasExpansion." + call);
    }

    public static void setSdkVersion(String version) {
        report("setSdkVersion " + version);
    }

    public static boolean initialize(Context context, Object messageListener) {
        listener = messageListener;
        report("initialize " + context.getPackageName());
        return listener != null;
    }

    public static void sendMessage(int msgType, String message) {
        report("sendMessage " + msgType + "," + message);
    }

    public static void sendAsyncMessage(String message) {
        report("sendAsyncMessage " + message);
    }
}
