package cards.model

import app.model.AccessibilityData
import cards.model.enums.CardCategory
import org.json.JSONArray

/**
 * metaData may be null; categoriesList stays an unparsed JSONArray.
 */
internal class CardSyncData(
    val categoriesList: JSONArray,
    val metaData: SyncInterval?,
    val deletedCampaigns: Set<String>,
    val cardList: List<CardPayload>,
    val isFullSync: Boolean,
    val accessibilityData: Map<CardCategory, AccessibilityData>
)
