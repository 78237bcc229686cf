package events

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The stored form of an event: its name and attributes.
 */
internal object EventHasher {
    fun buildPayload(name: String, attributes: JsonObject): JsonObject =
        buildJsonObject {
            put("name", name)
            put("attributes", attributes)
        }
}
