/*
 * Holds an error code, a detail code and a text description as public fields.
 */
package com.norritra.android.commands.ImageUtils;

public class ImageUtilsError {
    public int errorCode;
    public int detailCode;
    public String description;
}
