/*
 * fromInt picks the policy by ordinal (area 0, width 1, height 2); other values throw.
 */
package com.norritra.kotlin.imageutils.model

enum class ResizePolicy {
    KEEP_RATIO_AND_MATCH_AREA,
    KEEP_RATIO_BASED_WIDTH,
    KEEP_RATIO_BASED_HEIGHT;

    companion object {
        fun fromInt(value: Int) = ResizePolicy.values().first { it.ordinal == value }
    }
}
