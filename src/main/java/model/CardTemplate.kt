package model

import org.json.JSONObject

/**
 * A card's template_data: its type and the content the UI lays out.
 */
data class CardTemplate(val templateType: String, val data: JSONObject)
