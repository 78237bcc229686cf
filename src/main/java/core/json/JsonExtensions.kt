/*
 * Converts an org.json object to a kotlinx JSON element through JsonConverter.
 */
package core.json

import converters.JsonConverter
import kotlinx.serialization.json.JsonElement
import org.json.JSONObject

fun JSONObject.toJsonElement(): JsonElement = JsonConverter.toJsonObject(this)
