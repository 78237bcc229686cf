/*
 * Common engine for HTML campaigns. createInAppView first makes sure the payload's assets are on
 * disk, then asks the subclass to build its container. Subclasses call showWebViewOnUiThread to
 * add a web view that loads the payload HTML with the assets directory as its base URL. The built
 * view is kept in inAppView, which subclasses read later. A failed asset download reports a
 * delivery failure and yields no view; a failure while creating the web view is logged and blocks
 * further in-apps for the SDK instance.
 */
package inapp.engine

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import assets.AssetDownloader
import com.moengage.inapp.internal.InAppHelper
import config.ConfigManager
import core.model.SdkInstance
import exceptions.InAppViewException
import exceptions.UnsupportedPositionException
import core.logger.Logger
import inapp.util.InAppModuleManager
import inapp.util.logException
import model.HtmlPayload
import model.ViewCreationMeta
import webview.InAppJsInterface
import webview.InAppWebView
import webview.InAppWebViewClient

/**
 * @suppress
 */
internal abstract class HtmlViewEngine(
    context: Context,
    protected val sdkInstance: SdkInstance,
    protected val payload: HtmlPayload,
    viewCreationMeta: ViewCreationMeta
) :
    BaseViewEngine(context, payload, viewCreationMeta) {
    private val htmlLogTag = "InApp_9.4.0_HtmlViewEngine"
    /**
     * Set only by createInAppView after a successful download and build; stays null until then.
     */
    protected var inAppView: View? = null
    protected val statusBarHeight = viewCreationMeta.statusBarHeight
    protected val deviceDimensions = viewCreationMeta.deviceDimensions

    /**
     * Returns inAppView whether or not it was just built, so a failed download gives null on a
     * first call.
     */
    @Throws(InAppViewException::class, UnsupportedPositionException::class)
    open fun createInAppView(): View? {
        sdkInstance.logger.log {
            "$htmlLogTag createInApp() : Will try to create in-app view for campaign-id: ${payload.campaignId}"
        }
        sdkInstance.logger.log {
            "$htmlLogTag createInApp() : Device Dimensions: $deviceDimensions, status bar height: $statusBarHeight"
        }
        if (downloadAssets()) {
            inAppView = buildInAppLayout()
        }
        return inAppView
    }

    @Throws(InAppViewException::class, UnsupportedPositionException::class)
    protected abstract fun buildInAppLayout(): View

    /**
     * Returns true when there is nothing to download: null assets, a null asset map, or an empty
     * one, which is logged as an error. Otherwise success means every entry was downloaded. E.g. a
     * map of 3 with 2 downloaded reports IMP_FILE_DWNLD_FLR and returns false.
     */
    private fun downloadAssets(): Boolean {
        val assets = payload.assets
        if (assets != null) {
            when (val assetMap = assets.assetMap) {
                null -> return true
                else -> {
                    if (assetMap.isEmpty()) {
                        sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, message = {
                            return@log "$htmlLogTag downloadAssets() : No assets to download."
                        })
                        return true
                    } else {
                        val assetDownloader =
                            AssetDownloader(context = context, sdkInstance = sdkInstance)
                        val downloadCount =
                            assetDownloader.downloadAssets(payload.campaignId, assetMap)
                        if (downloadCount != assetMap.size) {
                            reportFailure(
                                payload = campaignPayload,
                                reason = "IMP_FILE_DWNLD_FLR",
                                sdkInstance = sdkInstance
                            )
                            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, message = {
                                return@log "$htmlLogTag downloadAssets() : Assets download failed, cannot show inapp."
                            })
                            return false
                        }
                    }
                }
            }
        }
        return true
    }

    private fun getBaseUrl(assetsPath: String): String {
        return "file://$assetsPath/"
    }

    /**
     * runOnUiThread runs the block at once when already on the UI thread and posts it otherwise,
     * so callers cannot assume the web view exists when this returns.
     */
    @Throws(InAppViewException::class)
    protected fun showWebViewOnUiThread(containerLayout: ViewGroup, assetsPath: String) {
        InAppHelper.getNotNullCurrentActivity()
            .runOnUiThread { showWebView(assetsPath, containerLayout) }
    }

    private fun showWebView(assetsPath: String, containerLayout: ViewGroup) {
        try {
            sdkInstance.logger.log(message = {
                return@log "$htmlLogTag setUpWebView() : will create web view."
            })
            val webView =
                InAppWebView(InAppHelper.getNotNullCurrentActivity()).apply {
                    id = View.generateViewId()
                }
            val webSettings = webView.settings

            webSettings.javaScriptEnabled = ConfigManager.getConfig().isJavaScriptEnabled()
            webSettings.useWideViewPort = true
            webSettings.loadWithOverviewMode = true
            webSettings.displayZoomControls = false
            webSettings.domStorageEnabled = true
            webSettings.allowFileAccess = true

            val lp = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            webView.webViewClient = InAppWebViewClient(payload)
            webView.addJavascriptInterface(
                InAppJsInterface(InAppHelper.getNotNullCurrentActivity(), payload, inAppView, sdkInstance),
                "moengageInternal"
            )
            webView.loadDataWithBaseURL(
                getBaseUrl(assetsPath),
                payload.html,
                "text/html",
                "utf-8",
                null
            )
            webView.layoutParams = lp
            // A transparent background lets whatever is behind the container show through wherever
            // the HTML leaves the page unpainted.
            webView.setBackgroundColor(Color.TRANSPARENT)
            containerLayout.addView(webView)
        } catch (e: Throwable) {
            // Errors are caught here on the UI thread rather than thrown to the builder. The
            // container is still returned, but without a web view, and in-apps are blocked for
            // this SDK instance.
            Logger.print(
                Logger.LOG_LEVEL_ERROR,
                e,
                message = {
                    "$htmlLogTag createWebView() : "
                }
            )
            logException(e, payload, sdkInstance)
            InAppModuleManager.getInAppController(sdkInstance).setInAppBlocked(true)
        }
    }
}
