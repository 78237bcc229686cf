/*
 * Describes one log entry as JSON: its type, send time as text, and nested lake fields.
 */
package logger.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class LogRequestField(
    @SerialName("log_type") val logType: String,
    @SerialName("sent_time") val sentTime: String,
    @SerialName("lake_fields") val lakeFields: LogRequestLakeField
)
