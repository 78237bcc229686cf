/*
 * Holds an app id and gives it back as a one-field JSON object keyed app_id.
 */
package core.api

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AccountDetails(val appId: String) {
    /**
     * The account as request query parameters.
     */
    fun accountId(): JsonObject = buildJsonObject { put("app_id", appId) }
}
