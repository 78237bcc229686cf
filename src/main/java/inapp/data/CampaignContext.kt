package inapp.data

import org.json.JSONObject

/** The campaign_context object of a campaign: sent back as [payload], its values tracked as [attributes]. */
class CampaignContext(val attributes: Map<String, Any>?, val payload: JSONObject) {
    override fun toString() = payload.toString()
}
