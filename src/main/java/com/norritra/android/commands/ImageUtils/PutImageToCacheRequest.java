/*
 * Holds a string key and an integer expiryFor value, with no behaviour of its own.
 */
package com.norritra.android.commands.ImageUtils;

public class PutImageToCacheRequest {

    public String key;
    public int expiryFor;
}
