package model

import inapp.data.CampaignContext
import inapp.model.CampaignPayload
import inapp.model.enums.CampaignType

/** assetMap: asset path used in the html -> url to download it from. */
data class HtmlAssets(val assetMap: Map<String, String>?)

open class HtmlPayload(
    campaignId: String,
    campaignName: String,
    dismissInterval: Long,
    campaignContext: CampaignContext?,
    val html: String,
    val assets: HtmlAssets?
) : CampaignPayload(campaignId, campaignName, dismissInterval, campaignContext, CampaignType.HTML)
