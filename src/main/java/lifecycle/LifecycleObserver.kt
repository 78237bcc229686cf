/*
 * Turns each started activity into a screen event for the SDK's controller. onStart stores the
 * activity's intent data as AppStateHandler.startUri before the opt-out check, so an opted-out
 * screen still sets the source of the next new session. Otherwise it sends
 * EVENT_ACTION_ACTIVITY_START with ACTIVITY_NAME, plus URI when the intent carries data. Any error
 * is logged, not thrown.
 */
package lifecycle

import android.app.Activity
import core.CoreInstanceProvider
import core.analytics.EventProperties
import core.logger.Logger
import core.model.ActivityInfo
import core.model.SdkInstance

/**
 * Tracks each started activity as a screen, except the opted-out ones.
 */
internal class LifecycleObserver(private val sdkInstance: SdkInstance) {

    private val tag = "Core_LifecycleObserver"

    fun onStart(activity: Activity) {
        try {
            val activityInfo = ActivityInfo(activity.javaClass.name, activity.intent?.data, activity.intent?.extras)
            AppStateHandler.startUri = activityInfo.uri
            // An exact match on the activity's class name is required; an opted-out screen sends
            // no event.
            if (activityInfo.activityName in sdkInstance.initConfig.trackingOptOut.optedOutActivityNames) {
                sdkInstance.logger.log { "$tag onStart() : ${activityInfo.activityName} opted out of tracking" }
                return
            }
            val properties = EventProperties().addAttribute("ACTIVITY_NAME", activityInfo.activityName)
            activityInfo.uri?.let { properties.addAttribute("URI", it.toString()) }
            CoreInstanceProvider.getControllerForInstance(sdkInstance)
                .trackEvent(activity.applicationContext, SCREEN_EVENT, properties)
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, t) { "$tag onStart() : " }
        }
    }

    private companion object {
        const val SCREEN_EVENT = "EVENT_ACTION_ACTIVITY_START"
    }
}
