/*
 * A singleton that keeps its image cache and work folders under the app's external files directory
 * and answers image requests from the rest of the SDK. initialize must run before any other
 * method, because it reads the context from GlobalSettings and sets every lateinit field the other
 * methods use. Caching goes to CacheController, and permission checks go to PermissionChecker.
 * Images picked from the gallery or the camera come back to onImageFromGallery, which encodes them
 * as JPEG on a background coroutine, builds a thumbnail through Glide and passes both to the
 * callback that getImageFromNative stored in originalAndThumbnailCallback.
 */
package com.norritra.kotlin.imageutils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.request.FutureTarget
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.norritra.kotlin.imageutils.model.AlertInfo
import com.norritra.kotlin.imageutils.model.GlobalSettings
import com.norritra.kotlin.imageutils.model.Permissions.PermissionState
import com.norritra.kotlin.imageutils.model.Permissions.PermissionType
import com.norritra.kotlin.imageutils.model.ResizePolicy
import com.norritra.kotlin.imageutils.utils.DetailCode
import com.norritra.kotlin.imageutils.utils.ErrorCode
import com.norritra.kotlin.imageutils.utils.ErrorHandler
import com.norritra.kotlin.imageutils.utils.PermissionChecker
import com.norritra.kotlin.imageutils.utils.Utility
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ImageUtilsController{
    private val TAG = ImageUtilsController::class.java.simpleName

    /**
     * These names are joined into paths relative to the external files directory, such as
     * funsdk/cache/images.
     */
    private val CACHE_ROOT_DIR = "funsdk"
    private val IMAGE_CACHE_DIR = "cache/images"
    private val TEMP_CACHE_DIR = "temp"
    private val CAMERA_CACHE_DIR = "camera"

    /**
     * These fields are assigned only in initialize, so reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var imageCacheDir: File
    private lateinit var tempCacheDir: File
    private lateinit var cameraDir: File
    private lateinit var rootCacheDir: File

    private lateinit var permissionChecker: PermissionChecker
    private lateinit var cacheController: CacheController
    /**
     * Each getImageFromNative call overwrites this. A second call made before the first image
     * arrives sends both results to the newer callback.
     */
    private lateinit var originalAndThumbnailCallback: (ByteArray?, ByteArray?) -> Unit


    //using on singleton
    companion object{
        /**
         * Kotlin's default lazy is synchronized, so every getInstance call returns this one
         * instance.
         */
        private val shared: ImageUtilsController by lazy { ImageUtilsController() }
        @JvmStatic fun getInstance(): ImageUtilsController = shared
    }

    private lateinit var currentContext: Context
    /**
     * mkdirs also creates missing parents, so the order of the checks below does not matter.
     * Folders that already exist are left as they are. The callback runs on the calling thread
     * once setup is done.
     */
    fun initialize (callback: (() -> Unit)?){
        currentContext = GlobalSettings.instance().currentContext
        val externalFilesDir = currentContext.getExternalFilesDir(null)
        imageCacheDir = File(externalFilesDir, "$CACHE_ROOT_DIR/$IMAGE_CACHE_DIR")
        tempCacheDir = File(externalFilesDir, "$CACHE_ROOT_DIR/$TEMP_CACHE_DIR")
        cameraDir = File(externalFilesDir, "$CACHE_ROOT_DIR/$CAMERA_CACHE_DIR")
        rootCacheDir = File(externalFilesDir, "$CACHE_ROOT_DIR")


        if (!rootCacheDir.exists()) {
            rootCacheDir.mkdirs()
        }
        if (!imageCacheDir.exists()) {
            imageCacheDir.mkdirs()
        }
        if (!tempCacheDir.exists()) {
            tempCacheDir.mkdirs()
        }
        if (!cameraDir.exists()) {
            cameraDir.mkdirs()
        }

        cacheController = CacheController(currentContext, imageCacheDir)

        permissionChecker = PermissionChecker(currentContext)

        callback?.invoke()
    }

    fun checkPermission(permission: PermissionType): PermissionState{
        return permissionChecker.checkPermission(permission)
    }

    fun requestPermission(permission: PermissionType, callback: (PermissionType, PermissionState) -> Unit){
        permissionChecker.requestPermission(permission, callback)
    }

    fun openSetting(useNativeAlert: Boolean, alertInfo: AlertInfo){
        permissionChecker.openSetting(useNativeAlert, alertInfo)
    }

    /**
     * The callback fires only when caching yields bytes. When the result is null, the caller hears
     * nothing.
     */
    fun putImageToCache(imagePath: String, callback: ((String?, ByteArray?) -> Unit)?){
        cacheController.cacheImage(File(imagePath)){ bytes ->
            bytes?.let {
                callback?.invoke(imagePath, it)
            }
        }
    }

    /**
     * A null result from the cache is passed on as an empty array, so callers should test the size
     * rather than null.
     */
    fun getImageFromCache(path: String, callback: ((String?, ByteArray?) -> Unit)?){
        cacheController.getCacheImage(File(path)){bytes ->
            bytes?.let {
                callback?.invoke(path, it)
            } ?: kotlin.run {
                callback?.invoke(path, ByteArray(0))
            }
        }
    }

    /**
     * The request goes straight to the picker when permission is already granted. Otherwise it
     * waits for the user's answer. On denial the error goes to ErrorHandler and the stored
     * callback is never invoked.
     */
    fun getImageFromNative(fromGallery: Boolean, compressIfNeed: Boolean, callback: (ByteArray?, ByteArray?) -> Unit){
        originalAndThumbnailCallback = callback
        if(fromGallery){
            if(permissionChecker.checkPermission(PermissionType.PERMISSION_ACCESS_GALLERY) == PermissionState.PERMISSION_GRANTED){
                GalleryController().openGallery(compressIfNeed, ::onImageFromGallery)
            }
            else{
                permissionChecker.requestPermission(PermissionType.PERMISSION_ACCESS_GALLERY){permissionType, permissionState ->
                    if(permissionState == PermissionState.PERMISSION_GRANTED){
                        GalleryController().openGallery(compressIfNeed, ::onImageFromGallery)
                    }
                    else{
                        ErrorHandler.getInstance().invokeError(
                            ErrorCode.PermissionError,
                            DetailCode.NeedGalleryPermission,
                            "need access media permission"
                        )
                    }
                }
            }
        }
        else{
            if(permissionChecker.checkPermission(PermissionType.PERMISSION_ACCESS_CAMERA) == PermissionState.PERMISSION_GRANTED){
                // Camera results go to the same Bitmap handler as gallery results.
                CameraController().openCamera(compressIfNeed, ::onImageFromGallery)
            }
            else{
                permissionChecker.requestPermission(PermissionType.PERMISSION_ACCESS_CAMERA){permissionType, permissionState ->
                    if(permissionState == PermissionState.PERMISSION_GRANTED){
                        CameraController().openCamera(compressIfNeed, ::onImageFromGallery)
                    }
                    else{
                        ErrorHandler.getInstance().invokeError(
                            ErrorCode.PermissionError,
                            DetailCode.NeedCameraPermission,
                            "need camera permission"
                        )
                    }
                }
            }
        }
    }

    /**
     * A null bitmap is ignored. On Dispatchers.Default, get() blocks the worker until Glide
     * finishes the thumbnail, so the callback receives both arrays at once. When encoding returns
     * null, the callback is not called.
     */
    internal fun onImageFromGallery(bitmap: Bitmap?, compressIfNeed: Boolean){
        bitmap?.let {
            CoroutineScope(Dispatchers.Default).launch {
                convertBitmapToByteArray(it, compressIfNeed)?.let{byteArray ->
                    val thumbnail: ByteArray? = GlobalSettings.instance().thumbnailConstraint.let {constraint ->
                        resizeImage(
                            bytes = byteArray,
                            width = constraint.width,
                            height = constraint.height,
                            policy = constraint.resizePolicy
                        ).get()
                    }

                    originalAndThumbnailCallback.invoke(byteArray, thumbnail)
                }
            }
        }
    }

    private fun onImageFromGallery(bytes: ByteArray) {
        val sdf = SimpleDateFormat("yyyyMMdd_HHmmss")
        val fn = "${sdf.format(Date())}.jpg"
        // file is not used
        val f = File(tempCacheDir, fn)
    }

    /**
     * Uses the same sizing rules as the public overload but decodes from memory and returns a
     * Glide future instead of writing a file.
     */
    private fun resizeImage(bytes: ByteArray, width: Int, height: Int, policy: ResizePolicy): FutureTarget<ByteArray> {
        val imageInfo = Utility.instance().getImageInfo(bytes)
        val imageWidth = imageInfo.width
        val imageHeight = imageInfo.height

        var targetWidth = width
        var targetHeight = height

        val widthRatio = width.toFloat() / imageWidth
        val heightRatio = height.toFloat() / imageHeight
        when(policy){
            ResizePolicy.KEEP_RATIO_AND_MATCH_AREA -> {
                // Scaling by the height ratio keeps the image within the box whenever the scaled
                // width fits. For example, a 1000x2000 image in a 200x200 box has a height ratio
                // of 0.1, giving 100x200.
                if(width >= (imageWidth * heightRatio)) {
                    targetWidth = (imageWidth * heightRatio).toInt()
                    targetHeight = (imageHeight * heightRatio).toInt()
                }
                else if(height >= (imageHeight * widthRatio)){
                    targetWidth = (imageWidth * widthRatio).toInt()
                    targetHeight = (imageHeight * widthRatio).toInt()
                }
            }
            // The requested width is kept and the height follows the aspect ratio. For example, a
            // 1000x500 image at width 300 gives a ratio of 0.3 and a height of 150.
            ResizePolicy.KEEP_RATIO_BASED_WIDTH -> {
                targetHeight = (imageHeight * widthRatio).toInt()
            }
            ResizePolicy.KEEP_RATIO_BASED_HEIGHT -> {
                targetWidth = (imageWidth * heightRatio).toInt()
            }
        }

        // Truncation can reach 0 for very thin images. For example, a 1000x10 image scaled to
        // width 50 has a height of 0.5, which becomes 0. Both sides are therefore raised to at
        // least 1 before being passed to override.
        targetWidth = if(targetWidth > 0) targetWidth else 1
        targetHeight = if(targetHeight > 0) targetHeight else 1

        // submit returns a future at once, and the caller blocks on get() for the encoded bytes.
        return Glide.with(GlobalSettings.instance().currentContext)
            .`as`(ByteArray::class.java)
            .load(bytes)
            .override(targetWidth, targetHeight)
            .submit()
    }

    /**
     * Sizes come from the file's own dimensions. The result is written to the temp folder as
     * resized_<name>, replacing any earlier result with the same source name.
     */
    fun resizeImage(srcPath: String, width: Int, height: Int, policy: ResizePolicy, callback: ((String?, ByteArray?) -> Unit)?){
        val dst = File(tempCacheDir, "resized_${File(srcPath).name}")

        val imageInfo = Utility.instance().getImageInfo(File(srcPath))
        val imageWidth = imageInfo.width
        val imageHeight = imageInfo.height

        var targetWidth = width
        var targetHeight = height

        val widthRatio = width.toFloat() / imageWidth
        val heightRatio = height.toFloat() / imageHeight
        when(policy){
            ResizePolicy.KEEP_RATIO_AND_MATCH_AREA -> {
                if(width >= (imageWidth * heightRatio)) {
                    targetWidth = (imageWidth * heightRatio).toInt()
                    targetHeight = (imageHeight * heightRatio).toInt()
                }
                else if(height >= (imageHeight * widthRatio)){
                    targetWidth = (imageWidth * widthRatio).toInt()
                    targetHeight = (imageHeight * widthRatio).toInt()
                }
            }
            ResizePolicy.KEEP_RATIO_BASED_WIDTH -> {
                targetHeight = (imageHeight * widthRatio).toInt()
            }
            ResizePolicy.KEEP_RATIO_BASED_HEIGHT -> {
                targetWidth = (imageWidth * heightRatio).toInt()
            }
        }

        targetWidth = if(targetWidth > 0) targetWidth else 1
        targetHeight = if(targetHeight > 0) targetHeight else 1

        // The load is asynchronous, so this method returns before resizing is done. The callback
        // runs later from onResourceReady.
        Glide.with(currentContext)
            .asBitmap()
            .load(srcPath)
            .override(targetWidth, targetHeight)
            .into(object : CustomTarget<Bitmap>() {
                // Nothing to release here, since the bitmap is used only inside onResourceReady.
                override fun onLoadCleared(placeholder: Drawable?) {
                }

                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    // Passing false encodes once at quality 100 with no size search. When encoding
                    // yields null, no file is written and the callback receives a null array.
                    val bytes = convertBitmapToByteArray(resource, false)
                    bytes?.let { saveBytes(it, dst) }
                    callback?.invoke(dst.path, bytes)
                }
            })
    }

    /**
     * Returns null when encoding throws. A recycled bitmap yields an empty array when no
     * compression is asked for.
     */
    private fun convertBitmapToByteArray(bitmap: Bitmap, compressIfNeed: Boolean): ByteArray?{
        val maxImageSize = GlobalSettings.instance().maxImageSize
        var bytes = ByteArray(0)

        try{
            // The target window is 90% to 100% of maxImageSize. For example, a maximum of
            // 1,000,000 bytes gives a threshold of 900,000.
            val threshold = maxImageSize * 0.9

            var pivot: Int
            var left = 0
            var right = 100

            if(!compressIfNeed){
                return ByteArrayOutputStream().use({ stream ->
                    if(!bitmap.isRecycled) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                        bytes = stream.toByteArray()
                    }
                    bytes
                })
            }

            // binary search on the JPEG quality until the size lies between 90% and 100% of the maximum
            var count = 0
            // bytes starts empty, so the loop always runs at least once when the threshold is
            // positive. Quality 50 is tried first. With a 1,000,000-byte maximum, a 1.2 MB result
            // sets right to 50 and the next try uses quality 25.
            while (bytes.size < threshold || bytes.size > maxImageSize) {
                pivot = (left + right) / 2
                ByteArrayOutputStream().use({stream ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, pivot, stream)
                    bytes = stream.toByteArray()
                })

                if(bytes.size < threshold){
                    left = pivot
                }
                else if(bytes.size > maxImageSize){
                    right = pivot
                }

                // At most six encodings run. The last attempt is returned even when its size is
                // still outside the window.
                if(++count > 5){
                    break
                }
            }
            return bytes
        }
        catch (e: Exception){
            e.printStackTrace()
        }

        return null
    }

    /**
     * Writes a quality-100 JPEG and returns false when opening or writing the file throws.
     */
    private fun saveBitmap(bitmap: Bitmap, file: File): Boolean{
        try {
            FileOutputStream(file).use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
            }
            return true
        }
        catch (e: Exception){
            e.printStackTrace()
        }
        return false
    }

    /**
     * Overwrites any existing file. The return value reports only whether the write threw.
     */
    private fun saveBytes(bytes: ByteArray, file: File): Boolean{
        try {
            FileOutputStream(file).use {
                it.write(bytes)
            }
            return true
        }
        catch (e: Exception){
            e.printStackTrace()
        }
        return false
    }
}
