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

    fun toCampaign(entity: CampaignEntity): Campaign {
        val json = JSONObject(entity.metaPayload)
        return Campaign(entity.status, parser.campaignMetaFromJson(json), entity.state, json)
    }

    fun toEntity(campaign: Campaign, state: CampaignState): CampaignEntity = CampaignEntity(
        -1, campaign.campaignId, campaign.status, campaign.campaignMeta.templateType, campaign.campaignMeta.priority,
        state, campaign.campaignMeta.displayControl.lastUpdatedTime, campaign.json.toString()
    )

    fun toContentValues(entity: CampaignEntity) = ContentValues().apply {
        if (entity.id != -1L) put("_id", entity.id)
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
        cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getLong(4),
        CampaignState(cursor.getLong(5), cursor.getLong(6)), cursor.getLong(7), cursor.getString(8)
    )

    companion object {
        val CAMPAIGN_COLUMNS = arrayOf(
            "_id", "campaign_id", "status", "template_type", "priority", "show_count", "last_show_time", "last_updated_time", "campaign_meta"
        )
    }
}
