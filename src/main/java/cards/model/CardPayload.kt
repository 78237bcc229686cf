package cards.model

import model.DisplayControls
import org.json.JSONObject

/**
 * One card of a sync response.
 */
data class CardPayload(val cardId: String, val userActivity: UserActivity, val displayControls: DisplayControls, val json: JSONObject)
