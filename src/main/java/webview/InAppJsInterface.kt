package webview

import action.ActionEvent
import android.app.Activity
import android.view.View
import android.webkit.JavascriptInterface
import core.model.SdkInstance
import inapp.InAppActionHandler
import inapp.util.InAppDisplayer
import model.ActionType
import model.HtmlPayload

/** Reached by the in-app's scripts as the global "moengageInternal". */
internal class InAppJsInterface(
    private val activity: Activity,
    private val payload: HtmlPayload,
    private val inAppView: View?,
    private val sdkInstance: SdkInstance
) {

    private val tag = "InApp_9.4.0_InAppJsInterface"

    @JavascriptInterface
    fun dismissMessage() {
        sdkInstance.logger.log { "$tag dismissMessage() : ${payload.campaignId}" }
        activity.runOnUiThread {
            // The view is created after this interface, so it is looked up by its container id.
            val view = inAppView ?: activity.findViewById(InAppDisplayer.containerIdOf(payload)) ?: return@runOnUiThread
            InAppActionHandler(activity, sdkInstance).handleAction(view, ActionEvent(ActionType.DISMISS), payload)
        }
    }
}
