package app.account

/**
 * The SDK account (app id) something happened for.
 */
data class AccountMeta(val appId: String)
