/*
 * Declares the local storage operations of the cards module: card rows, sync bookkeeping, id sets
 * awaiting upload, categories, tab settings and account context. Implementations keep the state;
 * callers in this module see only these operations.
 */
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
    fun getIdentifiers(): Identifiers
    fun isMigrationComplete(): Boolean
    fun isCardsEnabled(): Boolean
    fun deleteCardById(cardId: String): Int
    /**
     * Writes a card's campaign state, pin flag and expiry together in one call.
     */
    fun updateCardState(cardId: String, state: CampaignState, isPinned: Boolean, expiry: Long): Int
    fun getNewCards(): List<CardEntity>
    fun updateNewCardState(cardId: String, isNew: Boolean): Int
    fun getPinnedCards(): List<CardEntity>
    fun getCardList(): List<CardEntity>
    fun getCardsByCategory(category: String): List<CardEntity>
    fun getPinnedCardsForCategory(category: String): List<CardEntity>
    /**
     * The result is nullable, so callers must handle an id that matches no card.
     */
    fun getCardById(cardId: String): CardEntity?
    fun getVisibleCards(): List<CardEntity>
    fun getCardsToCount(): List<CardEntity>
    /**
     * New and updated cards arrive as separate lists, so an implementation can insert the first
     * and update the second.
     */
    fun saveCards(newCardList: List<CardEntity>, updateCardList: List<CardEntity>)
    fun getCardIds(): List<String>
    fun removeExpiredCards(deletionThreshold: Long): Int
    fun clearData()
    /**
     * Card syncs and stats syncs keep separate last-sync times (see setLastStatsSyncTime).
     */
    fun setLastSyncTime(lastSyncedTime: Long)
    fun getLastSyncTime(): Long
    /**
     * The return type is non-null, so an implementation must supply a SyncInterval even when none
     * was saved.
     */
    fun getSyncInterval(): SyncInterval
    /**
     * Shown and deleted ids are handled as sets, so adding an id twice leaves one entry.
     */
    fun addShownCardIds(cardIds: Set<String>)
    fun getShownCardIds(): Set<String>
    fun clearShownCardIds()
    fun addDeletedCardIds(cardIds: Set<String>)
    fun getDeletedCardIds(): Set<String>
    fun onDeletedCardsSynced()
    fun setShowAllTab(showAllTab: Boolean)
    fun isShowAllTabEnabled(): Boolean
    /**
     * Categories go in as a raw JSONArray but come back as a list of strings.
     */
    fun saveCategories(categories: JSONArray)
    fun getCategories(): List<String>
    fun saveSyncInterval(syncInterval: SyncInterval)
    fun setAccessibilityData(json: String)
    /**
     * Nullable, so callers must handle the case where no accessibility data is stored.
     */
    fun getAccessibilityJson(): String?
    fun setLastStatsSyncTime(lastSyncedTime: Long)
    fun getLastStatsSyncTime(): Long
    fun getAllCardsMap(): Map<String, Any>
    fun getCampaignIdsEligibleForDeletion(deletionThresholdTime: Long): Set<String>
}
