/*
 * Converts between Campaign, its table row entity, ContentValues for writing and a Cursor for
 * reading. A campaign's meta is stored as raw JSON and parsed again on read, while show count and
 * last show time live in their own columns.
 */
package inapp.repository

import android.content.ContentValues
import android.database.Cursor
import inapp.model.campaign.Campaign
import inapp.model.campaign.CampaignState
import org.json.JSONObject
import parsers.CampaignItemParser

/** Campaign <-> INAPP_V3 row; the meta is kept as the JSON the sync sent. */
internal class CampaignMapper {

    private val parser = CampaignItemParser()

    /**
     * Parsing can throw on bad JSON; getActiveCampaigns catches that for each row.
     */
    fun toCampaign(entity: CampaignEntity): Campaign {
        val json = JSONObject(entity.metaPayload)
        return Campaign(entity.status, parser.campaignMetaFromJson(json), entity.state, json)
    }

    /**
     * The state is passed apart from the campaign, so a sync can carry a row's stored counts onto
     * fresh meta.
     */
    fun toEntity(campaign: Campaign, state: CampaignState): CampaignEntity = CampaignEntity(
        campaign.campaignId, campaign.status, campaign.campaignMeta.templateType, campaign.campaignMeta.priority,
        state, campaign.campaignMeta.displayControl.lastUpdatedTime, campaign.json.toString()
    )

    fun toContentValues(entity: CampaignEntity) = ContentValues().apply {
        put("campaign_id", entity.campaignId)
        put("status", entity.status)
        put("template_type", entity.templateType)
        put("priority", entity.priority)
        put("show_count", entity.state.showCount)
        put("last_show_time", entity.state.lastShowTime)
        put("last_updated_time", entity.lastUpdatedTime)
        put("campaign_meta", entity.metaPayload)
    }

    /** Reads the columns in the order of CAMPAIGN_COLUMNS. */
    fun toEntity(cursor: Cursor) = CampaignEntity(
        cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3),
        CampaignState(cursor.getLong(4), cursor.getLong(5)), cursor.getLong(6), cursor.getString(7)
    )

    companion object {
        // toEntity(cursor) reads by index, so this order and those indexes must change together.
        val CAMPAIGN_COLUMNS = arrayOf(
            "campaign_id", "status", "template_type", "priority", "show_count", "last_show_time", "last_updated_time", "campaign_meta"
        )
    }
}
