/*
 * Keeps one shared error callback for the app; invokeError forwards codes as ordinals and does
 * nothing until initialize has set a callback.
 */
package com.norritra.kotlin.imageutils.utils

class ErrorHandler{

    companion object {
        private val shared by lazy { ErrorHandler() }

        @JvmStatic
        fun  getInstance(): ErrorHandler {
            return shared
        }
    }

    var errorCallback : ((Int, Int, String) -> Unit)? = null

    /**
     * Replaces any earlier callback, so only the latest one receives errors.
     */
    fun initialize(errorCallback : (Int, Int, String) -> Unit){
        this.errorCallback = errorCallback


    }

    fun invokeError(errorCode: ErrorCode, detailCode: DetailCode, description:String){
        errorCallback?.invoke(errorCode.ordinal, detailCode.ordinal, description)
    }

}
