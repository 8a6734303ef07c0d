/*
 * Scales a bitmap so its pixel count shrinks by a given rate.
 */
package com.norritra.kotlin.imageutils.utils

import android.graphics.Bitmap

object BitmapUtils {

    val shared: BitmapUtils = this
    fun getInstance():BitmapUtils{
        return shared
    }

    fun compressBitmap(bitmap:Bitmap,compressRate:Double):Bitmap{
        // The area rate becomes a side factor, so 0.25 gives 0.5 and turns 1000x800 into 500x400.
        var ratio = kotlin.math.sqrt(compressRate)
        return Bitmap.createScaledBitmap(bitmap,(bitmap.width*ratio).toInt(),(bitmap.height*ratio).toInt(),true)
    }
}
