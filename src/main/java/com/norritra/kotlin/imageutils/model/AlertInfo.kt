package com.norritra.kotlin.imageutils.model

/**
 * Texts of the native alert that asks before opening the settings screen.
 */
class AlertInfo(val title: String?, val message: String?, val okButtonMessage: String?, val cancelButtonMessage: String?)
