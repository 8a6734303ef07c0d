package com.zalvovan.uiview.tos.terms

/**
 * One term of service as the terms dialog lists it. checked follows its row's check box.
 */
data class TermsData(
    val termsCode: String = "",
    val title: String = "",
    var checked: Boolean = false,
    val useAlert: Boolean = false,
    val agreedMessage: String = "",
    val disagreedMessage: String = "",
)
