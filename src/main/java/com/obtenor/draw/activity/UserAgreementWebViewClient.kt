/*
 * Pins a WebView to one fixed url. Any navigation request loads that url instead and reports the
 * load to the analytics helper. Returning true stops the WebView from loading the requested
 * address itself.
 */
package com.obtenor.draw.activity

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class UserAgreementWebViewClient(private val url: String) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        view.loadUrl(url)
        SensorsDataAutoTrackHelper.loadUrl2(view, url)
        return true
    }
}
