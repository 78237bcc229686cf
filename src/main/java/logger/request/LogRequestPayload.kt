/*
 * Top-level JSON body for logging: a batch of log entries with free-form query parameters.
 */
package logger.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal data class LogRequestPayload(
    @SerialName("logs") val logs: List<LogRequestField>,
    @SerialName("query_params") val queryParams: JsonObject,
)
