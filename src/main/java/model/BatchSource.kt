/*
 * Carries optional attributes about where a visit came from, as nullable strings plus a map of
 * extra string pairs.
 */
package model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so an empty JSON object decodes to an instance with all fields
 * null, and several keys use snake_case names.
 */
@Serializable
@SerialName("com.moengage.core.internal.model.data.BatchSource")
internal data class BatchSource(
    @SerialName("source")    val source: String? = null,
    @SerialName("medium")    val medium: String? = null,
    @SerialName("campaign_name") val campaignName: String? = null,
    @SerialName("campaign_id") val campaignId: String? = null,
    @SerialName("source_url") val sourceUrl: String? = null,
    @SerialName("content")   val content: String? = null,
    @SerialName("term")      val term: String? = null,
    @SerialName("extras")    val extras: Map<String, String>? = null,
)
