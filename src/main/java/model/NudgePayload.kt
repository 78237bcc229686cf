/*
 * An HTML in-app payload shown inside a container view, with a size and screen position added to
 * everything HtmlPayload carries.
 */
package model

import inapp.data.CampaignContext
import inapp.model.InAppPosition
import style.LayoutSize

class NudgePayload(
    campaignId: String,
    campaignName: String,
    dismissInterval: Long,
    campaignContext: CampaignContext?,
    html: String,
    assets: HtmlAssets?,
    val containerId: Int,
    val layoutSize: LayoutSize,
    val position: InAppPosition
) : HtmlPayload(campaignId, campaignName, dismissInterval, campaignContext, html, assets)
