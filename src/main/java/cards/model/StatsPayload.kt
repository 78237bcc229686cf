/*
 * Holds the body of a card statistics request, serialized with kotlinx.serialization under fixed
 * snake_case keys; identifiers may be left out and then decodes as null.
 */
package cards.model

import app.model.Identifiers
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
@SerialName("com.moengage.cards.core.internal.model.StatsPayload")
internal data class StatsPayload(
    @SerialName("request_id") val requestId: String,
    @SerialName("unique_id") val uniqueId: String,
    @SerialName("identifiers") val identifiers: Identifiers? = null,
    @SerialName("data") val data: List<CardStatsUpdate>,
    @SerialName("query_params") val queryParams: JsonObject
)
