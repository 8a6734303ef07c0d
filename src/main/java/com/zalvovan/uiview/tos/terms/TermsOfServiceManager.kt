package com.zalvovan.uiview.tos.terms

import android.content.Context

/**
 * Keeps the player's answer to each term, by termsCode, in the app's preferences.
 */
object TermsOfServiceManager {
    const val PREFERENCES = "ZalvovanS.TermsOfService"

    fun agree(context: Context, agreementMap: Map<String, Boolean>) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().apply {
            agreementMap.forEach { (termsCode, agreed) -> putBoolean(termsCode, agreed) }
        }.apply()
    }
}
