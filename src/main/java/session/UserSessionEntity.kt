/*
 * Serializable record of one user session, holding its id, start time, the batch sources seen and
 * the last interaction time. The source list starts empty.
 */
package session

import kotlinx.serialization.SerialName
import model.BatchSource
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.core.internal.model.database.entity.analytics.UserSessionEntity")
internal data class UserSessionEntity(
    @SerialName("session_id") val sessionId: String,
    @SerialName("start_time") val startTime: String,
    @SerialName("source_array") var source: List<BatchSource> = emptyList(),
    @SerialName("last_interaction_time") var lastInteractionTime: Long,
)
