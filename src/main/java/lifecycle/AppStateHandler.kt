/*
 * Handles app open and close for one SDK instance. onAppOpen applies the stored config, then
 * continues or replaces the stored session. It then lets each campaign module set up and sync, and
 * finally syncs config. onAppClose stamps the session's last interaction and sends the data
 * points. sendDataPoints reads the DATAPOINTS table and builds one BatchPayload with session,
 * source, identifiers and optional device attributes. It POSTs the batch to core/report and
 * deletes the sent rows only on success. Both entry points catch and log any Throwable, including
 * those from sendDataPoints. sendDataPoints catches nothing itself.
 */
package lifecycle

import android.content.Context
import android.net.Uri
import core.CoreInstanceProvider
import core.DataManager
import core.ModuleManager
import core.api.ApiRequestFactory
import core.logger.Logger
import core.model.SdkInstance
import core.query.QueryParams
import core.query.WhereClause
import core.rest.HttpMethod
import core.rest.ResponseHandler
import core.rest.SuccessResponse
import core.storage.EntityMapper
import core.storage.StorageProvider
import core.tables.CustomDeviceAttributesTable
import core.tables.DataPointsTable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import model.BatchPayload
import model.BatchSession
import model.BatchSource
import model.CustomDeviceAttribute
import model.Device
import model.Meta
import model.ViewInfo
import session.UserSessionEntity
import utils.TimeUtils
import utils.newRequestId

/**
 * App open starts or continues the user session and syncs; app close sends the stored data points.
 */
internal class AppStateHandler(private val sdkInstance: SdkInstance) {

    private val tag = "Core_AppStateHandler"

    fun onAppOpen(context: Context) {
        try {
            sdkInstance.logger.log { "$tag onAppOpen() : " }
            // The config is applied before the session and syncs, so those steps see the stored
            // settings.
            DataManager.configState(context, sdkInstance).applyTo(sdkInstance.settings)
            val userState = DataManager.userState(context, sdkInstance)
            val now = TimeUtils.now()
            val session = userState.getSession()
            userState.storeSession(
                if (session != null && now - session.lastInteractionTime < SESSION_TIMEOUT_MILLIS) {
                    session.copy(lastInteractionTime = now)
                } else {
                    // Only a new session takes its source from startUri; a continued session keeps
                    // the source it started with.
                    UserSessionEntity(newRequestId(), TimeUtils.formatTime(now), sourceOf(startUri), now)
                }
            )
            ModuleManager.campaignManagers().forEach {
                it.setupOnAppForeground(context)
                it.syncCampaigns(context, sdkInstance)
            }
            CoreInstanceProvider.getControllerForInstance(sdkInstance).syncConfig(context)
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, t) { "$tag onAppOpen() : " }
        }
    }

    fun onAppClose(context: Context) {
        try {
            sdkInstance.logger.log { "$tag onAppClose() : " }
            val userState = DataManager.userState(context, sdkInstance)
            // Without a stored session nothing is stamped, but the data points are still sent.
            userState.getSession()?.let { userState.storeSession(it.copy(lastInteractionTime = TimeUtils.now())) }
            sendDataPoints(context)
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, t) { "$tag onAppClose() : " }
        }
    }

    /**
     * Sends every stored data point as one batch; they are deleted once the backend accepts it
     * and kept for the next try otherwise.
     */
    fun sendDataPoints(context: Context) {
        val dbAdapter = StorageProvider.getDbAdapter(context, sdkInstance)
        val mapper = EntityMapper(context, sdkInstance)
        // Rows come back in ascending _id order, so dataPoints.last() holds the highest id sent. A
        // null cursor gives null, and the method returns below.
        val dataPoints = dbAdapter.query("DATAPOINTS", QueryParams(DataPointsTable.projection(), null, "_id"))
            ?.use { cursor -> generateSequence { if (cursor.moveToNext()) mapper.cursorToDataPoint(cursor) else null }.toList() }
        if (dataPoints.isNullOrEmpty()) return
        // Device attributes are read only when their tracking is enabled; otherwise the payload
        // carries no Device.
        val deviceAttributes = if (sdkInstance.initConfig.trackingOptOut.isDeviceAttributeTrackingEnabled) {
            dbAdapter.query("CUSTOM_DEVICE_ATTRIBUTES", QueryParams(CustomDeviceAttributesTable.projection(), null))?.use { cursor ->
                generateSequence { if (cursor.moveToNext()) mapper.cursorToCustomDeviceAttribute(cursor) else null }
                    .map { CustomDeviceAttribute(it.name, it.value) }.toList()
            }
        } else null
        val userState = DataManager.userState(context, sdkInstance)
        val session = userState.getSession()
        val payload = BatchPayload(
            dataPoints.size,
            dataPoints.map {
                // Each point's details must be a JSON object with "name" and "attributes".
                // Otherwise parsing or getValue throws, nothing is sent and no rows are deleted.
                val details = Json.parseToJsonElement(it.details).jsonObject
                ViewInfo(details.getValue("name").jsonPrimitive.content, details.getValue("attributes").jsonObject, it.gtime)
            },
            Meta(newRequestId(), TimeUtils.formatTime(TimeUtils.now()), session?.let { BatchSession(it.sessionId, it.startTime) }, session?.source ?: emptyList()),
            userState.getIdentifiers(),
            deviceAttributes?.let { Device(it) }
        )
        val appContext = ApiRequestFactory.getAppContext(context, sdkInstance)
        val uri = ApiRequestFactory.getBaseUriBuilder(sdkInstance).appendEncodedPath("core/report")
            .appendQueryParameter("unique_id", appContext.uniqueId).build()
        val request = ApiRequestFactory.getRequestBuilder(uri, HttpMethod.POST, sdkInstance, appContext.authCode, emptyMap())
            .addSerializedBody(Json.encodeToJsonElement(BatchPayload.serializer(), payload).jsonObject).build()
        // Any answer other than SuccessResponse keeps every row for the next call.
        if (ResponseHandler(request, sdkInstance).execute() !is SuccessResponse) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR) { "$tag sendDataPoints() : batch not accepted, ${dataPoints.size} data points kept" }
            return
        }
        // Ids only grow, so this removes exactly the rows sent.
        dbAdapter.delete("DATAPOINTS", WhereClause("_id <= ?", arrayOf(dataPoints.last().id.toString())))
    }

    /**
     * Gives an empty list for a null URI and one BatchSource otherwise. For example,
     * ?utm_source=a&ref=b gives source "a", null for the other utm fields, and extras {ref=b}. A
     * parameter with no value becomes "".
     */
    private fun sourceOf(uri: Uri?) = listOfNotNull(uri?.let {
        val params = it.queryParameterNames.associateWith { name -> it.getQueryParameter(name).orEmpty() }
        BatchSource(
            params["utm_source"], params["utm_medium"], params["utm_campaign"], params["utm_id"], it.toString(),
            params["utm_content"], params["utm_term"], params.filterKeys { name -> !name.startsWith("utm_") }
        )
    })

    companion object {
        // 30 × 60 × 1000 = 1,800,000 ms.
        const val SESSION_TIMEOUT_MILLIS = 30 * 60 * 1000L
        // Intent data of the last started activity, the link that opened the app.
        var startUri: Uri? = null
    }
}
