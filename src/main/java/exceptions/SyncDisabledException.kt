package exceptions

/**
 * Thrown by a cards sync when the SDK, the account or the cards module is disabled.
 */
class SyncDisabledException(message: String) : Exception(message)
