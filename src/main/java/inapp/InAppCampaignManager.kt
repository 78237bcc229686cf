package inapp

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import core.adapter.DbAdapter
import core.model.ApiSuccess
import core.model.SdkInstance
import core.query.QueryParams
import entities.SyncResponseData
import executor.Task
import inapp.repository.CampaignRepository
import inapp.util.InAppModuleManager
import messaging.CampaignManager

/**
 * The in-app module as core sees it: on app open the campaign meta is synced (campaigns, sync
 * interval and minimum delay stored, the controller ready) and the recorded stats are sent.
 */
class InAppCampaignManager : CampaignManager {

    private val tag = "InApp_9.4.0_InAppCampaignManager"

    override fun initialise(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "$tag initialise() : " }
        InAppModuleManager.onModuleStart(sdkInstance)
    }

    // Core calls syncCampaigns for the opened instance right after this; nothing more to set up.
    override fun setupOnAppForeground(context: Context) {}

    override fun syncCampaigns(context: Context, sdkInstance: SdkInstance) {
        InAppModuleManager.onModuleStart(sdkInstance)
        sdkInstance.taskHandler.submit(Task("INAPP_META_SYNC", true) {
            val repository = InAppModuleManager.getRepositoryForInstance(context, sdkInstance)
            val result = repository.fetchCampaignMeta()
            sdkInstance.logger.log { "$tag syncCampaigns() : meta sync success? ${result is ApiSuccess}" }
            if (result is ApiSuccess) {
                repository.storeSyncResponse(result.result as SyncResponseData)
                InAppModuleManager.getInAppController(sdkInstance).isMetaSynced = true
            }
            InAppModuleManager.getDeliveryLoggerForInstance(sdkInstance).uploadStats(repository)
        })
    }

    override fun syncAndResetData(context: Context, sdkInstance: SdkInstance) {
        clearData(context, sdkInstance)
        syncCampaigns(context, sdkInstance)
    }

    override fun clearData(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "$tag clearData() : " }
        InAppModuleManager.getInAppController(sdkInstance).isMetaSynced = false
        sdkInstance.taskHandler.submit(Task("INAPP_CLEAR_DATA", false) {
            InAppModuleManager.getRepositoryForInstance(context, sdkInstance).clearData()
        })
    }

    /** Copies the in-app tables into the new database; the key-value store is copied by core. */
    override fun onDatabaseMigration(
        context: Context,
        unencryptedSdkInstance: SdkInstance,
        encryptedSdkInstance: SdkInstance,
        unencryptedDbAdapter: DbAdapter,
        encryptedDbAdapter: DbAdapter
    ) {
        listOf(CampaignRepository.CAMPAIGN_TABLE, CampaignRepository.STATS_TABLE).forEach { table ->
            val rows = mutableListOf<ContentValues>()
            unencryptedDbAdapter.query(table, QueryParams(null, null))?.use {
                while (it.moveToNext()) rows.add(ContentValues().apply { DatabaseUtils.cursorRowToContentValues(it, this) })
            }
            encryptedDbAdapter.insert(table, rows)
        }
    }
}
