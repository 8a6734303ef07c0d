/*
 * Detail codes, sent to the error callback by ordinal; fromInt maps back.
 */
package com.norritra.kotlin.imageutils.utils

enum class DetailCode {
    NeedGalleryPermission,
    NeedCameraPermission;

    companion object {
        fun fromInt(value: Int) = DetailCode.values().first { it.ordinal == value }
    }
}
