/*
 * Carries a log entry's message plus optional structured object data and trace text, both
 * defaulting to null.
 */
package logger.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class LogRequestLakeField(
    @SerialName("msg") val message: String,
    @SerialName("object_data") val logData: List<Map<String, JsonElement>>? = null,
    @SerialName("trace") val trace: String? = null
)
