/*
 * Forwards in-app events and impressions to the core. Events go through the instance's controller
 * and need an activity in front for their application context. Impressions go to the delivery
 * logger, whose stats upload is queued as a task on the instance.
 */
package inapp.tracker

import com.moengage.inapp.internal.InAppHelper
import core.CoreInstanceProvider
import core.analytics.EventProperties
import core.event.InAppEvent
import core.logger.Logger
import core.model.SdkInstance
import executor.Task
import inapp.util.InAppModuleManager
import org.json.JSONArray

/** Hands the in-app module's events to the core's event tracking. */
internal object InAppTracker {

    private const val tag = "InApp_9.4.0_InAppTracker"

    fun trackEvent(sdkInstance: SdkInstance, event: InAppEvent) {
        sdkInstance.logger.log { "$tag trackEvent() : $event" }
        val context = InAppHelper.getCurrentActivity()?.applicationContext
        // With no activity in front there is no context, so the event is dropped, not queued.
        if (context == null) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_WARN) { "$tag trackEvent() : no activity in front, ${event.name} not tracked" }
            return
        }
        // The contexts go as a JSON array beside the activity name.
        val properties = EventProperties()
            .addAttribute("activity_name", event.attributes.activityName)
            .addAttribute("contexts", JSONArray(event.attributes.contexts))
        CoreInstanceProvider.getControllerForInstance(sdkInstance).trackEvent(context, event.name, properties)
    }

    /** Records the impression; sent now when an activity is in front, else with the next sync's stats. */
    fun trackShown(sdkInstance: SdkInstance, campaignId: String) {
        sdkInstance.logger.log { "$tag trackShown() : $campaignId" }
        val deliveryLogger = InAppModuleManager.getDeliveryLoggerForInstance(sdkInstance)
        // Logged before the context check, so the impression is kept even when no activity is in
        // front.
        deliveryLogger.logImpression(campaignId)
        val context = InAppHelper.getCurrentActivity()?.applicationContext ?: return
        // The upload is submitted to the instance's task handler with this module's repository.
        sdkInstance.taskHandler.submit(Task("INAPP_UPLOAD_STATS", true) {
            deliveryLogger.uploadStats(InAppModuleManager.getRepositoryForInstance(context, sdkInstance))
        })
    }
}
