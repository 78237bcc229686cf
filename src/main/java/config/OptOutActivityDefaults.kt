package config

/**
 * Activities the SDK never tracks as screens.
 */
object OptOutActivityDefaults {
    fun activityNames(): Collection<String> = listOf(
        "com.moengage.pushbase.activities.PushTracker",
        "com.moengage.pushbase.activities.SnoozeTracker",
        "com.moengage.integrationverifier.IntegrationVerificationActivity"
    )
}
