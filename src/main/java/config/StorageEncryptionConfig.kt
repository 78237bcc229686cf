/*
 * Holds one serializable flag for storage encryption, with a factory default.
 */
package config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.core.config.StorageEncryptionConfig")
data class StorageEncryptionConfig(val isEncryptionEnabled: Boolean) {
    companion object {
        /**
         * The default leaves encryption disabled.
         */
        fun createDefault(): StorageEncryptionConfig =
            StorageEncryptionConfig(false)
    }
}
