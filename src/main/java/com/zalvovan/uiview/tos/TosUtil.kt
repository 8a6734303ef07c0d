package com.zalvovan.uiview.tos

import android.view.Window

/**
 * System bar visibility as the window's system UI flags, so a dialog can copy the activity's.
 */
object TosUtil {
    @Suppress("DEPRECATION")
    fun getSystemBarsVisibility(window: Window?): Int = window?.decorView?.systemUiVisibility ?: 0

    @Suppress("DEPRECATION")
    fun setSystemBarsVisibility(window: Window?, visibility: Int) {
        window?.decorView?.systemUiVisibility = visibility
    }
}
