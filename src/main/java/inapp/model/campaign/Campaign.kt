package inapp.model.campaign

import inapp.meta.CampaignMeta
import inapp.model.CampaignPayload
import org.json.JSONObject

/** A synced campaign: its meta, its local display state and the meta JSON it was read from. */
class Campaign(
    val status: String,
    val campaignMeta: CampaignMeta,
    val campaignState: CampaignState,
    val json: JSONObject
) : CampaignPayload(campaignMeta.campaignId, campaignMeta.campaignName, 0, campaignMeta.campaignContext, campaignMeta.inAppType)

data class CampaignState(val showCount: Long, val lastShowTime: Long)

/** Where the campaign may show: a screen (activity name) and contexts; null means anywhere. */
data class DisplayRules(val screenName: String?, val contexts: Set<String>?)

/** maxCount 0 means no limit; minimumDelay in seconds between two shows of this campaign. */
data class DisplayControl(val displayRules: DisplayRules, val maxCount: Long, val minimumDelay: Long, val lastUpdatedTime: Long)
