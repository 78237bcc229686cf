/*
 * Wraps a required list of custom device attributes, which may be empty.
 */
package model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.core.internal.model.data.Device")
internal data class Device(
    @SerialName("custom_attributes") val customDeviceAttributes: List<CustomDeviceAttribute>,
)
