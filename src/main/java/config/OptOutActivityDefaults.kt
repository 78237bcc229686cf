package config

/**
 * Activities the SDK never tracks as screens.
 */
object OptOutActivityDefaults {
    fun activityNames(): Collection<String> = listOf("com.moengage.pushbase.internal.PushActionActivity")
}
