package converters

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.json.JSONArray
import org.json.JSONObject

/**
 * org.json <-> kotlinx.serialization JSON.
 */
object JsonConverter {

    fun toJsonObject(json: JSONObject): JsonObject =
        JsonObject(json.keys().asSequence().associateWith { toJsonElement(json.get(it)) })

    fun toJsonElement(value: Any?): JsonElement = when (value) {
        null, JSONObject.NULL -> JsonNull
        is JsonElement -> value
        is JSONObject -> toJsonObject(value)
        is JSONArray -> JsonArray((0 until value.length()).map { toJsonElement(value.get(it)) })
        is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toJsonElement(v) })
        is Collection<*> -> JsonArray(value.map { toJsonElement(it) })
        is Array<*> -> JsonArray(value.map { toJsonElement(it) })
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        else -> JsonPrimitive(value.toString())
    }
}
