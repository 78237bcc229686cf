package core

import core.model.SdkInstance

/**
 * One CoreController per SDK instance.
 */
internal object CoreInstanceProvider {

    private val controllers = java.util.WeakHashMap<SdkInstance, CoreController>()

    @Synchronized
    fun getControllerForInstance(sdkInstance: SdkInstance): CoreController =
        controllers.getOrPut(sdkInstance) { CoreController(sdkInstance) }
}
