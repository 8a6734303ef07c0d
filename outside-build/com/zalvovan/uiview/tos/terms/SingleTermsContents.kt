/*
 * Shows one terms document in a web view by loading the URL from termsData, with hardware
 * acceleration turned off and a default config that dims the background and adds a user-agent
 * token. getViewManager picks the view manager from the runtime type of the controller it is
 * given.
 */
package com.zalvovan.uiview.tos.terms

import android.content.Context
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseViewManager

class SingleTermsContents(val termsData: TermsData) : Contents() {
    override val global: Global get() = SingleTermsGlobal

    override val hardwareAcceleration: Boolean
        get() = false

    override val defaultConfig: WebViewConfig =
        WebViewConfig().useDim(true).addUserAgent("TermsOfService/4.8.1.1.1")

    override fun onLoadUrl(context: Context): URLResult =
        URLResult(termsData.url, null)

    override fun getViewManager(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager {
        // A SingleTermsController gets the terms-specific SingleTermsViewManager. Any other
        // controller falls back to the generic ViewManager with the same config.
        val manager = when (controller) {
            is SingleTermsController -> SingleTermsViewManager(controller, config)
            else -> ViewManager(controller, config)
        }
        return manager
    }

    companion object {
        private val TAG = SingleTermsContents::class.java.name
    }
}
