package lifecycle

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import core.CoreInstanceProvider
import core.model.SdkInstance

/**
 * The app coming to the foreground is an app open, going to the background an app close.
 */
internal class ProcessLifecycleObserver(
    private val context: Context,
    private val sdkInstance: SdkInstance
) : DefaultLifecycleObserver {

    override fun onStart(owner: LifecycleOwner) {
        CoreInstanceProvider.getControllerForInstance(sdkInstance).notifyAppOpen(context)
    }

    override fun onStop(owner: LifecycleOwner) {
        CoreInstanceProvider.getControllerForInstance(sdkInstance).notifyAppClose(context)
    }
}
