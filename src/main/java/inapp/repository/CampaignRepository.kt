/*
 * Sits between the in-app logic and the instance's storage and backend. Campaigns live in
 * INAPP_V3, one row each, and every read returns them by priority. Stat batches wait in
 * INAPP_STATS until they are uploaded. The sync interval, global delay, last show time and test
 * session are kept under inapp_ keys. Requests are built from the core app context plus the user's
 * identifiers, sent through ApiManager, and turned into an ApiResult by ResponseParser.
 */
package inapp.repository

import android.content.ContentValues
import android.content.Context
import androidx.core.app.NotificationManagerCompat
import converters.JsonConverter
import core.DataManager
import core.api.ApiRequestFactory
import core.logger.Logger
import core.model.ApiFailure
import core.model.ApiResult
import core.model.ApiSuccess
import core.model.SdkInstance
import core.query.QueryParams
import core.query.WhereClause
import core.storage.StorageProvider
import entities.CampaignRequest
import entities.CampaignStats
import entities.CampaignsRequest
import entities.RequestMeta
import entities.StatsRequest
import entities.SyncResponseData
import entities.TestEventsRequest
import inapp.meta.CampaignMeta
import inapp.model.campaign.Campaign
import inapp.model.campaign.CampaignState
import inapp.network.ApiManager
import inapp.network.ResponseParser
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import org.json.JSONObject
import testdata.TestData
import utils.TimeUtils
import utils.newRequestId

/**
 * The in-app module's storage (campaigns and stats in the instance's database, the sync values
 * and global state in its key-value store) and its backend calls.
 */
internal class CampaignRepository(private val context: Context, private val sdkInstance: SdkInstance) {

    private val tag = "InApp_9.4.0_CampaignRepository"
    private val dbAdapter = StorageProvider.getDbAdapter(context, sdkInstance)
    private val keyValueStore = StorageProvider.getKeyValueStore(context, sdkInstance)
    private val mapper = CampaignMapper()
    private val apiManager = ApiManager(sdkInstance, emptyMap())
    private val responseParser = ResponseParser(sdkInstance)
    /**
     * This is a getter, so identifiers are read fresh for each request; when there are no
     * identifiers it gives an empty JSON object.
     */
    private val identifiers: JsonObject
        get() = DataManager.userState(context, sdkInstance).getIdentifiers()?.let { Json.encodeToJsonElement(it).jsonObject } ?: JsonObject(emptyMap())

    /**
     * The SDK, the account and the in-app config must all be enabled.
     */
    fun isModuleEnabled(): Boolean = sdkInstance.settings.isSdkEnabled && sdkInstance.settings.accountSettings.enabled() &&
        DataManager.configState(context, sdkInstance).isInAppEnabled()

    /**
     * Unset keys read as 0, so before any show the global delay check passes at once.
     */
    fun getGlobalState() = GlobalState(getLong(KEY_MIN_DELAY), getLong(KEY_LAST_SHOW_TIME), TimeUtils.now())

    fun getCampaignById(campaignId: String): CampaignEntity? =
        queryCampaigns(WhereClause("campaign_id = ?", arrayOf(campaignId))).firstOrNull()

