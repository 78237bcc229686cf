/*
 * Stores the application context and lazily creates one CardRepository per SdkInstance. It runs
 * each card sync on that instance's task handler: the sync first, then pushing deleted card ids,
 * then pushing card stats. initialise must run first, because the appId overload of syncCards
 * drops the request while no context is stored.
 */
package cards

import android.content.Context
import app.cards.parser.CardRepository
import app.cards.storage.CardLocalRepositoryImpl
import cards.api.CardsApiManager
import cards.api.CardsRemoteDataSource
import core.SdkInstanceManager
import core.logger.Logger
import core.model.SdkInstance
import exceptions.SyncDisabledException
import executor.Task
import plugin.SyncRequest
import plugin.pluginLogger
import java.util.WeakHashMap

/**
 * Entry of the cards module: one CardRepository per SDK instance; syncs run on the instance's
 * task handler.
 */
object CardsController {

    private const val tag = "CardsCore_CardsController"

    /**
     * Keyed weakly by SdkInstance, so an entry can be dropped once nothing else holds that
     * instance.
     */
    private val repositories = WeakHashMap<SdkInstance, CardRepository>()

    /**
     * Volatile, so a context set by initialise on one thread is seen by syncs started on another.
     */
    @Volatile
    private var context: Context? = null

    internal fun initialise(context: Context) {
        // Keeps the application context, so this long-lived object holds no activity.
        this.context = context.applicationContext
    }

    /**
     * Synchronized because WeakHashMap is not thread-safe and two callers must not each build a
     * repository for the same instance.
     */
    @Synchronized
    internal fun getRepositoryForInstance(context: Context, sdkInstance: SdkInstance): CardRepository =
        repositories.getOrPut(sdkInstance) {
            CardRepository(
                CardsRemoteDataSource(CardsApiManager(sdkInstance, emptyMap()), sdkInstance),
                CardLocalRepositoryImpl(context.applicationContext, sdkInstance),
                sdkInstance
            )
        }

    fun syncCards(appId: String, request: SyncRequest) {
        val sdkInstance = SdkInstanceManager.getInstanceForApp(appId)
        val context = context
        // Without an instance for appId or a stored context, nothing is queued; the error is
        // logged and the call returns.
        if (sdkInstance == null || context == null) {
            pluginLogger().log(Logger.LOG_LEVEL_ERROR) { "$tag syncCards() : no SDK instance or context for $appId" }
            return
        }
        syncCards(context, sdkInstance, request)
    }

    internal fun syncCards(context: Context, sdkInstance: SdkInstance, request: SyncRequest) {
        // The task name embeds the sync type; for example, CARDS_SYNC_APP_OPEN.
        sdkInstance.taskHandler.submit(Task("CARDS_SYNC_${request.syncType}", true) {
            try {
                getRepositoryForInstance(context, sdkInstance).apply {
                    syncCards(request.syncType, null)
                    flushDeletedCards()
                    flushCardStats()
                }
            } catch (e: SyncDisabledException) {
                sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, e) { "$tag syncCards() : sync disabled" }
            }
        })
    }
}
