/*
 * Reads an image's byte size, pixel dimensions and MIME type from a file, stream or byte array,
 * and picks a power-of-two sample size for downscaled decoding. instance() returns one lazily
 * created shared object, and each getImageInfo overload sets inJustDecodeBounds so BitmapFactory
 * fills only the out fields.
 */
package com.norritra.kotlin.imageutils.utils

import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException
import java.io.InputStream

class Utility {
    companion object {
        private val instance: Utility by lazy { Utility() }

        fun instance() = instance
    }

    fun getImageInfo(file: File): ImageInfo {
        val imageSize = file.length().toInt()
        val opts = BitmapFactory.Options()
        opts.inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.path, opts)
        return ImageInfo(imageSize, opts.outWidth, opts.outHeight, opts.outMimeType)
    }

    @Throws(IOException::class)
    fun getImageInfo(stream: InputStream?): ImageInfo {
        // The size is the count available() reports as readable without blocking, and a null
        // stream gives 0.
        val imageSize = stream?.available() ?: 0
        val opts = BitmapFactory.Options()
        opts.inJustDecodeBounds = true
        BitmapFactory.decodeStream(stream, null, opts)
        return ImageInfo(imageSize, opts.outWidth, opts.outHeight, opts.outMimeType)
    }

    fun getImageInfo(bytes: ByteArray): ImageInfo {
        val imageSize = bytes.size
        val opts = BitmapFactory.Options()
        opts.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        return ImageInfo(imageSize, opts.outWidth, opts.outHeight, opts.outMimeType)
    }

    fun getSampleSize(width: Int, height: Int, requestWidth: Int, requestHeight: Int): Int {
        var inSampleSize = 1
        // For a 1000x800 image and a 200x200 request, the halves are 500 and 400, so the sample
        // size doubles 1→2→4 and stops at 4 because 400/4 < 200. Images that fit keep 1.
        if (height > requestHeight || width > requestWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // half height and half width at least the requested height and width.
            while (halfHeight / inSampleSize >= requestHeight && halfWidth / inSampleSize >= requestWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }
}
