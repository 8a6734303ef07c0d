/*
 * Holds an integer permission code together with an integer state for it.
 */
package com.norritra.android.commands.ImageUtils;

public class PermissionResponse {
    public int permission;

    public int state;
}
