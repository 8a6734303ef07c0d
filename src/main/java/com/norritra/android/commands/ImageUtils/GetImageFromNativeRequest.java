/*
 * Holds an image source code, matching one of the two constants, and a compress flag that the
 * constructor sets to true.
 */
package com.norritra.android.commands.ImageUtils;

public class GetImageFromNativeRequest {

    public final static int SOURCE_GALLERY = 0;
    public final static int SOURCE_CAMERA = 1;

    public boolean compressIfNeed;
    public int imageSource;

    public GetImageFromNativeRequest(){
        compressIfNeed = true;
    }
}
