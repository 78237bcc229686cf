package config

/** Settings shared by every SDK instance. */
object ConfigManager {

    private val config = SdkConfig(javaScriptEnabled = true)

    fun getConfig(): SdkConfig = config
}

class SdkConfig(private val javaScriptEnabled: Boolean) {
    /** Whether HTML in-apps may run scripts. */
    fun isJavaScriptEnabled(): Boolean = javaScriptEnabled
}
