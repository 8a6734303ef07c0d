/*
 * Both enums turn an integer into the constant at that ordinal, so the order of the constants is
 * the numbering. An out-of-range value makes first throw NoSuchElementException.
 */
package com.norritra.kotlin.imageutils.model

class Permissions {
    /**
     * Numbered as PermissionFragment numbers them: gallery 0, camera 1.
     */
    enum class PermissionType {
        PERMISSION_ACCESS_GALLERY,
        PERMISSION_ACCESS_CAMERA;

        companion object {
            fun fromInt(value: Int) = PermissionType.values().first { it.ordinal == value }
        }
    }

    /**
     * Numbered as declared: granted 0, denied 1, should ask 2.
     */
    enum class PermissionState {
        PERMISSION_GRANTED,
        PERMISSION_DENIED,
        PERMISSION_SHOULD_ASK;

        companion object {
            fun fromInt(value: Int) = PermissionState.values().first { it.ordinal == value }
        }
    }
}
