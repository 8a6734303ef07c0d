package com.zalvovan.uiview.tos.toast

import android.app.Activity
import android.widget.Toast

/**
 * The SDK's toast; a duration of 1 shows it long.
 */
class NMToast private constructor(private val toast: Toast) {

    fun show() = toast.show()

    companion object {
        fun makeText(activity: Activity, text: CharSequence, duration: Int) =
            NMToast(Toast.makeText(activity, text, duration))
    }
}
