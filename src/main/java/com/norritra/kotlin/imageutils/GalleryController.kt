/*
 * Lets the user choose an image through an ACTION_GET_CONTENT picker and hands it to a callback as
 * a Bitmap, scaled down when compression is requested. openGallery stores the flag and the
 * callback, then adds this headless fragment to the current Activity. Its onCreate launches the
 * picker. onActivityResult reads the chosen image's dimensions from the returned URI, decodes it
 * with Glide on a background coroutine and invokes the callback. The URI helpers handle "content"
 * and "file" schemes.
 */
package com.norritra.kotlin.imageutils

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import com.bumptech.glide.Glide
import com.norritra.kotlin.imageutils.model.GlobalSettings
import com.norritra.kotlin.imageutils.utils.ImageInfo
import com.norritra.kotlin.imageutils.utils.Utility
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Internal Controller to handling for Gallery Select intent
 */
class GalleryController : Fragment() {

    val TAG = GalleryController::class.java.name

    /**
     * onActivityResult matches this code to recognise the picker result; it differs from the
     * camera code 990002.
     */
    val DEFAULT_GALLERY_REQUEST_CODE = 990001

    val MAX_LENGTH = 1024

    val currentContext = GlobalSettings.instance().currentContext

    var maxFileSize = GlobalSettings.instance().maxImageSize

    var compressIfNeed = false

    //Handle Image selection callback
    var imageCallback : ((Bitmap?, Boolean)-> Unit)? = null

    @RequiresApi(Build.VERSION_CODES.P)
    @Throws(IOException::class)
    private fun createBitmap(uri: Uri) : Bitmap? {
        // Decodes the full image without downsampling. It uses ImageDecoder on API level P and
        // later, and MediaStore's getBitmap otherwise. A null context yields null.
        return currentContext?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(it.contentResolver, uri))
            } else {
                MediaStore.Images.Media.getBitmap(it.contentResolver, uri)
            }
        }
    }

    /**
     * Only "content" and "file" URIs are measured. For any other scheme, or when reading fails,
     * the method returns 0.
     */
    private fun getFileSize(uri: Uri): Long {
        var size = 0L
        if (uri.scheme.equals("content")) {
            try {

                currentContext.contentResolver.openInputStream(uri).use {
                    if (it != null) {
                        // available() gives the byte count that the stream reports as readable
                        // without blocking.
                        size = it.available().toLong()
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        } else if (uri.scheme.equals("file")) {
            try {
                val file = File(uri.path)
                size = file.length()

            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        }
        return size

    }

    /**
     * Uses the same scheme split as getFileSize. For other schemes or on errors it returns the
     * zeroed ImageInfo, which leads to a 0x0 override below.
     */
    private fun getImageInfo(uri: Uri): ImageInfo {
        var info = ImageInfo(0, 0, 0, "")
        if (uri.scheme.equals("content")) {
            try {

                // use closes the stream once Utility has read the image info from it.
                currentContext.contentResolver.openInputStream(uri).use {
                    info =  Utility.instance().getImageInfo(it)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        } else if (uri.scheme.equals("file")) {
            try {
                val file = File(uri.path)
                info =  Utility.instance().getImageInfo(file)

            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        }
        return info

    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // When the picker is cancelled or fails, the fragment is removed and the callback is never
        // invoked.
        if (resultCode != Activity.RESULT_OK){
            fragmentManager.beginTransaction().remove(this).commit()
            return
        }

        if (requestCode == DEFAULT_GALLERY_REQUEST_CODE) {

            if (data == null) {
                return
            }

            val uri = data.data as Uri

            val imageInfo = getImageInfo(uri)
            var sampleSizeRatio = 1

            imageInfo.apply {
                val imageWidth = width
                val imageHeight = height

                if (compressIfNeed){
                    sampleSizeRatio = Utility.instance().getSampleSize(imageWidth, imageHeight, MAX_LENGTH, MAX_LENGTH)
                }
            }

            // Integer division: a 3000x2000 image with a sample ratio of 2 gives 1500x1000.
            val width = imageInfo.width / sampleSizeRatio
            val height = imageInfo.height / sampleSizeRatio

            // The get() call blocks, so the decode runs on the Default dispatcher and the callback
            // is invoked off the main thread.
            CoroutineScope(Dispatchers.Default).launch {
                val target = Glide.with(currentContext).asBitmap().load(uri).override(width, height).submit()
                // An image that cannot be loaded or decoded arrives as null.
                val bitmap = try { target.get() } catch (e: Exception) { e.printStackTrace(); null }
                // If no callback is set, the decoded bitmap is dropped.
                imageCallback?.invoke(bitmap, compressIfNeed)
            }
        }

        fragmentManager.beginTransaction().remove(this).commit()
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // One that the framework restores, with no callback, does not start the picker again.
        if (imageCallback == null)
            return
        val pickPhoto = Intent()
        // Any image MIME type can be chosen.
        pickPhoto.type = "image/*"
        pickPhoto.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(pickPhoto, DEFAULT_GALLERY_REQUEST_CODE)
    }


    @RequiresApi(Build.VERSION_CODES.KITKAT)
    fun openGallery(compressIfNeed: Boolean, callback: (Bitmap?, Boolean)-> Unit) {

        // The callback is set before the add below, because onCreate returns without launching the
        // picker when the callback is null.
        imageCallback = callback

        this.compressIfNeed = compressIfNeed

        (currentContext as Activity).fragmentManager.beginTransaction().add(0, this).commit()
    }
}
