package com.norritra.kotlin.imageutils.model

/**
 * Box and policy that thumbnails are resized to.
 */
class ThumbnailConstraint(val width: Int, val height: Int, val resizePolicy: ResizePolicy)
