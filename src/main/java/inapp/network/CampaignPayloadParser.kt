/*
 * Turns campaign payload JSON into CampaignPayload objects, with one entry point for each campaign
 * kind. Both entry points read the same common keys and then branch on template_type;
 * CampaignItemParser reads the meta and the campaign context.
 */
package inapp.network

import inapp.meta.CampaignMeta
import inapp.model.CampaignPayload
import inapp.model.Container
import inapp.model.InAppPosition
import inapp.model.NativeCampaignPayload
import inapp.model.SelfHandledCampaignPayload
import inapp.model.enums.CampaignType
import model.HtmlAssets
import model.HtmlPayload
import model.InAppMargin
import model.NudgePayload
import org.json.JSONObject
import parsers.CampaignItemParser
import style.LayoutSize

/**
 * Reads a campaign payload. template_type SELF_HANDLED gives a SelfHandledCampaignPayload carrying
 * "payload" as is, NON_INTRUSIVE an html nudge; a missing required key throws.
 */
internal class CampaignPayloadParser {

    /**
     * One item parser is reused for every call on this instance.
     */
    private val itemParser = CampaignItemParser()

    fun campaignMetaFromJson(json: JSONObject): CampaignMeta = itemParser.campaignMetaFromJson(json)

    /**
     * campaign_id, campaign_name and template_type must be present. A missing dismiss_interval
     * becomes -1 and a missing campaign_context becomes null. Any template type other than the two
     * named ones gives a plain HtmlPayload.
     */
    fun htmlCampaignFromJson(json: JSONObject): CampaignPayload {
        val id = json.getString("campaign_id")
        val name = json.getString("campaign_name")
        val dismissInterval = json.optLong("dismiss_interval", -1)
        val campaignContext = json.optJSONObject("campaign_context")?.let { itemParser.campaignContextFromJson(it) }
        return when (json.getString("template_type")) {
            SELF_HANDLED -> SelfHandledCampaignPayload(id, name, dismissInterval, campaignContext, CampaignType.HTML, json.getString("payload"))
            NON_INTRUSIVE -> {
                // The layout's height and width are required. A missing margin side, or a missing
                // margin object, reads as 0.0.
                val layout = json.getJSONObject("layout")
                val margin = layout.optJSONObject("margin") ?: JSONObject()
                // The container id is 30000 plus the position's ordinal: BOTTOM gives 30001 and
                // BOTTOM_RIGHT gives 30003. A position name outside InAppPosition makes valueOf
                // throw.
                NudgePayload(
                    id, name, dismissInterval, campaignContext, json.getString("html"), assetsFromJson(json),
                    NUDGE_CONTAINER_ID + InAppPosition.valueOf(json.getString("position")).ordinal,
                    LayoutSize(
                        layout.getDouble("height"),
                        layout.getDouble("width"),
                        InAppMargin(margin.optDouble("left", 0.0), margin.optDouble("right", 0.0), margin.optDouble("top", 0.0), margin.optDouble("bottom", 0.0))
                    ),
                    InAppPosition.valueOf(json.getString("position"))
                )
            }
            else -> HtmlPayload(id, name, dismissInterval, campaignContext, json.getString("html"), assetsFromJson(json))
        }
    }

    /**
     * Self-handled templates get type NATIVE here; every other template needs
     * primary_container.id.
     */
    fun nativeCampaignFromJson(json: JSONObject): CampaignPayload {
        val id = json.getString("campaign_id")
        val name = json.getString("campaign_name")
        val dismissInterval = json.optLong("dismiss_interval", -1)
        val campaignContext = json.optJSONObject("campaign_context")?.let { itemParser.campaignContextFromJson(it) }
        return if (json.getString("template_type") == SELF_HANDLED) {
            SelfHandledCampaignPayload(id, name, dismissInterval, campaignContext, CampaignType.NATIVE, json.getString("payload"))
        } else {
            NativeCampaignPayload(id, name, dismissInterval, campaignContext, Container(json.getJSONObject("primary_container").getInt("id")))
        }
    }

    /**
     * Null when the payload has no assets object; otherwise each key of that object maps to its
     * string value.
     */
    private fun assetsFromJson(json: JSONObject): HtmlAssets? =
        json.optJSONObject("assets")?.let { assets -> HtmlAssets(assets.keys().asSequence().associateWith { assets.getString(it) }) }

    private companion object {
        const val SELF_HANDLED = "SELF_HANDLED"
        const val NON_INTRUSIVE = "NON_INTRUSIVE"
        const val NUDGE_CONTAINER_ID = 30000
    }
}
