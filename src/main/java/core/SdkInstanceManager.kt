package core

import core.model.SdkInstance

/**
 * Registry of the started SDK instances, by app id. The first one added is the default.
 */
object SdkInstanceManager {

    private val instances = LinkedHashMap<String, SdkInstance>()
    private var defaultInstance: SdkInstance? = null

    @Synchronized
    fun addInstance(sdkInstance: SdkInstance) {
        instances[sdkInstance.initConfig.appId] = sdkInstance
        val default = defaultInstance
        if (default == null || default.initConfig.appId == sdkInstance.initConfig.appId) defaultInstance = sdkInstance
    }

    @Synchronized
    fun getInstanceForApp(appId: String): SdkInstance? = instances[appId]

    @Synchronized
    fun getDefaultInstance(): SdkInstance? = defaultInstance

    /**
     * A null workspace id means the default instance.
     */
    fun getInstanceForWorkspace(workspaceId: String?): SdkInstance? =
        if (workspaceId == null) getDefaultInstance() else getInstanceForApp(workspaceId)

    @Synchronized
    fun getAllInstances(): Map<String, SdkInstance> = LinkedHashMap(instances)
}
