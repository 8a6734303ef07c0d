/*
 * Holds a single public string key and has no behaviour of its own.
 */
package com.norritra.android.commands.ImageUtils;

public class GetImageFromCacheRequest {
    public String key;
}
