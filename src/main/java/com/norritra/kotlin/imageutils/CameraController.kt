/*
 * Takes a photo with the system camera app and hands it to a callback as a Bitmap, scaled down
 * when compression is requested. openCamera stores the flag and the callback, then adds this
 * headless fragment to the current Activity. Its onCreate starts the capture into a new temporary
 * JPEG, and onActivityResult reads that file's dimensions. It then decodes the file with Glide on
 * a background coroutine, invokes the callback and deletes the file. currentPhotoFile is the state
 * that carries the file from the launch to the result, and the callback must be set before the
 * fragment is added.
 */
package com.norritra.kotlin.imageutils

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.norritra.kotlin.imageutils.model.GlobalSettings
import com.norritra.kotlin.imageutils.utils.Utility
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Internal Controller for handling Camera Related Callback
 */
class CameraController : Fragment() {

    val TAG = "CameraController"

    /**
     * onActivityResult matches this code to recognise the camera result; it differs from the
     * gallery code 990001.
     */
    val REQUEST_TAKE_PHOTO = 990002

    var currentPhotoFile: File? = null

    /**
     * Used as both the width and the height bound for getSampleSize, and only when compressIfNeed
     * is set.
     */
    val MAX_LENGTH = 1024

    var compressIfNeed = false
    var maxFileSize = GlobalSettings.instance().maxImageSize

    /**
     * Read once when the fragment is constructed. openCamera casts it to Activity, so any other
     * context type makes that call throw ClassCastException.
     */
    val currentContext = GlobalSettings.instance().currentContext

    //Handle Image selection callback
    lateinit var imageCallback : (Bitmap?, Boolean)-> Unit

    /**
     * Method to create the CAMERA intent file
     */
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // The photo goes in a "funsdk/camera" folder inside the app-specific external files
        // directory.
        val storageDir = File(currentContext.getExternalFilesDir(null), "funsdk/camera")
        // createTempFile puts generated characters between the timestamp prefix and ".jpg", so two
        // captures in the same second still get distinct files.
        val image = File.createTempFile(
            timeStamp,  /* prefix */
            ".jpg",  /* suffix */
            storageDir /* directory */
        )

        return image
    }

    /**
     * Method to start CAMERA Intent
     */
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // resolveActivity returns null when no installed app handles image capture; in that case
        // nothing is launched and no result arrives.
        if (takePictureIntent.resolveActivity(currentContext.packageManager) != null) {
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
                ex.printStackTrace()
                // Error occurred while creating the File
            }

            if (photoFile != null) {
                // FileProvider builds a content URI that the camera app can write to. The
                // authority is the application identifier plus ".fileprovider", and getUriForFile
                // throws if no provider is configured with that authority.
                val photoURI = FileProvider.getUriForFile(currentContext, GlobalSettings.instance().applicationIdentifier + ".fileprovider", photoFile)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO)
                // Remembered so that onActivityResult can find the file that the camera wrote.
                currentPhotoFile = photoFile
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A fragment that the framework restored has no callback, so it leaves the result alone.
        if (requestCode == REQUEST_TAKE_PHOTO && ::imageCallback.isInitialized) {

            if (resultCode == Activity.RESULT_OK) {

                var width = 0
                var height = 0

                // If no file is remembered, width and height stay 0.
                currentPhotoFile?.let {
                    val imageInfo = Utility.instance().getImageInfo(it)
                    width = imageInfo.width
                    height = imageInfo.height
                    var sampleSizeRatio = 1
                    imageInfo.apply {
                        val imageWidth = this.width
                        val imageHeight = this.height

                        if(compressIfNeed){
                            sampleSizeRatio = Utility.instance().getSampleSize(imageWidth, imageHeight, MAX_LENGTH, MAX_LENGTH)

                        }
                        // Integer division: a 4000x3000 photo with a ratio of 4 becomes 1000x750.
                        // Without compressIfNeed the ratio stays 1 and the original size is kept.
                        width = imageWidth / sampleSizeRatio
                        height = imageHeight / sampleSizeRatio
                    }

                }

                // Glide's submit().get() blocks, so the decode runs on the Default dispatcher. The
                // callback is therefore invoked on a background thread, not the main thread.
                CoroutineScope(Dispatchers.Default).launch {
                    val target = Glide.with(currentContext).asBitmap().override(width, height).load(currentPhotoFile).submit()
                    // Any load or decode failure reaches the callback as a null bitmap instead of
                    // an exception.
                    val bitmap = try { target.get() } catch (e: Exception) { e.printStackTrace(); null }
                    imageCallback(bitmap, compressIfNeed)

                    // The file is deleted only after Glide has finished reading it.
                    currentPhotoFile?.delete()
                }
            } else {

                // Capture cancelled or failed
                currentPhotoFile?.let {
                    it.delete()
                }
            }
        }

        // Removes this headless fragment once a camera result has arrived.
        fragmentManager.beginTransaction().remove(this).commit()
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Adding this fragment is what starts the capture. One that the framework restores, with no
        // callback, does not start it again.
        if (::imageCallback.isInitialized)
            dispatchTakePictureIntent()
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    fun openCamera(compressIfNeed: Boolean, callback: (Bitmap?, Boolean) -> Unit) {

        // The flag and the callback are set before the add below, because onCreate runs after the
        // commit and needs the callback to start the capture.
        this.compressIfNeed = compressIfNeed

        imageCallback = callback

        (currentContext as Activity).fragmentManager.beginTransaction().add(0, this).commit()
    }

}
