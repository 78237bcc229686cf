package model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * One stored data point of a batch.
 */
@Serializable
@SerialName("com.moengage.core.internal.model.data.ViewInfo")
internal data class ViewInfo(@SerialName("name") val name: String, @SerialName("attributes") val attributes: JsonObject, @SerialName("time") val time: Long)
