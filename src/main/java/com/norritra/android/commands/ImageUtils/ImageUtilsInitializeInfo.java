/*
 * Holds setup values, and the constructor fills in the defaults: max image size 10, a 200 by 200
 * thumbnail and resize policy 0.
 */
package com.norritra.android.commands.ImageUtils;

public class ImageUtilsInitializeInfo {
    public String applicationIdentifier;
    public int maxImageSize;
    public int thumbnailWidth;
    public int thumbnailHeight;
    public int thumbnailResizePolicy;

    public ImageUtilsInitializeInfo() {
        maxImageSize = 10;
        thumbnailWidth = 200;
        thumbnailHeight = 200;
        thumbnailResizePolicy = 0;
    }
}
