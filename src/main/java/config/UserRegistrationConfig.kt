/*
 * Serializable flag controlling user registration, with a factory default.
 */
package config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.core.config.UserRegistrationConfig")
data class UserRegistrationConfig(val isRegistrationEnabled: Boolean) {
    companion object {
        /**
         * The default turns registration off.
         */
        fun createDefault(): UserRegistrationConfig =
            UserRegistrationConfig(false)
    }
}
