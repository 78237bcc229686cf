/*
 * Builds one event's attributes as a JSON object through chained puts.
 */
package core.analytics

import org.json.JSONObject

/**
 * The attributes of one tracked event.
 */
class EventProperties {

    internal val attributes = JSONObject()

    fun addAttribute(attributeName: String, attributeValue: Any?): EventProperties {
        // Null or unwrappable values are kept as JSONObject.NULL, so the key stays; a repeated
        // name replaces the earlier value.
        attributes.put(attributeName, JSONObject.wrap(attributeValue) ?: JSONObject.NULL)
        return this
    }
}
