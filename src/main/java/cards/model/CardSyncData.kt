package cards.model

import org.json.JSONArray

/**
 * metaData may be null; categoriesList stays an unparsed JSONArray.
 */
internal class CardSyncData(
    val categoriesList: JSONArray,
    val metaData: SyncInterval?,
    val deletedCampaigns: Set<String>,
    val cardList: List<CardEntity>,
    val isFullSync: Boolean,
    val accessibilityData: Map<String, Any>
)
