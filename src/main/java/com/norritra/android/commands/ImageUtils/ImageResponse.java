/*
 * Holds two public string keys named originalKey and thumbnailKey, with no behaviour of its own.
 */
package com.norritra.android.commands.ImageUtils;

public class ImageResponse {

    public String originalKey;
    public String thumbnailKey;

}
