/*
 * Holds one integer permission code and has no behaviour of its own.
 */
package com.norritra.android.commands.ImageUtils;

public class PermissionRequest {
    public int permission;
}
