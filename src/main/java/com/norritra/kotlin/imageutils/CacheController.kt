package com.norritra.kotlin.imageutils

import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import java.io.File

/**
 * Image Cache Controller
 */
class CacheController(val currentContext: Context, val imageCacheDir: File) {
    private val GLIDE_SIGNATURE_PREF = "glide_signature_prefernce"
    private val DEFAULT_SIGNATURE = -1L
    private val TAG = "CacheController"

    private val glideSignaturePref: SharedPreferences by lazy {
        currentContext.getSharedPreferences(GLIDE_SIGNATURE_PREF, Context.MODE_PRIVATE)
    }

    /**
     * The name is trimmed, so "a" and " a" share one entry. The current time is the signature, and
     * the expiry is kept under name + "_expiry".
     */
    private fun createSignature(named: String, expiryTime:Long): Long {
        val timeNow = System.currentTimeMillis()
        val signatureName = named.trim ()
        val expiryKey = signatureName + "_expiry"
        with (glideSignaturePref.edit()) {
            putLong(signatureName, timeNow)
            putLong(expiryKey, expiryTime)
            apply()
        }
        return timeNow
    }

    /**
     * Delete signature data for the provided named
     *
     * @param named Signature unique name i.e. filepath
     */
    private fun deleteSignature(named: String) {
        val signatureName = named.trim ()
        val expiryKey = signatureName + "_expiry"
        with (glideSignaturePref.edit()) {
            remove(signatureName)
            remove(expiryKey)
            apply()
        }
    }

    /**
     * Get signature for the provided signature line name. If none is stored, return -1
     *
     * @param named Signature unique name
     */
    private fun getSignature(named:String):Long {
        val signatureName = named.trim()
        val expiryKey = signatureName + "_expiry"
        // Both reads give -1 when nothing is stored.
        val signature = glideSignaturePref.getLong(signatureName, DEFAULT_SIGNATURE)
        val expiryTime = glideSignaturePref.getLong(expiryKey, DEFAULT_SIGNATURE)

        val timeNow = System.currentTimeMillis()
        // Once signature + expiry reaches now, the sum is returned and stays fixed. Example:
        // signature 1000, expiry 500, now 2000 returns 1500. At now 1200 it returns 1000.
        return if (signature == DEFAULT_SIGNATURE)
            DEFAULT_SIGNATURE
        else if (signature + expiryTime <= timeNow)
            signature + expiryTime
        else
            signature
    }

    /**
     * Load a bitmap from imageFile using Glide,
     * then return a byteArray to the callback function
     *
     * @param imageFile Image file path
     * @param callback Return a image byte array
     */
    fun cacheImage(imageFile: File, callback: ((ByteArray?) -> Unit)?) {
        // The listener below calls callback when a load succeeds or fails. A null callback is
        // allowed.
        Glide.with(currentContext).`as`(ByteArray::class.java)
            .load(imageFile)
            .listener(object : RequestListener<ByteArray> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<ByteArray>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // On failure the callback gets null and the stored signature for this path is
                    // removed.
                    e?.printStackTrace()
                    callback?.invoke(null)
                    deleteSignature(imageFile.path)
                    // Returning false lets Glide carry on with its normal failure handling for the
                    // target.
                    return false
                }

                override fun onResourceReady(
                    resource: ByteArray?,
                    model: Any?,
                    target: Target<ByteArray>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    /**
                     * Byte array loaded then sent back to the callback
                     */
                    callback?.invoke(resource)
                    // Returning true keeps Glide from also delivering the bytes to the target, so
                    // the callback runs once.
                    return true
                }
            }).into(object : CustomTarget<ByteArray>() {
                override fun onResourceReady(resource: ByteArray, transition: Transition<in ByteArray>?) {
                    callback?.invoke(resource)
                }

                // The target holds no reference to the bytes, so there is nothing to release.
                override fun onLoadCleared(placeholder: Drawable?) {}
            })
    }

    /**
     * Get cached image byteArray
     *
     * @param file Image file path
     * @param callback Return a image byteArray
     */
    fun getCacheImage(file: File, callback: ((ByteArray?) -> Unit)?) {
        Glide.with(currentContext).`as`(ByteArray::class.java)
            .load(file)
            .onlyRetrieveFromCache(true)
            .listener(object : RequestListener<ByteArray> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<ByteArray>?,
                    isFirstResource: Boolean
                ): Boolean {
                    e?.printStackTrace()
                    callback?.invoke(null)
                    // On a miss, both the signature and the file on disk are deleted.
                    deleteSignature(file.path)
                    file.delete()
                    return false
                }

                override fun onResourceReady(
                    resource: ByteArray?,
                    model: Any?,
                    target: Target<ByteArray>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    /**
                     * Byte array loaded then returned to the callback
                     */
                    callback?.invoke(resource)
                    return true
                }
            }).into(object : CustomTarget<ByteArray>() {
                override fun onResourceReady(
                    resource: ByteArray,
                    transition: Transition<in ByteArray>?
                ) {
                    callback?.invoke(resource)
                }
                override fun onLoadCleared(placeholder: Drawable?) {}
            })
    }
}
