/*
 * Plain holder for an image's file size, dimensions and type string.
 */
package com.norritra.kotlin.imageutils.utils

class ImageInfo(val fileSize:Int,val width:Int,val height:Int,val imageType:String) {
}
