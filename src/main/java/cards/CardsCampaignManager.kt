package cards

import android.content.Context
import app.cards.storage.DatabaseMigrationHelper
import core.adapter.DbAdapter
import core.model.SdkInstance
import executor.Task
import helpers.CardPrefs
import messaging.CampaignManager
import plugin.SyncRequest
import sync.SyncType

/**
 * The cards module as core sees it: synced on app open, cleared on logout, migrated with storage.
 */
class CardsCampaignManager : CampaignManager {

    private val tag = "CardsCore_CardsCampaignManager"

    override fun initialise(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "$tag initialise() : " }
        CardsController.initialise(context)
    }

    override fun syncCampaigns(context: Context, sdkInstance: SdkInstance) =
        CardsController.syncCards(context, sdkInstance, SyncRequest(sdkInstance.initConfig.appId, SyncType.APP_OPEN))

    // Core calls syncCampaigns for the opened instance right after this; nothing more to set up.
    override fun setupOnAppForeground(context: Context) {}

    /**
     * Clears the cards of the user who left, then syncs those of the current one.
     */
    override fun syncAndResetData(context: Context, sdkInstance: SdkInstance) {
        clearData(context, sdkInstance)
        syncCampaigns(context, sdkInstance)
    }

    override fun clearData(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.taskHandler.submit(Task("CARDS_CLEAR_DATA", false) {
            CardsController.getRepositoryForInstance(context, sdkInstance).clearData()
            CardPrefs.getCache(sdkInstance).run { pendingStatsIds().clear(); pendingDeletedIds().clear() }
        })
    }

    override fun onDatabaseMigration(
        context: Context,
        unencryptedSdkInstance: SdkInstance,
        encryptedSdkInstance: SdkInstance,
        unencryptedDbAdapter: DbAdapter,
        encryptedDbAdapter: DbAdapter
    ) = DatabaseMigrationHelper(context, unencryptedSdkInstance, encryptedSdkInstance, unencryptedDbAdapter, encryptedDbAdapter).migrateCards()
}
