package inapp.util

import android.content.Context
import configuration.ConfigurationObserver
import core.SdkInstanceManager
import core.model.SdkInstance
import inapp.InAppController
import inapp.SelfHandledManager
import inapp.repository.CampaignRepository
import inapp.repository.InAppCache
import java.util.WeakHashMap

/**
 * The in-app module's per-instance objects, created on first use.
 */
internal object InAppModuleManager {

    private const val tag = "InApp_9.4.0_InAppModuleManager"

    /** Raised by resetInAppModule(); the module drops its state when it next starts. */
    @Volatile
    var isReset = false

    private val controllers = WeakHashMap<SdkInstance, InAppController>()
    private val caches = WeakHashMap<SdkInstance, InAppCache>()
    private val repositories = WeakHashMap<SdkInstance, CampaignRepository>()
    private val deliveryLoggers = WeakHashMap<SdkInstance, DeliveryLogger>()
    private val selfHandledManagers = WeakHashMap<SdkInstance, SelfHandledManager>()

    init {
        // A shown in-app whose campaign does not support the new orientation is removed.
        ConfigurationObserver.instance.addListener {
            SdkInstanceManager.getAllInstances().values.forEach { InAppDisplayer.onConfigurationChanged(it) }
        }
    }

    @Synchronized
    fun getInAppController(sdkInstance: SdkInstance): InAppController =
        controllers.getOrPut(sdkInstance) { InAppController(sdkInstance) }

    @Synchronized
    fun getCacheForInstance(sdkInstance: SdkInstance): InAppCache = caches.getOrPut(sdkInstance) { InAppCache() }

    @Synchronized
    fun getRepositoryForInstance(context: Context, sdkInstance: SdkInstance): CampaignRepository =
        repositories.getOrPut(sdkInstance) { CampaignRepository(context.applicationContext, sdkInstance) }

    @Synchronized
    fun getDeliveryLoggerForInstance(sdkInstance: SdkInstance): DeliveryLogger =
        deliveryLoggers.getOrPut(sdkInstance) { DeliveryLogger(sdkInstance) }

    @Synchronized
    fun getSelfHandledManager(sdkInstance: SdkInstance): SelfHandledManager =
        selfHandledManagers.getOrPut(sdkInstance) { SelfHandledManager(sdkInstance) }

    /**
     * Called when the module starts for an instance: a reset asked for earlier drops every
     * instance's in-app state and the screens' nudge positions.
     */
    @Synchronized
    fun onModuleStart(sdkInstance: SdkInstance) {
        if (!isReset) return
        sdkInstance.logger.log { "$tag onModuleStart() : resetting the in-app module" }
        controllers.clear()
        caches.clear()
        repositories.clear()
        deliveryLoggers.clear()
        selfHandledManagers.clear()
        com.moengage.inapp.internal.InAppHelper.clearNudgePositions()
        isReset = false
    }
}
