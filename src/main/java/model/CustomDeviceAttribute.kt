/*
 * A device attribute as a name and a string value, written under fixed serial names by
 * kotlinx.serialization.
 */
package model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.core.internal.model.data.CustomDeviceAttribute")
internal data class CustomDeviceAttribute(@SerialName("name") val name: String, @SerialName("value") val value: String)
