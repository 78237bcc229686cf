/*
 * When the process starts, reads the app id, backend URL and storage encryption flag, taking
 * system properties before manifest meta-data. It builds one SdkInstance and registers it with the
 * cards and in-app modules. The order is fixed: register the instance and modules, migrate
 * storage, initialise each campaign manager, then start the lifecycle observers and the cards
 * plugin.
 */
package com.calsaro.cl.app

import android.app.Application
import android.content.pm.PackageManager
import cards.CardsCampaignManager
import com.moengage.plugin.base.cards.internal.CardsPluginHandlerImpl
import config.DataCenterConfig
import config.InitConfig
import config.PushConfig
import config.PushMetaConfig
import config.StorageEncryptionConfig
import config.StorageSecurityConfig
import core.CoreInstanceProvider
import core.ModuleManager
import core.SdkInstanceManager
import core.global.GlobalResources
import core.storage.StorageProvider
import core.model.SdkInstance
import inapp.InAppCampaignManager

/**
 * Starts the engagement SDK for the app id in the manifest. The backend URL is a setting: the
 * system property `calsaro.backend.url` for runs, else the manifest's meta-data.
 */
class CalsaroApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        GlobalResources.applicationContext = this
        val metaData = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData
        // With no app id from either source, onCreate returns early, so none of the setup below
        // runs.
        val appId = System.getProperty("calsaro.app.id") ?: metaData?.getString("com.calsaro.sdk.APP_ID") ?: return
        val backendUrl = System.getProperty("calsaro.backend.url") ?: metaData?.getString("com.calsaro.sdk.BACKEND_URL")
        // Only "true", in any case, gives true; any other property value gives false without
        // falling back to the manifest.
        val encrypted = System.getProperty("calsaro.storage.encryption")?.toBoolean()
            ?: metaData?.getBoolean("com.calsaro.sdk.STORAGE_ENCRYPTION") ?: false
        val sdkInstance = SdkInstance(
            InitConfig(
                appId = appId,
                dataCenterConfig = DataCenterConfig(backendUrl),
                storageSecurityConfig = StorageSecurityConfig(StorageEncryptionConfig(encrypted)),
                push = PushConfig(PushMetaConfig(smallIcon = resources.getIdentifier("moe_small_icon", "drawable", packageName)))
            )
        )
        SdkInstanceManager.addInstance(sdkInstance)
        ModuleManager.register(CardsCampaignManager())
        ModuleManager.register(InAppCampaignManager())
        // Runs after module registration and before initialisation; moving it changes which
        // modules exist when migration runs.
        StorageProvider.migrateIfRequired(this, sdkInstance)
        // Every registered manager gets this instance. CardsCampaignManager uses this call to
        // store the application context that CardsController needs.
        ModuleManager.campaignManagers().forEach { it.initialise(this, sdkInstance) }
        CoreInstanceProvider.getControllerForInstance(sdkInstance).registerLifecycleObservers(this)
        // Called last, after the cards manager has stored its context.
        CardsPluginHandlerImpl().onPluginInitialized(appId)
    }
}
