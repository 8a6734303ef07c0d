/*
 * Device facts that NativeInformation.getDeviceData fills and returns to Unity.
 */
package com.norritra.android.commands;

public class NativeData {
    public String defaultLanguage;
    public String downloadPath;
    public int deviceWidth;
    public int deviceHeight;
}
