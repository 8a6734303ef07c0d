package com.zalvovan.uiview.tos

import com.zalvovan.Log

/**
 * The terms screens' platform log: one line per event, with its parameter and the terms it is about.
 */
object TosLog {
    private val TAG = TosLog::class.java.simpleName

    fun sendPlatformLog(category: String, action: String, param: Int, termsCode: String) {
        Log.i(TAG, "$category $action param=$param termsCode=$termsCode")
    }
}