    /** Active campaigns, highest priority first; a row that no longer parses is left out. */
    fun getActiveCampaigns(): List<Campaign> =
        queryCampaigns(WhereClause("status = ?", arrayOf("ACTIVE"))).mapNotNull {
            // A row whose stored JSON no longer maps is logged and dropped by mapNotNull, and the
            // rest of the list is still returned.
            try {
                mapper.toCampaign(it)
            } catch (t: Throwable) {
                sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, t) { "$tag getActiveCampaigns() : ${it.campaignId}" }
                null
            }
        }

    /** The meta of the campaign under test, once a meta sync has brought it. */
    fun getTestInAppMeta(): CampaignMeta? =
        getTestData()?.let { getCampaignById(it.campaignId) }?.let { mapper.toCampaign(it).campaignMeta }

    /** The synced campaigns replace the stored ones; one synced again keeps its show count and last show time. */
    fun storeSyncResponse(data: SyncResponseData) {
        // The old states are read before the delete below; without that every count would reset.
        // For example, a campaign shown 2 times keeps showCount 2 after a resync.
        val states = queryCampaigns(null).associate { it.campaignId to it.state }
        dbAdapter.delete(CAMPAIGN_TABLE, null)
        // Only Campaign entries are stored. A campaign new to this sync starts at show count 0 and
        // last show time 0.
        dbAdapter.insert(CAMPAIGN_TABLE, data.campaigns.filterIsInstance<Campaign>().map {
            mapper.toContentValues(mapper.toEntity(it, states[it.campaignId] ?: CampaignState(0, 0)))
        })
        keyValueStore.put(KEY_SYNC_INTERVAL, data.syncInterval)
        // This delay, in seconds, is what getGlobalState reads back.
        keyValueStore.put(KEY_MIN_DELAY, data.minDelayBetweenInApps)
    }

    /** One more show of the campaign; the global delay runs from [time]. */
    fun updateCampaignShown(campaignId: String, time: Long) {
        // Written before the row lookup, so the global delay starts even when no row has this id.
        keyValueStore.put(KEY_LAST_SHOW_TIME, time)
        val entity = getCampaignById(campaignId) ?: return
        // Read then write: a stored show count of 2 becomes 3.
        val values = ContentValues().apply {
            put("show_count", entity.state.showCount + 1)
            put("last_show_time", time)
        }
        dbAdapter.update(CAMPAIGN_TABLE, values, WhereClause("campaign_id = ?", arrayOf(campaignId)))
    }

    /**
     * Any error while building, sending or parsing becomes ApiFailure. If a test session has
     * started, it goes along as test data.
     */
    fun fetchCampaignMeta(): ApiResult = try {
        val request = RequestMeta(
            ApiRequestFactory.getAppContext(context, sdkInstance), INAPP_VERSION,
            NotificationManagerCompat.from(context).areNotificationsEnabled(), getTestData(), JsonObject(emptyMap()), identifiers
        )
        responseParser.parseSyncResponseBody(apiManager.fetchCampaignMeta(request))
    } catch (t: Throwable) {
        sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, t) { "$tag fetchCampaignMeta() : " }
        ApiFailure()
    }

    /**
     * There is no try here, so a failure while sending or parsing reaches the caller.
     */
    fun fetchCampaignPayload(campaign: Campaign, screenName: String?, contexts: Set<String>): ApiResult {
        val request = CampaignRequest(
            ApiRequestFactory.getAppContext(context, sdkInstance), campaign.campaignId, null, screenName, contexts,
            campaign.campaignMeta.campaignContext, identifiers
        )
        return responseParser.parseCampaignResponse(apiManager.fetchCampaignPayload(request))
    }

    fun fetchCampaignsPayload(campaigns: List<Campaign>, screenName: String, contexts: Set<String>): ApiResult {
        val request = CampaignsRequest(ApiRequestFactory.getAppContext(context, sdkInstance), screenName, contexts, identifiers, campaigns)
        return responseParser.parseCampaignsResponse(apiManager.fetchCampaignsPayload(request))
    }

    /**
     * A test campaign's payload, or the text to show the tester. On success the test session
     * starts: the next meta syncs send it as test_data.
     */
    fun fetchTestCampaign(campaignId: String): ApiResult = try {
        // Screen, contexts and campaign context are left null for a test fetch.
        val request = CampaignRequest(
            ApiRequestFactory.getAppContext(context, sdkInstance), campaignId, null, null, null, null, identifiers
        )
        responseParser.parseCampaignPayloadResponse(apiManager.fetchTestCampaign(request)).also {
            if (it is ApiSuccess) {
                // start_time is the current epoch ms; getTestData reads both keys back.
                keyValueStore.put(KEY_TEST_DATA, JSONObject().put("campaign_id", campaignId).put("start_time", TimeUtils.now()))
            }
        }
    } catch (t: Throwable) {
        sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, t) { "$tag fetchTestCampaign() : " }
        ApiFailure()
    }

    fun uploadTestInAppEvents(events: Map<String, JsonElement>, meta: JsonElement): ApiResult {
        val appContext = ApiRequestFactory.getAppContext(context, sdkInstance)
        // The auth code and query params come from the app context, and each upload gets a new
        // request id.
        val request = TestEventsRequest(
            appContext.authCode, newRequestId(), events, JsonConverter.toJsonObject(appContext.queryParams.json), meta
        )
        return responseParser.parseBooleanResponse(apiManager.uploadTestInAppEvents(request))
    }

    fun storeStat(stat: CampaignStats) {
        dbAdapter.insert(STATS_TABLE, ContentValues().apply {
            // The stat's batch id is stored as request_id, which uploadStats reads back as the
            // batch id.
            put("timestamp", TimeUtils.now())
            put("request_id", stat.batchId)
            put("version", stat.version)
            put("payload", stat.stats.toString())
        })
    }

    /** Sends the stored stat batches oldest first; each one sent is deleted, the first failure stops. */
    fun uploadStats() {
        // All rows are read and the cursor is closed before any upload, so no cursor stays open
        // across network calls or deletes.
        val stats = mutableListOf<Pair<Long, CampaignStats>>()
        dbAdapter.query(STATS_TABLE, QueryParams(arrayOf("_id", "request_id", "version", "payload"), null, "_id ASC"))?.use {
            while (it.moveToNext()) {
                // The indexes follow the projection: 0 is _id, 1 request_id, 2 version, 3 payload.
                stats.add(it.getLong(0) to CampaignStats(it.getInt(2), it.getString(1), Json.parseToJsonElement(it.getString(3))))
            }
        }
        for ((id, stat) in stats) {
            val request = StatsRequest(ApiRequestFactory.getAppContext(context, sdkInstance), stat, INAPP_VERSION)
            if (responseParser.parseBooleanResponse(apiManager.uploadStats(request)) !is ApiSuccess) return
            // Deleting by _id one batch at a time means a stop midway leaves the unsent batches,
            // still in order, for the next call.
            dbAdapter.delete(STATS_TABLE, WhereClause("_id = ?", arrayOf(id.toString())))
        }
    }

    /**
     * Empties both tables and every key-value row matching inapp_%, which covers all four keys
     * below: the sync values, the last show time and the test session all go.
     */
    fun clearData() {
        dbAdapter.delete(CAMPAIGN_TABLE, null)
        dbAdapter.delete(STATS_TABLE, null)
        dbAdapter.delete("KEY_VALUE_STORE", WhereClause("key LIKE ?", arrayOf("inapp_%")))
    }

    /**
     * Null when no test session has started. The stored JSON must hold campaign_id and start_time,
     * or getString and getLong throw.
     */
    private fun getTestData(): TestData? = keyValueStore.get(KEY_TEST_DATA)?.let {
        val json = JSONObject(it.value)
        TestData(json.getString("campaign_id"), json.getLong("start_time"))
    }

    /**
     * A missing or non-numeric value reads as 0.
     */
    private fun getLong(key: String): Long = keyValueStore.get(key)?.value?.toLongOrNull() ?: 0

    /**
     * A null clause reads every row; rows always come highest priority first.
     */
    private fun queryCampaigns(whereClause: WhereClause?): List<CampaignEntity> {
        val entities = mutableListOf<CampaignEntity>()
        dbAdapter.query(CAMPAIGN_TABLE, QueryParams(CampaignMapper.CAMPAIGN_COLUMNS, whereClause, "priority DESC"))?.use {
            while (it.moveToNext()) entities.add(mapper.toEntity(it))
        }
        return entities
    }

    companion object {
        const val CAMPAIGN_TABLE = "INAPP_V3"
        const val STATS_TABLE = "INAPP_STATS"
        /**
         * Sent as the in-app version with meta syncs and stat uploads.
         */
        const val INAPP_VERSION = "9.4.0"
        private const val KEY_SYNC_INTERVAL = "inapp_sync_interval"
        private const val KEY_MIN_DELAY = "inapp_min_delay"
        private const val KEY_LAST_SHOW_TIME = "inapp_last_show_time"
        private const val KEY_TEST_DATA = "inapp_test_data"
    }
}
