package identity

import kotlinx.serialization.json.JsonObject

/**
 * The user identifiers a sync request carries, as sent under "identifiers".
 */
typealias SyncIdentifiers = JsonObject
