/*
 * One stored card row with its parsed campaign state and payload JSON. stats() exposes that state
 * through CardStats.
 */
package cards.model

import cards.state.CampaignState
import cards.state.CardStatus
import cards.state.CardStats
import org.json.JSONObject

/**
 * One row of the CARDS table.
 */
data class CardEntity(
    val id: Long,
    val cardId: String,
    val status: CardStatus,
    val category: String,
    val updatedAt: Long,
    val json: JSONObject,
    val isPin: Boolean,
    val campaignState: CampaignState,
    val deletionTime: Long,
    val isNewCard: Boolean,
    val isDeleted: Boolean,
    val priority: Int
) {
    fun stats() = CardStats(campaignState)
}
