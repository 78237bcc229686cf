/*
 * Dispatches an in-app view's action events for one activity and instance. Only DISMISS is acted
 * on, by removing the in-app through InAppDisplayer; every other action type is logged as a
 * warning.
 */
package inapp

import action.ActionEvent
import android.app.Activity
import android.view.View
import core.logger.Logger
import core.model.SdkInstance
import inapp.model.CampaignPayload
import inapp.util.InAppDisplayer
import model.ActionType

/** Runs the actions an in-app's view raises. */
internal class InAppActionHandler(private val activity: Activity, private val sdkInstance: SdkInstance) {

    private val tag = "InApp_9.4.0_InAppActionHandler"

    /**
     * Runs on the caller's thread; nothing here goes to the task handler.
     */
    fun handleAction(view: View, event: ActionEvent, payload: CampaignPayload) {
        sdkInstance.logger.log { "$tag handleAction() : ${event.actionType} for ${payload.campaignId}" }
        when (event.actionType) {
            ActionType.DISMISS -> InAppDisplayer.removeInApp(sdkInstance, activity, view, payload)
            else -> sdkInstance.logger.log(Logger.LOG_LEVEL_WARN) { "$tag handleAction() : ${event.actionType} is not an in-app action" }
        }
    }
}
