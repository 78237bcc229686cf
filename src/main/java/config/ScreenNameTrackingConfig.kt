/*
 * Serializable settings for package filtering in screen name tracking; the factory default turns
 * filtering off.
 */
package config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.core.config.ScreenNameTrackingConfig")
data class ScreenNameTrackingConfig(
    val isPackageFilteringEnabled: Boolean,
    val whitelistedPackages: Set<String>
) {
    companion object {
        /**
         * The default passes false for filtering and takes its package set from
         * DefaultValues.emptySet.
         */
        fun createDefault(): ScreenNameTrackingConfig =
            ScreenNameTrackingConfig(false, DefaultValues.emptySet<String>())
    }
}
