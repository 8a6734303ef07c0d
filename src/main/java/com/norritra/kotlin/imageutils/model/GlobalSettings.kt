package com.norritra.kotlin.imageutils.model

import android.content.Context

/**
 * Settings shared by the image utils controllers; NativeImageUtils fills them before initialize.
 */
class GlobalSettings {
    @JvmField var applicationIdentifier: String? = null
    lateinit var currentContext: Context
    lateinit var thumbnailConstraint: ThumbnailConstraint

    /**
     * Largest encoded image in bytes that compression aims for.
     */
    var maxImageSize: Int = 0

    companion object {
        private val shared: GlobalSettings by lazy { GlobalSettings() }

        fun instance(): GlobalSettings = shared
    }
}
