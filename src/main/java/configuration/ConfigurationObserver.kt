package configuration

import core.logger.Logger
import java.util.concurrent.CopyOnWriteArrayList

/** Fans the host activity's configuration changes out to the listeners other modules register. */
class ConfigurationObserver {

    private val tag = "App_ConfigurationObserver"
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun onConfigurationChanged() {
        for (listener in listeners) {
            try {
                listener()
            } catch (t: Throwable) {
                Logger.print(Logger.LOG_LEVEL_ERROR, t) { "$tag onConfigurationChanged() : " }
            }
        }
    }

    companion object {
        val instance = ConfigurationObserver()
    }
}
