/*
 * Logs each failed resource load in the web view at error level, naming the campaign of the
 * payload given at construction, the request URL and the error description.
 */
package webview

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import core.logger.Logger
import model.HtmlPayload

internal class InAppWebViewClient(private val payload: HtmlPayload) : WebViewClient() {

    private val tag = "InApp_9.4.0_InAppWebViewClient"

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        Logger.print(Logger.LOG_LEVEL_ERROR) { "$tag onReceivedError() : campaign ${payload.campaignId}, ${request.url} : ${error.description}" }
    }
}
