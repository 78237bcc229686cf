package cards.model

import cards.state.CampaignState
import cards.state.CardStats
import model.DisplayControls
import org.json.JSONObject

/**
 * A stored card with its display controls and meta data parsed; what filters and lists work on.
 */
data class CardEntity2(
    val id: Long,
    val cardId: String,
    val category: String,
    val isPin: Boolean,
    val campaignState: CampaignState,
    val deletionTime: Long,
    val displayControls: DisplayControls,
    val metaData: Map<String, Long>,
    val isNewCard: Boolean,
    val updatedAt: Long,
    val json: JSONObject
) {
    fun stats() = CardStats(campaignState)
}
