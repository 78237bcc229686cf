/*
 * Builds Campaign and CampaignMeta from one campaign object of the meta sync. campaignFromJson
 * wraps the meta with the status (ACTIVE when absent), a fresh CampaignState(0, 0) and the raw
 * JSON. campaignMetaFromJson requires the core keys and defaults the rest. campaignContextFromJson
 * and optString serve it for the context and the optional strings.
 */
package parsers

import inapp.data.CampaignContext
import inapp.meta.CampaignMeta
import inapp.model.InAppPosition
import inapp.model.campaign.Campaign
import inapp.model.campaign.CampaignState
import inapp.model.campaign.DisplayControl
import inapp.model.campaign.DisplayRules
import inapp.model.enums.CampaignType
import inapp.model.enums.Orientation
import inapp.util.parseOrientations
import org.json.JSONObject

/** Reads one campaign of the meta sync; a missing required key throws. */
internal class CampaignItemParser {

    fun campaignFromJson(json: JSONObject): Campaign =
        Campaign(json.optString("status", "ACTIVE"), campaignMetaFromJson(json), CampaignState(0, 0), json)

    fun campaignMetaFromJson(json: JSONObject): CampaignMeta {
        // A missing display_control or rules becomes an empty object, so every rule falls back to
        // its default below.
        val display = json.optJSONObject("display_control") ?: JSONObject()
        val rules = display.optJSONObject("rules") ?: JSONObject()
        // getString and getLong throw on missing keys, and both valueOf calls throw on unknown
        // names, so one bad field fails the whole call. Absent contexts stay null, absent
        // orientations mean every Orientation, and priority, max_times and min_delay default to 0
        // while last_updated_time defaults to -1.
        return CampaignMeta(
            campaignId = json.getString("campaign_id"),
            campaignName = json.getString("campaign_name"),
            templateType = json.getString("template_type"),
            inAppType = CampaignType.valueOf(json.getString("inapp_type")),
            expiryTime = json.getLong("expiry_time"),
            priority = json.optLong("priority", 0),
            displayControl = DisplayControl(
                DisplayRules(
                    optString(rules, "screen_name"),
                    rules.optJSONArray("contexts")?.let { array -> (0 until array.length()).map { array.getString(it) }.toSet() }
                ),
                display.optLong("max_times", 0),
                display.optLong("min_delay", 0),
                json.optLong("last_updated_time", -1)
            ),
            supportedOrientations = json.optJSONArray("orientations")?.let { parseOrientations(it) } ?: Orientation.values().toSet(),
            groupId = optString(json, "group_id"),
            position = optString(json, "position")?.let { InAppPosition.valueOf(it) },
            campaignContext = json.optJSONObject("campaign_context")?.let { campaignContextFromJson(it) }
        )
    }

    /**
     * Each key maps to its raw JSON value, so nested objects stay JSONObject. The source object is
     * kept alongside the map.
     */
    fun campaignContextFromJson(json: JSONObject): CampaignContext =
        CampaignContext(json.keys().asSequence().associateWith { json.get(it) }, json)

    /**
     * JSON null, an absent key and a blank string all give null.
     */
    private fun optString(json: JSONObject, key: String): String? =
        if (json.isNull(key)) null else json.getString(key).ifBlank { null }
}
