/*
 * Serializable wrapper that nests the storage encryption settings; its default is built from the
 * encryption default.
 */
package config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.core.config.StorageSecurityConfig")
data class StorageSecurityConfig(val storageEncryptionConfig: StorageEncryptionConfig) {
    companion object {
        /**
         * Reuses StorageEncryptionConfig.createDefault, so encryption starts disabled.
         */
        fun createDefault(): StorageSecurityConfig =
            StorageSecurityConfig(StorageEncryptionConfig.createDefault())
    }
}
