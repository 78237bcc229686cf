package lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.moengage.inapp.internal.InAppHelper
import core.model.SdkInstance

/**
 * Activity callbacks of the app: screens go to the lifecycle observer, the resumed and paused
 * activity to the in-app module's activity tracker.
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
            sdkInstance.logger.log(1, t) { "$tag onActivityResumed() : " }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        try {
            InAppHelper.onActivityPaused(activity)
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag onActivityPaused() : " }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
