/*
 * Keeps the local card store for one SdkInstance. Card rows live in the CARDS table of the
 * database from CardsCore.createStorage, and sync bookkeeping lives in that storage's preferences
 * under card_* keys. Reads build a query, hand the cursor to MarshallingHelper to turn rows into
 * CardEntity values, and close the cursor in finally. Writes turn models into ContentValues
 * through the same helper. Each database method catches any exception, logs it and returns a
 * fallback, and deletion is two-step: deleteCardById only flags a row, while removeExpiredCards
 * later removes rows by deletion_time.
 */
package app.cards.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import app.cards.parser.CampaignStateParser
import cards.state.CampaignState
import app.model.Identifiers
import cards.model.CardEntity
import cards.model.SyncInterval
import core.CardsCore
import core.api.AccountDetails
import core.api.ApiRequestFactory
import core.api.AppContext
import core.logger.Logger
import core.query.QueryParams
import core.query.WhereClause
import core.model.SdkInstance
import app.cards.CardsViewFactory
import org.json.JSONArray
import org.json.JSONObject

/**
 * Both constructor arguments are passed unchanged to every CardsCore, ApiRequestFactory and
 * CardsViewFactory call, so one instance serves one SdkInstance and one database.
 */
internal class CardLocalRepositoryImpl(
    private val context: Context,
    private val sdkInstance: SdkInstance,
) : CardLocalRepository {
    /**
     * Prefix for every error message built by the private log helpers at the end of the class.
     */
    private val logTag = "CardsCore_3.1.3_LocalRepositoryImpl"
    /**
     * Created once at construction; every table and preference access below goes through this
     * single storage object.
     */
    private val storage = CardsCore.createStorage(context, sdkInstance)
    /**
     * Converts between database rows or ContentValues and the card models, so column mapping lives
     * in one place rather than in each query.
     */
    private val mapper = MarshallingHelper(context, sdkInstance)

    override fun getAccountDetails(): AccountDetails {
        return ApiRequestFactory.getAccountDetails(context, sdkInstance)
    }

    override fun getAppContext(): AppContext {
        return ApiRequestFactory.getAppContext(context, sdkInstance)
    }

    override fun getIdentifiers(): Identifiers {
        return CardsViewFactory.create(context, sdkInstance)
    }

    override fun isCardsEnabled(): Boolean {
        return CardsCore.isCardsEnabled(context, sdkInstance)
    }

    override fun isMigrationComplete(): Boolean {
        return CardsCore.getMigrationStatus(context, sdkInstance).isComplete()
    }

    /**
     * Soft delete: the row stays in CARDS with is_deleted = 1, which hides it from every filtered
     * read below, but getAllCardsMap still returns it. Returns the result of update, or -1 if it
     * throws.
     */
    override fun deleteCardById(cardId: String): Int {
        return try {
            val values =
                ContentValues().apply {
                    put("is_deleted", 1)
                }

            storage.database.update(
                table = "CARDS",
                values = values,
                whereClause = WhereClause("card_id = ? ", arrayOf(cardId)),
            )
        } catch (exception: Exception) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, exception) { logDeleteCard() }
            -1
        }
    }

    /**
     * Overwrites the campaign-state columns and is_pinned for the row matching card_id. Returns
     * the update result, or -1 on any exception.
     */
    override fun updateCardState(
        cardId: String,
        campaignState: CampaignState,
        isPinned: Boolean,
        deletionTime: Long,
    ): Int {
        return try {
            // Starts from the mapper's columns for campaignState, so is_pinned and deletion_time
            // are added on top of that set.
            val values = mapper.campaignStateToValues(campaignState)

            values.put("is_pinned", if (isPinned) 1 else 0)

            // If deletion time is provided, update it, otherwise keep existing deletion time
            if (deletionTime != -1L) {
                values.put("deletion_time", deletionTime)
            }

            storage.database.update(
                table = "CARDS",
                values = values,
                whereClause = WhereClause("card_id = ? ", arrayOf(cardId)),
            )
        } catch (exception: Exception) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, exception) { logUpdateCardState() }
            -1
        }
    }

    /**
     * Unread cards: visible, not soft-deleted and flagged is_new_card = 1. There is no orderBy, so
     * the list comes back in whatever order the database yields.
     */
    override fun getNewCards(): List<CardEntity> {
        // Declared outside try so finally can close it. It stays null if query throws, hence the
        // safe call on close.
        var cursor: Cursor? = null
        return try {
            cursor =
                storage.database.query(
                    table = "CARDS",
                    queryParams =
                        QueryParams(
                            projection = CardProjection.projection(),
                            whereClause =
                                WhereClause(
                                    whereClause = "visibility_status = \"SHOW\"  AND is_deleted = 0  AND is_new_card = ? ",
                                    whereArgs = arrayOf("1"),
                                ),
                        ),
                )

            mapper.cursorToCards(cursor)
        } catch (exception: Exception) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, exception) { logGetNewCards() }
            emptyList()
        } finally {
            cursor?.close()
        }
    }

    /**
     * Sets or clears only is_new_card for one card_id. After clearing, that card drops out of
     * getNewCards.
     */
    override fun updateNewCardState(
        cardId: String,
        isNew: Boolean,
    ): Int {
        return try {
            val values =
                ContentValues().apply {
                    put("is_new_card", if (isNew) 1 else 0)
                }

            // Returns what update returns, or -1 if it throws, the same convention as the other
            // single-card writes.
            storage.database.update(
                table = "CARDS",
                values = values,
                whereClause = WhereClause("card_id = ? ", arrayOf(cardId)),
            )
        } catch (exception: Exception) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, exception) { logUpdateNewCardState() }
            -1
        }
    }

    /**
     * Pinned, visible, not soft-deleted cards, newest last_updated_time first.
     */
    override fun getPinnedCards(): List<CardEntity> {
        var cursor: Cursor? = null
        return try {
            cursor =
                storage.database.query(
                    table = "CARDS",
                    queryParams =
                        QueryParams(
                            projection = CardProjection.projection(),
                            whereClause =
                                WhereClause(
                                    whereClause = "is_pinned = ?  AND visibility_status = \"SHOW\"  AND is_deleted = 0 ",
                                    whereArgs = arrayOf("1"),
                                ),
                            orderBy = "last_updated_time DESC",
                        ),
                )

            mapper.cursorToCards(cursor)
        } catch (exception: Exception) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, exception) { logGetPinnedCards() }
            emptyList()
        } finally {
            cursor?.close()
        }
    }

    /**
     * Every visible card that is not soft-deleted, newest first. Pinned and unpinned cards are
     * mixed together here.
     */
    override fun getCardList(): List<CardEntity> {
        var cursor: Cursor? = null

        return try {
            cursor =
                storage.database.query(
                    table = "CARDS",
                    queryParams =
                        QueryParams(
                            projection = CardProjection.projection(),
                            whereClause =
                                WhereClause(
                                    whereClause = "visibility_status = \"SHOW\"  AND is_deleted = 0 ",
                                    whereArgs = null,
                                ),
                            orderBy = "last_updated_time DESC",
                        ),
                )

            mapper.cursorToCards(cursor)
        } catch (exception: Exception) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, exception) { logGetCards() }

            emptyList()
        } finally {
            cursor?.close()
        }
    }

    /**
     * Cards of one category, with the same visibility and deletion filters as getCardList.
     */
    override fun getCardsByCategory(category: String): List<CardEntity> {
        // Same cursor handling as getCardList: on failure an empty list is returned and the cursor
        // is still closed.
        var cursor: Cursor? = null
        return try {
            cursor =
                storage.database.query(
                    table = "CARDS",
                    queryParams =
                        QueryParams(
                            projection = CardProjection.projection(),
                            whereClause =
                                WhereClause(
                                    whereClause = "category = ? AND visibility_status = \"SHOW\"  AND is_deleted = 0 ",
                                    whereArgs = arrayOf(category),
                                ),
                            orderBy = "last_updated_time DESC",
                        ),
                )

            mapper.cursorToCards(cursor)
        } catch (exception: Exception) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, exception) { logGetCardsForCategory() }
            emptyList()
        } finally {
            cursor?.close()
        }
    }

    /**
     * Narrows getPinnedCards to one category.
     */
    override fun getPinnedCardsForCategory(category: String): List<CardEntity> {
        var cursor: Cursor? = null
        return try {
            cursor =
                storage.database.query(
                    table = "CARDS",
                    queryParams =
                        QueryParams(
                            projection = CardProjection.projection(),
                            whereClause =
                                WhereClause(
                                    whereClause = "is_pinned = ?  AND category = ?  AND visibility_status = \"SHOW\"  AND is_deleted = 0 ",
                                    whereArgs = arrayOf("1", category),
                                ),
                            orderBy = "last_updated_time DESC",
                        ),
                )
            mapper.cursorToCards(cursor)
        } catch (exception: Exception) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, exception) { logGetPinnedCardsForCategory() }
            emptyList()
        } finally {
            cursor?.close()
        }
    }

    /**
     * Looks up by card_id without the is_deleted or visibility filters, so a soft-deleted or
     * hidden card is still returned.
     */
    override fun getCardById(cardId: String): CardEntity? {
        var cursor: Cursor? = null

        return try {
            cursor =
                storage.database.query(
                    table = "CARDS",
                    queryParams =
                        QueryParams(
                            projection = CardProjection.projection(),
                            whereClause =
                                WhereClause(
                                    whereClause = "card_id = ? ",
                                    whereArgs = arrayOf(cardId),
                                ),
                        ),
                )

            // An empty cursor gives null. If several rows shared a card_id, only the first would
            // be mapped.
            if (cursor?.moveToFirst() == true) {
                mapper.cursorToCard(cursor)
            } else {
                null
            }
        } catch (exception: Exception) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, exception) { logGetCardById() }
            null
        } finally {
            cursor?.close()
        }
    }

    /**
     * Same filter and order as getCardList.
     */
    override fun getVisibleCards(): List<CardEntity> {
        var cursor: Cursor? = null

        return try {
            cursor =
                storage.database.query(
                    table = "CARDS",
                    queryParams =
                        QueryParams(
                            projection = CardProjection.projection(),
                            whereClause =
                                WhereClause(
                                    whereClause = "visibility_status = \"SHOW\"  AND is_deleted = 0 ",
                                    whereArgs = null,
                                ),
                            orderBy = "last_updated_time DESC",
                        ),
                )

            mapper.cursorToCards(cursor)
        } catch (exception: Exception) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, exception) { logGetVisibleCards() }
            emptyList()
        } finally {
            cursor?.close()
        }
    }

    /**
     * Same filter and order as getVisibleCards. It passes an empty whereArgs array where the
     * others pass null, and the query has no placeholders either way.
     */
    override fun getCardsToCount(): List<CardEntity> {
        var cursor: Cursor? = null

        return try {
            cursor =
                storage.database.query(
                    table = "CARDS",
                    queryParams =
                        QueryParams(
                            projection = CardProjection.projection(),
                            whereClause =
                                WhereClause(
                                    whereClause = "visibility_status = \"SHOW\"  AND is_deleted = 0 ",
                                    whereArgs = emptyArray(),
                                ),
                            orderBy = "last_updated_time DESC",
                        ),
                )

            mapper.cursorToCards(cursor)
        } catch (exception: Exception) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, exception) { logGetCardsForCategory() }
            emptyList()
        } finally {
            cursor?.close()
        }
    }

    /**
     * Inserts every card in newCardList first, then updates each card in updateCardList. Updates
     * match on the row id _id, not card_id, so those cards must carry an id taken from an earlier
     * read. An exception ends the method, so no write after the failing one is attempted. The
     * exception is logged, not rethrown, and the caller gets no result back.
     */
    override fun saveCards(
        newCardList: List<CardEntity>,
        updateCardList: List<CardEntity>,
    ) {
        try {
            storage.database.insert(
                table = "CARDS",
                values = newCardList.map { mapper.cardToValues(it) },
            )

            updateCardList.forEach { card ->
                storage.database.update(
                    table = "CARDS",
                    values = mapper.cardToValues(card),
                    whereClause = WhereClause("_id = ? ", arrayOf(card.id.toString())),
                )
            }
        } catch (exception: Exception) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, exception) { logAddOrUpdateCards() }
        }
    }

    /**
     * Returns card_id of every row not soft-deleted, regardless of visibility_status, so hidden
     * cards are included.
     */
    override fun getCardIds(): List<String> {
        var cursor: Cursor? = null

        return try {
            cursor =
                storage.database.query(
                    table = "CARDS",
                    queryParams =
                        QueryParams(
                            projection = arrayOf("card_id"),
                            whereClause = WhereClause(whereClause = "is_deleted = 0 ", whereArgs = null),
                        ),
                )

            // The projection holds only card_id, so the mapper reads that one column into strings.
            mapper.cursorToStrings(cursor)
        } catch (exception: Exception) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, exception) { logGetCardIds() }
            emptyList()
        } finally {
            cursor?.close()
        }
    }

    /**
     * Hard delete of rows whose deletion_time is set and has passed. Returns the delete result, or
     * -1 on failure.
     */
    override fun removeExpiredCards(deletionThreshold: Long): Int {
        return try {
            storage.database.delete(
                table = "CARDS",
                whereClause =
                    WhereClause(
                        "deletion_time < ? AND deletion_time > 0",
                        arrayOf(deletionThreshold.toString()),
                    ),
            )
        } catch (exception: Exception) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, exception) { logRemoveExpiredCards() }
            -1
        }
    }

    /**
     * Deletes every CARDS row, then removes the eight preference keys this class writes.
     */
    override fun clearData() {
        try {
            // A null where clause matches all rows. If this throws, the preference removals below
            // are skipped because control jumps to catch.
            storage.database.delete(table = "CARDS", whereClause = null)
            with(storage.preferences) {
                remove("card_last_sync_time")
                remove("card_categories")
                remove("card_sync_interval")
                remove("card_shown_ids")
                remove("card_stats_last_sync_time")
                remove("card_deleted_ids")
                remove("card_show_all_tab")
                remove("card_accessibility_data")
            }
        } catch (exception: Exception) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, exception) { logClearData() }
        }
    }

    /**
     * Unlike the database methods, preference accessors from here on have no try, except
     * getSyncInterval, so exceptions from storage.preferences reach the caller.
     */
    override fun setLastSyncTime(lastSyncTime: Long) {
        storage.preferences.putLong("card_last_sync_time", lastSyncTime)
    }

    override fun getLastSyncTime(): Long {
        // 0 means no sync has been recorded yet.
        return storage.preferences.getLong("card_last_sync_time", 0)
    }

    /**
     * Reads what saveSyncInterval wrote and falls back to CampaignStateParser's default in three
     * cases: nothing stored, unparseable JSON, or a parser result of null.
     */
    override fun getSyncInterval(): SyncInterval {
        val jsonString = storage.preferences.getString("card_sync_interval", "")
        // Covers the missing key (empty-string default), a null result and whitespace-only values
        // before JSONObject is attempted.
        if (jsonString.isNullOrBlank()) {
            return CampaignStateParser.defaultSyncInterval()
        }

        return try {
            val jsonObject = JSONObject(jsonString)
            CampaignStateParser.parseSyncInterval(jsonObject) ?: CampaignStateParser.defaultSyncInterval()
        } catch (exception: Exception) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, exception) { logGetSyncInterval() }
            CampaignStateParser.defaultSyncInterval()
        }
    }

    /**
     * Read-merge-write: the stored set is copied into a new mutable set before adding, so the set
     * read from preferences is not modified in place. Duplicates collapse, e.g. stored {a,b} plus
     * {b,c} gives {a,b,c}. An empty input still rewrites the same set.
     */
    override fun addShownCardIds(cardIds: Set<String>) {
        val existingIds = getShownCardIds()
        val updatedIds = existingIds.toMutableSet().apply { addAll(cardIds) }
        storage.preferences.putStringSet("card_shown_ids", updatedIds)
    }

    override fun getShownCardIds(): Set<String> {
        // The elvis covers a null result from getStringSet, so callers always get a non-null set.
        return storage.preferences.getStringSet("card_shown_ids", HashSet()) ?: emptySet()
    }

    /**
     * Drops the whole shown-ids set. clearData removes the same key.
     */
    override fun clearShownCardIds() {
        storage.preferences.remove("card_shown_ids")
    }

    /**
     * Same merge as addShownCardIds, but an empty input skips the read and write entirely.
     */
    override fun addDeletedCardIds(cardIds: Set<String>) {
        if (cardIds.isNotEmpty()) {
            val existingIds = getDeletedCardIds()
            val updatedIds = existingIds.toMutableSet().apply { addAll(cardIds) }
            storage.preferences.putStringSet("card_deleted_ids", updatedIds)
        }
    }

    /**
     * Ids queued with addDeletedCardIds and not yet cleared by onDeletedCardsSynced.
     */
    override fun getDeletedCardIds(): Set<String> {
        return storage.preferences.getStringSet("card_deleted_ids", emptySet()) ?: emptySet()
    }

    /**
     * Removes the entire set, so ids added between the caller's read and this call are dropped
     * too.
     */
    override fun onDeletedCardsSynced() {
        storage.preferences.remove("card_deleted_ids")
    }

    override fun setShowAllTab(showAllTab: Boolean) {
        storage.preferences.putBoolean("card_show_all_tab", showAllTab)
    }

    override fun isShowAllTabEnabled(): Boolean {
        // false until setShowAllTab has stored a value.
        return storage.preferences.getBoolean("card_show_all_tab", false)
    }

    /**
     * Stores the array as its JSON text, which getCategories parses back.
     */
    override fun saveCategories(categories: JSONArray) {
        // The log message includes the full category array.
        sdkInstance.logger.log { logStoreCategories(categories) }
        storage.preferences.putString("card_categories", categories.toString())
    }

    /**
     * Reads back the JSON text from saveCategories, with "[]" as the default giving an empty list.
     * Each element is read with getString, so non-string entries are converted by JSONArray.
     */
    override fun getCategories(): List<String> {
        val categoriesList = mutableListOf<String>()
        val json = storage.preferences.getString("card_categories", "[]")
        // JSONArray throws on text that is not a JSON array. There is no catch here, so such an
        // exception reaches the caller.
        val jsonArray = JSONArray(json)
        for (i in 0 until jsonArray.length()) {
            categoriesList.add(jsonArray.getString(i))
        }
        return categoriesList
    }

    /**
     * Serialized with CampaignStateParser so that getSyncInterval can parse it back with the same
     * parser.
     */
    override fun saveSyncInterval(syncInterval: SyncInterval) {
        val syncIntervalJson = CampaignStateParser.syncIntervalToJson(syncInterval).toString()
        storage.preferences.putString("card_sync_interval", syncIntervalJson)
    }

    override fun setAccessibilityData(accessibilityData: String) {
        storage.preferences.putString("card_accessibility_data", accessibilityData)
    }

    /**
     * null until setAccessibilityData has been called, or after clearData.
     */
    override fun getAccessibilityJson(): String? {
        return storage.preferences.getString("card_accessibility_data", null)
    }

    override fun setLastStatsSyncTime(time: Long) {
        storage.preferences.putLong("card_stats_last_sync_time", time)
    }

    /**
     * 0 means stats have never been synced.
     */
    override fun getLastStatsSyncTime(): Long {
        return storage.preferences.getLong("card_stats_last_sync_time", 0)
    }

    /**
     * Returns every row, including soft-deleted and hidden ones, keyed as cursorToCardMap decides.
     * Rows are read newest last_updated_time first.
     */
    override fun getAllCardsMap(): Map<String, CardEntity> {
        var cursor: Cursor? = null

        return try {
            cursor =
                storage.database.query(
                    table = "CARDS",
                    queryParams =
                        QueryParams(
                            projection = CardProjection.projection(),
                            whereClause = null,
                            orderBy = "last_updated_time DESC",
                        ),
                )

            mapper.cursorToCardMap(cursor)
        } catch (exception: Exception) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, exception) { logGetAllCards() }
            emptyMap()
        } finally {
            cursor?.close()
        }
    }

    /**
     * card_ids of live rows whose deletion_time has passed, using the same time window as
     * removeExpiredCards but only for rows with is_deleted = 0.
     */
    override fun getCampaignIdsEligibleForDeletion(deletionThresholdTime: Long): Set<String> {
        var cursor: Cursor? = null

        return try {
            cursor =
                storage.database.query(
                    table = "CARDS",
                    queryParams =
                        QueryParams(
                            projection = arrayOf("card_id"),
                            whereClause =
                                WhereClause(
                                    whereClause = "is_deleted = 0  AND deletion_time < ? AND deletion_time > 0",
                                    whereArgs = arrayOf(deletionThresholdTime.toString()),
                                ),
                        ),
                )

            // toSet collapses duplicate card_id values, so each id appears once.
            mapper.cursorToStrings(cursor).toSet()
        } catch (exception: Exception) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, exception) { logGetCampaignsEligibleForDeletion() }
            emptySet()
        } finally {
            cursor?.close()
        }
    }

    /**
     * Builders for the error messages logged above, each made of logTag plus an operation name.
     * Some names differ from the method they serve, e.g. deleteCard for deleteCardById and
     * getCards for getCardList.
     */
    private inline fun logUpdateCardState(): String = "$logTag updateCardState() : "

    private inline fun logDeleteCard(): String = "$logTag deleteCard() : "

    private inline fun logGetNewCards(): String = "$logTag getNewCards() : "

    private inline fun logUpdateNewCardState(): String = "$logTag updateNewCardState() : "

    private inline fun logGetPinnedCards(): String = "$logTag getPinnedCards() : "

    private inline fun logGetCards(): String = "$logTag getCards() : "

    private inline fun logGetVisibleCards(): String = "$logTag getVisibleCards() : "

    private inline fun logGetCardsForCategory(): String = "$logTag getCardsForCategory() : "

    private inline fun logGetPinnedCardsForCategory(): String = "$logTag getPinnedCardsForCategory() : "

    private inline fun logGetCardById(): String = "$logTag getCardById() : "

    private inline fun logAddOrUpdateCards(): String = "$logTag addOrUpdateCards() : "

    private inline fun logGetCardIds(): String = "$logTag getCardIds() : "

    private inline fun logRemoveExpiredCards(): String = "$logTag removeExpiredCards() : "

    private inline fun logClearData(): String = "$logTag clearData() : "

    private inline fun logGetSyncInterval(): String = "$logTag getSyncInterval() : "

    private inline fun logGetAllCards(): String = "$logTag getAllCards() : "

    private inline fun logGetCampaignsEligibleForDeletion(): String = "$logTag getCampaignsEligibleForDeletion() : "

    /**
     * Builds the only non-error message here. It embeds the whole categories array as text.
     */
    private inline fun logStoreCategories(categories: JSONArray): String = "$logTag storeCategories() : $categories"
}
