package lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.moengage.inapp.internal.InAppHelper
import core.logger.Logger
import core.model.SdkInstance
import inapp.util.InAppDisplayer

/**
 * Activity callbacks of the app: screens go to the lifecycle observer, the resumed and paused
 * activity to the in-app module's activity tracker; a destroyed screen's nudges leave the in-app cache.
 */
internal class ActivityLifecycleHandler(
    private val sdkInstance: SdkInstance,
    private val lifecycleObserver: LifecycleObserver
) : Application.ActivityLifecycleCallbacks {

    private val tag = "Core_ActivityLifecycleHandler"

    override fun onActivityStarted(activity: Activity) {
        lifecycleObserver.onStart(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        try {
            InAppHelper.onActivityResumed(activity)
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, t) { "$tag onActivityResumed() : " }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        try {
            InAppHelper.onActivityPaused(activity)
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, t) { "$tag onActivityPaused() : " }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        try {
            // The screen's nudge views go with it, so their positions and campaigns are free again.
            InAppDisplayer.dismissNudges(sdkInstance, activity.javaClass.name, activity)
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, t) { "$tag onActivityDestroyed() : " }
        }
    }
}
