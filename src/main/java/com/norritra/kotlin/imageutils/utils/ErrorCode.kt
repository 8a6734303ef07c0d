/*
 * Top-level error codes; fromInt throws when no ordinal matches the value.
 */
package com.norritra.kotlin.imageutils.utils

enum class ErrorCode {
    PermissionError;

    companion object {
        fun fromInt(value: Int) = ErrorCode.values().first { it.ordinal == value }
    }
}
