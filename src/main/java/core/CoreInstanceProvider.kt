package core

import core.model.SdkInstance

/**
 * One CoreController per SDK instance.
 */
internal object CoreInstanceProvider {

    private val controllers = HashMap<String, CoreController>()

    @Synchronized
    fun getControllerForInstance(sdkInstance: SdkInstance): CoreController =
        controllers.getOrPut(sdkInstance.initConfig.appId) { CoreController(sdkInstance) }
}
