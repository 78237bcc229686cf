/*
 * Serializable opt-out settings for carrier, device attribute and screen name tracking. On
 * construction, the configured activity list and OptOutActivityDefaults are merged into
 * optedOutActivityNames.
 */
package config

import java.util.LinkedHashSet
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.core.config.TrackingOptOutConfig")
data class TrackingOptOutConfig(
    val isCarrierTrackingEnabled: Boolean,
    val isDeviceAttributeTrackingEnabled: Boolean,
    val optOutActivities: List<String>,
    val screenNameTrackingConfig: ScreenNameTrackingConfig
) {
    /**
     * This three-argument form fills screen name tracking with its default.
     */
    constructor(
        isCarrierTrackingEnabled: Boolean,
        isDeviceAttributeTrackingEnabled: Boolean,
        optOutActivities: List<String>
    ) : this(
        isCarrierTrackingEnabled,
        isDeviceAttributeTrackingEnabled,
        optOutActivities,
        ScreenNameTrackingConfig.createDefault()
    ) {
    }

    /**
     * Declared in the body, so it is left out of equals, hashCode and copy. LinkedHashSet keeps
     * insertion order and drops duplicates, so ["A", "A"] yields one entry.
     */
    val optedOutActivityNames: MutableSet<String> = LinkedHashSet()

    // Configured opt-out activities plus the built-in defaults.
    init {
        // Configured names are added first, so they come before the defaults when iterating.
        this.optedOutActivityNames.addAll(optOutActivities)
        this.optedOutActivityNames.addAll(OptOutActivityDefaults.activityNames())
    }

    companion object {
        /**
         * The default enables both carrier and device attribute tracking.
         */
        fun createDefault(): TrackingOptOutConfig =
            TrackingOptOutConfig(
                true,
                true,
                DefaultValues.emptyList<String>(),
                ScreenNameTrackingConfig.createDefault()
            )
    }
}
