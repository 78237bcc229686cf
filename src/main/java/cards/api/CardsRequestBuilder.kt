/*
 * Assembles the kotlinx JsonObject request bodies for card sync and card delete from their request
 * models. Private extension helpers on JsonArrayBuilder and JsonObjectBuilder fill the nested
 * arrays from inside the buildJsonObject lambdas, and keys keep the order in which they are put.
 */
package cards.api

import cards.request.CardDeleteRequest
import cards.request.CardSyncRequest
import core.json.toJsonElement
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.json.JSONException

/**
 * Body shape for cards APIs
 * */
class CardsRequestBuilder {

    @Throws(JSONException::class)
    fun buildSyncRequestBody(requestData: CardSyncRequest) = buildJsonObject {
        put("last_updated_time", requestData.lastSyncTime)
        putJsonArray("prev_sync_card_ids") {
            putPrevCampaigns(requestData)
        }
        put("request_id", requestData.requestId)
        putJsonArray("platforms") {
            putPlatforms(requestData)
        }
        put("unique_id", requestData.uniqueId)
        // query_params is converted from queryParams.json through the core toJsonElement
        // extension.
        put("query_params", requestData.queryParams.json.toJsonElement())
        // The OS type key is written only when the value is non-null, so the key is absent rather
        // than JSON null.
        requestData.platformInfo.osType?.let {
            put("moe_os_type", it)
        }

        // Identifiers are left out entirely when they are null or empty, rather than sent as an
        // empty value.
        if (!requestData.identifiers.isNullOrEmpty()) {
            put("identifiers", requestData.identifiers)
        }
    }

    @Throws(JSONException::class)
    fun buildDeleteRequestBody(requestData: CardDeleteRequest) = buildJsonObject {
        put("request_id", requestData.requestId)
        // For uniqueId "u1" and deletedIds ["a","b"], this yields data:
        // [{"unique_ids":["u1"],"card_ids":["a","b"]}], a single-element array holding one object.
        putJsonArray("data") {
            putIdentifiersArray(requestData)
        }
        put("query_params", requestData.queryParams.json.toJsonElement())
    }

    private fun JsonArrayBuilder.putIdentifiersArray(
        requestData: CardDeleteRequest
    ) {
        addJsonObject {
            addIdsObject(requestData)
        }
    }

    private fun JsonObjectBuilder.addIdsObject(
        requestData: CardDeleteRequest
    ) {
        putJsonArray("unique_ids") {
            putUniqueId(requestData)
        }
        putJsonArray("card_ids") {
            putCardIds(requestData)
        }
    }

    private fun JsonArrayBuilder.putUniqueId(
        requestData: CardDeleteRequest
    ) {
        add(requestData.uniqueId)
    }

    private fun JsonArrayBuilder.putCardIds(
        requestData: CardDeleteRequest
    ) {
        // An empty deletedIds list produces an empty card_ids array, not a missing key.
        requestData.deletedIds.forEach { id -> add(id) }
    }

    private fun JsonArrayBuilder.putPrevCampaigns(requestData: CardSyncRequest) {
        requestData.previousCardIds.forEach { id -> add(id) }
    }

    private fun JsonArrayBuilder.putPlatforms(requestData: CardSyncRequest) {
        // The platforms array always holds exactly one element.
        add(normalizePlatform(requestData.platformInfo.osName))
    }

    /**
     * Only the exact string "TV" is kept as it is, so "ANDROID" becomes "android" and "Tv" becomes
     * "tv". Kotlin's lowercase() does not depend on the locale.
     */
    fun normalizePlatform(platform: String): String {
        if (platform == "TV") {
            return platform // keep "TV" as is
        }
        return platform.lowercase() // convert others to lowercase
    }
}
