/*
 * Keeps an in-memory record of in-app delivery failures and impressions for one SDK instance and
 * turns it into stored stat batches. logFailure and logEvaluationFailure append a timestamp under
 * a campaign id and a reason. logImpression appends one JSON event. uploadStats moves both records
 * into the repository and empties them, then asks the repository to send. Every change to the two
 * collections happens while holding the lock on this object, so logging from several threads
 * cannot interleave with an upload.
 */
package inapp.util

import converters.JsonConverter
import core.model.SdkInstance
import entities.CampaignStats
import inapp.model.CampaignPayload
import inapp.model.enums.ValidationResult
import inapp.repository.CampaignRepository
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import utils.TimeUtils
import utils.newRequestId

/**
 * Records why campaigns did not reach the user (stats version 2: campaign id -> reason -> times)
 * and the in-apps shown (version 1), until they are stored and sent with uploadStats.
 */
internal class DeliveryLogger(private val sdkInstance: SdkInstance) {

    private val tag = "InApp_9.4.0_DeliveryLogger"
    /**
     * Insertion-ordered at both levels: campaigns in the order they first failed, reasons in the
     * order they first occurred, and each list holds one timestamp per call.
     */
    private val failures = LinkedHashMap<String, MutableMap<String, MutableList<Long>>>()
    private val impressions = mutableListOf<JsonObject>()

    fun logFailure(payload: CampaignPayload, reason: String) {
        sdkInstance.logger.log { "$tag logFailure() : ${payload.campaignId} $reason" }
        synchronized(this) {
            failures.getOrPut(payload.campaignId) { LinkedHashMap() }.getOrPut(reason) { mutableListOf() }.add(TimeUtils.now())
        }
    }

    /**
     * The reason is the result's enum name prefixed with "EVL_", so evaluation failures sit beside
     * other reasons under the same campaign id.
     */
    fun logEvaluationFailure(payload: CampaignPayload, result: ValidationResult) = logFailure(payload, "EVL_${result.name}")

    fun logImpression(campaignId: String) {
        synchronized(this) {
            impressions.add(buildJsonObject {
                put("campaign_id", campaignId)
                put("event", "IMP")
                put("time", TimeUtils.now())
            })
        }
    }

    /** Stores what was recorded as stat batches, then sends every stored batch. */
    fun uploadStats(repository: CampaignRepository) {
        synchronized(this) {
            if (impressions.isNotEmpty()) {
                repository.storeStat(CampaignStats(1, newRequestId(), buildJsonObject { put("impressions", buildJsonArray { impressions.forEach { add(it) } }) }))
                impressions.clear()
            }
            if (failures.isNotEmpty()) {
                // Each batch gets a fresh request id. clear() runs only after storeStat returns,
                // so if storing throws, the record is kept for the next upload.
                repository.storeStat(CampaignStats(2, newRequestId(), JsonConverter.toJsonElement(failures)))
                failures.clear()
            }
        }
        // Runs outside the lock, so logging is not held up while sending. It also sends batches
        // stored by earlier calls when nothing new was recorded.
        repository.uploadStats()
    }
}
