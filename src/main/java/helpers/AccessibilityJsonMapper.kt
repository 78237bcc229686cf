/*
 * Converts between a card-category map of accessibility data and a JSON object keyed by category
 * name; toJson and toMap undo each other.
 */
package helpers

import app.model.AccessibilityData
import cards.model.enums.CardCategory
import org.json.JSONObject

/**
 * Stored form of the accessibility texts: {"PIN_CARD": {"content_description": "..."}, ...}.
 */
internal object AccessibilityJsonMapper {

    fun toJson(map: Map<CardCategory, AccessibilityData>): JSONObject = JSONObject().apply {
        map.forEach { (category, data) -> put(category.name, JSONObject().put("content_description", data.contentDescription)) }
    }

    fun toMap(json: JSONObject): Map<CardCategory, AccessibilityData> =
        json.keys().asSequence().associate { key ->
            val data = json.getJSONObject(key)
            // valueOf throws on a key that is not a CardCategory name. A missing description maps
            // back to null, matching toJson, where putting null leaves the key out.
            CardCategory.valueOf(key) to AccessibilityData(if (data.has("content_description")) data.getString("content_description") else null)
        }
}
