/*
 * Holds a flag and alert texts, and NativeAlertInfo is non-static, so each instance needs an
 * enclosing OpenSettingRequest to be created.
 */
package com.norritra.android.commands.ImageUtils;

public class OpenSettingRequest {
    public boolean useNativeAlert;
    public NativeAlertInfo nativeAlertInfo;

    public class NativeAlertInfo{
        public String title;
        public String message;
        public String okButtonMessage;
        public String cancelButtonMessage;
    }
}
