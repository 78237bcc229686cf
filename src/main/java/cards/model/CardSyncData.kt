package cards.model

import app.model.AccessibilityData
import cards.model.enums.CardCategory
import org.json.JSONArray

/**
 * syncIntervals may be null; categoriesList stays an unparsed JSONArray.
 */
internal class CardSyncData(
    val categoriesList: JSONArray,
    val syncIntervals: SyncInterval?,
    val deletedCampaigns: Set<String>,
    val cardList: List<CardPayload>,
    val showAllTab: Boolean,
    val accessibilityData: Map<CardCategory, AccessibilityData>
)
