package model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The batch id, when it was sent and the user session it belongs to.
 */
@Serializable
@SerialName("com.moengage.core.internal.model.data.Meta")
internal data class Meta(
    @SerialName("bid") val batchId: String,
    @SerialName("request_time") val requestTime: String,
    @SerialName("session") val session: BatchSession? = null,
    @SerialName("source") val source: List<BatchSource> = emptyList(),
)
