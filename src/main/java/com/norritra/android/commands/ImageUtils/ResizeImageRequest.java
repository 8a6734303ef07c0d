/*
 * Holds a string key, a target width and height, and an integer resize policy.
 */
package com.norritra.android.commands.ImageUtils;

public class ResizeImageRequest {
    public String key;
    public int width;
    public int height;
    public int resizePolicy;
}
