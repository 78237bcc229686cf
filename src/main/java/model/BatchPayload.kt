/*
 * Holds one serializable batch, made of a view count, its view entries, metadata, and optional
 * identifiers and device data.
 */
package model

import app.model.Identifiers
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Input that lacks the identifiers or device keys still decodes, and those properties come out
 * null.
 */
@Serializable
@SerialName("com.moengage.core.internal.model.data.BatchPayload")
internal data class BatchPayload(
    @SerialName("viewsCount") val viewsCount: Int,
    @SerialName("viewsInfo") val viewsInfo: List<ViewInfo>,
    @SerialName("meta") val meta: Meta,
    @SerialName("identifiers") val identifiers: Identifiers? = null,
    @SerialName("device") val device: Device? = null,
)
