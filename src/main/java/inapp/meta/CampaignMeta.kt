package inapp.meta

import inapp.data.CampaignContext
import inapp.model.InAppPosition
import inapp.model.campaign.DisplayControl
import inapp.model.enums.CampaignType
import inapp.model.enums.Orientation

/** A campaign as the meta sync describes it; times in epoch ms, delays in seconds. */
class CampaignMeta(
    val campaignId: String,
    val campaignName: String,
    val templateType: String,
    val inAppType: CampaignType,
    val expiryTime: Long,
    val priority: Long,
    val displayControl: DisplayControl,
    val supportedOrientations: Set<Orientation>,
    val groupId: String?,
    val position: InAppPosition?,
    val campaignContext: CampaignContext?
)
