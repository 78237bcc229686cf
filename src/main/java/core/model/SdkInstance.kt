package core.model

import config.InitConfig
import core.logger.Logger
import executor.TaskHandler

/**
 * Everything the SDK keeps for one app id. Two instances of one app (plain and encrypted storage)
 * may exist side by side during a migration.
 */
class SdkInstance(val initConfig: InitConfig, val settings: SdkSettings = SdkSettings()) {
    val logger = Logger("MoE_${initConfig.appId}")
    val taskHandler = TaskHandler(logger)
}

/**
 * Remote switches, refreshed by the config sync.
 */
class SdkSettings(
    @Volatile var isSdkEnabled: Boolean = true,
    val accountSettings: AccountSettings = AccountSettings()
)

class AccountSettings(@Volatile var isAccountEnabled: Boolean = true) {
    fun enabled(): Boolean = isAccountEnabled
}
