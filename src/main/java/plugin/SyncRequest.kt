/*
 * Asks for one sync type to run for one app id.
 */
package plugin

import sync.SyncType

data class SyncRequest(val appId: String, val syncType: SyncType)
