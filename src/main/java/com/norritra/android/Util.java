/*
 * Static helpers: hex encoding of byte arrays, plus checks made through the current Unity activity
 * for an installed package and for an active Wi-Fi or mobile network.
 */
package com.norritra.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.unity3d.player.UnityPlayer;

public class Util {
    public static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte becomes two uppercase hex digits, high nibble first; e.g. byte -1 masks to 255 and
     * gives "FF", and an empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }


    public static boolean isPackageExisted(String targetPackage){
        Context context = UnityPlayer.currentActivity;
        PackageManager pm = context.getPackageManager();
        try {
            // The lookup throws NameNotFoundException when the package is not installed, which
            // maps to false.
            pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
        }catch (PackageManager.NameNotFoundException e){
            return false;
        }
        return true;
    }

  /**
   * 网络是否可用
   */
  public static boolean isNetworkEnable() {
    Context context = UnityPlayer.currentActivity.getApplicationContext();
    ConnectivityManager manager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
    // A network that is still connecting counts as available; no active network, or any type other
    // than Wi-Fi or mobile, gives false.
    if ((null != activeNetwork)) {
      if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && activeNetwork.isConnectedOrConnecting())
        return true;
      if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE && activeNetwork.isConnectedOrConnecting())
        return true;
    }
    return false;
  }



}
