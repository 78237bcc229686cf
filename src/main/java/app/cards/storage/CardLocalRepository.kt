package app.cards.storage

import app.model.Identifiers
import cards.model.CardEntity
import cards.model.SyncInterval
import cards.state.CampaignState
import core.api.AccountDetails
import core.api.AppContext
import org.json.JSONArray

/**
 * Local storage of cards and of the cards sync settings.
 */
internal interface CardLocalRepository {
    fun getAccountDetails(): AccountDetails
    fun getAppContext(): AppContext
    fun getSdkSettings(): Identifiers
    fun isAccountEnabled(): Boolean
    fun isFeatureEnabled(): Boolean
    fun deleteCardById(cardId: String): Int
    fun updateCardState(cardId: String, state: CampaignState, isVisible: Boolean, expiry: Long): Int
    fun getNewCards(): List<CardEntity>
    fun updateCardClicked(cardId: String, isClicked: Boolean): Int
    fun getAllCards(): List<CardEntity>
    fun getCardList(): List<CardEntity>
    fun getCardsByCategory(category: String): List<CardEntity>
    fun getCardsForCategory(category: String): List<CardEntity>
    fun getCardById(cardId: String): CardEntity?
    fun getVisibleCards(): List<CardEntity>
    fun getCardsToCount(): List<CardEntity>
    fun saveCards(newCardList: List<CardEntity>, updateCardList: List<CardEntity>)
    fun getUnsyncedCards(): List<String>
    fun deleteSyncedStats(lastSyncedTime: Long): Int
    fun clearData()
    fun setLastSyncTime(lastSyncedTime: Long)
    fun getLastSyncTime(): Long
    fun getSyncInterval(): SyncInterval
    fun updateCardStats(cardIds: Set<String>)
    fun getStatsCardIds(): Set<String>
    fun resetSyncStatus()
    fun deleteCardStats(cardIds: Set<String>)
    fun getDeletedCardIds(): Set<String>
    fun onDeletedCardsSynced()
    fun setSynced(fullSync: Boolean)
    fun isShowAllTabEnabled(): Boolean
    fun saveCategories(categories: JSONArray)
    fun getCategories(): List<String>
    fun saveSyncInterval(syncInterval: SyncInterval)
    fun setAccessibilityData(json: String)
    fun getAccessibilityJson(): String?
    fun setLastStatsSyncTime(lastSyncedTime: Long)
    fun getLastStatsSyncTime(): Long
    fun getAccessibilityData(): Map<String, Any>
    fun getCardIdsSince(lastSyncedTime: Long): Set<String>
}
