/*
 * Holds four mutable insets; note that the constructor takes them as left, right, top, bottom, not
 * clockwise.
 */
package com.norritra.android.commands;

/**
 * Safe-area insets for EventSafeAreaSetted, in pixels.
 */
public class NativeRect {
    public int left;
    public int right;
    public int top;
    public int bottom;

    public NativeRect(int left, int right, int top, int bottom) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }
}
