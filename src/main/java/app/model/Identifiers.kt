/*
 * Serializable user identifiers: an optional uid and a map of user identities, both decoding to
 * null when missing from input.
 */
package app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.campaigns.core.model.Identifiers")
internal data class Identifiers(
    val uid: String? = null,
    @SerialName("user_identities") val userIdentities: Map<String, String>? = null
)
