/*
 * Carries a card's pin flag, campaign state, deletion and update times, display controls, numeric
 * metadata and raw campaign payload.
 */
package model

import cards.state.CampaignState
import org.json.JSONObject

data class CardMeta(
    val isPin: Boolean,
    val campaignState: CampaignState,
    val deletionTime: Long,
    val displayControls: DisplayControls,
    val metaData: Map<String, Long>,
    val isNewCard: Boolean,
    val updatedAt: Long,
    val campaignPayload: JSONObject
)
