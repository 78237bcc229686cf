package inapp.repository

import inapp.model.campaign.CampaignState

/** A row of INAPP_V3. */
internal data class CampaignEntity(
    val campaignId: String,
    val status: String,
    val templateType: String,
    val priority: Long,
    val state: CampaignState,
    val lastUpdatedTime: Long,
    val metaPayload: String
)

/** globalDelay in seconds between any two in-apps; times in epoch ms. */
internal data class GlobalState(val globalDelay: Long, val lastShowTime: Long, val currentTime: Long)
