/*
 * Builds the full-screen HTML in-app: a container as wide as the device and as tall as its parent,
 * into which the base class places a web view, with the Back key wired to dismiss the campaign.
 * buildInAppLayout sets up the container and its listeners. dismiss acts only after
 * createInAppView has stored the returned view as inAppView.
 */
package inapp.engine

import action.ActionEvent
import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import assets.AssetDownloader
import com.moengage.inapp.internal.InAppHelper
import core.logger.Logger
import core.model.SdkInstance
import exceptions.InAppViewException
import inapp.InAppActionHandler
import model.ActionType
import model.HtmlPayload
import model.ViewCreationMeta

/**
 * @suppress
 */
internal class HtmlInAppViewEngine(
    context: Context,
    sdkInstance: SdkInstance,
    payload: HtmlPayload,
    viewCreationMeta: ViewCreationMeta
) :
    HtmlViewEngine(context, sdkInstance, payload, viewCreationMeta) {
    private val inAppLogTag = "InApp_9.4.0_HtmlInAppViewEngine"

    @Throws(InAppViewException::class)
    override fun buildInAppLayout(): View {
        // Margins start as (0, statusBarHeight, 0, 0). In portrait they stay that way; in
        // landscape setContainerMargin may replace them when insets arrive.
        val containerLayout = RelativeLayout(InAppHelper.getNotNullCurrentActivity()).apply { this.id = 20001 }
        val containerLayoutWidth = deviceDimensions.width
        val containerLayoutHeight = RelativeLayout.LayoutParams.MATCH_PARENT
        val params = RelativeLayout.LayoutParams(containerLayoutWidth, containerLayoutHeight)
        params.setMargins(0, statusBarHeight, 0, 0)
        containerLayout.layoutParams = params
        setContainerMargin(sdkInstance, containerLayout)
        // The web view is added through the activity's UI thread, so it can appear in the
        // container after this method has returned.
        showWebViewOnUiThread(
            containerLayout = containerLayout,
            assetsPath = AssetDownloader(
                context = context,
                sdkInstance = sdkInstance
            ).getAssetsPath(payload.campaignId)
        )
        setupBackPressListener(containerLayout)
        containerLayout.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        return containerLayout
    }

    /**
     * Returns quietly while inAppView is still null. Otherwise it sends a DISMISS action, with the
     * built view and payload, through a handler bound to the current activity.
     */
    @Throws(InAppViewException::class)
    fun dismiss() {
        val inAppView = inAppView ?: return
        val inAppActionHandler =
            InAppActionHandler(activity = InAppHelper.getNotNullCurrentActivity(), sdkInstance = sdkInstance)
        inAppActionHandler.handleAction(
            view = inAppView,
            event = ActionEvent(actionType = ActionType.DISMISS),
            payload = payload
        )
    }

    /**
     * The container is made focusable and takes focus so that key events reach its key listener;
     * focus changes are only logged.
     */
    private fun setupBackPressListener(view: View) {
        sdkInstance.logger.log { "$inAppLogTag handleBackPress() : " }
        view.isClickable = true
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.requestFocus()
        view.onFocusChangeListener = View.OnFocusChangeListener { focusedView, hasFocus ->
            sdkInstance.logger.log {
                "$inAppLogTag handleBackPress(): onFocusChanged() : id: ${focusedView.id} hasFocus:$hasFocus focusId: ${focusedView.findFocus()?.id}"
            }
        }
        // Only the down event of the Back key is consumed and turned into dismiss. Its up event
        // and every other key return false, so they pass on. A throwable from dismiss is logged
        // and the key is left unconsumed.
        view.setOnKeyListener { _, keyCode, event ->
            try {
                sdkInstance.logger.log {
                    "$inAppLogTag handleBackPress() : onKey() : $keyCode ${event.action}"
                }
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    sdkInstance.logger.log { "$inAppLogTag handleBackPress() : on back button pressed" }
                    this.dismiss()
                    return@setOnKeyListener true
                }
            } catch (e: Throwable) {
                sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, e, message = {
                    return@log "$inAppLogTag handleBackPress(): onKey() : "
                })
            }
            return@setOnKeyListener false
        }
    }
}
