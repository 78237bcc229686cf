/*
 * Wraps a remote card source and a local card store behind one object that implements both
 * interfaces. Most interface methods forward directly, and the methods added here build sync,
 * merge, filtering and counting on top of them. syncCards checks the enabled flags, asks
 * CardFilter whether the interval has passed, sends the request, and then applies the response to
 * local storage in a fixed order. Ids of newly added cards and of expired cards wait in the
 * CardPrefs cache queues until flushCardStats and flushDeletedCards move them into the store and
 * send stats and delete requests. Read methods return empty data, zero or false when isSyncAllowed
 * is false, and several of them catch any Throwable, log it and return an empty result.
 */
package app.cards.parser

import app.cards.storage.CardLocalRepository
import app.model.AccessibilityData
import cards.model.enums.CardCategory
import cards.state.CampaignState
import cards.model.CardEntity
import cards.model.CardEntity2
import cards.model.CardPayload
import cards.model.CardStatsUpdate
import cards.model.CardSyncData
import cards.model.StatsPayload
import cards.model.SyncInterval
import core.logger.Logger
import core.model.ApiFailure
import core.model.ApiSuccess
import core.model.SdkInstance
import exceptions.SyncDisabledException
import helpers.AccessibilityJsonMapper
import helpers.CardPrefs
import identity.SyncIdentifiers
import cards.api.CardsRemoteSource
import cards.request.CardDeleteRequest
import cards.request.CardStatsRequest
import cards.request.CardSyncRequest
import sync.SyncType
import utils.newRequestId
import utils.now
import utils.syncTimestamp
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements both CardsRemoteSource and CardLocalRepository, so callers can use this one object
 * wherever either interface is expected. Network calls go to remoteRepository and storage calls go
 * to localRepository.
 */
internal class CardRepository(
    private val remoteRepository: CardsRemoteSource,
    private val localRepository: CardLocalRepository,
    private val sdkInstance: SdkInstance
) :
    CardsRemoteSource, CardLocalRepository {

    /**
     * Prefixed to every log message written by this class.
     */
    private val tag = "CardsCore_3.1.3_CardRepository"

    override fun getAccountDetails() = localRepository.getAccountDetails()

    /**
     * Returns true only when a sync ran, succeeded, and the response either deleted campaigns or
     * carried cards. It returns false when the sync is not yet due or the request fails, and
     * throws SyncDisabledException when isSyncAllowed is false.
     */
    fun syncCards(syncType: SyncType, uniqueIdentifiers: SyncIdentifiers?): Boolean {
        // Locks on the class object rather than the instance, so syncs from two CardRepository
        // instances also run one at a time.
        synchronized(CardRepository::class.java) {
            if (isSyncAllowed().not()) {
                throw SyncDisabledException("Account/SDK disabled.")
            }

            sdkInstance.logger.log { "$tag syncCards() : Will try to sync cards, type: $syncType " + "identifiers: $uniqueIdentifiers, Last Sync Time: ${getLastSyncTime()},  Sync Interval: ${getSyncInterval()}" }

            val cardFilter = CardFilter(sdkInstance.logger)

            // This one timestamp is both the stored last sync time and the cutoff for
            // cleanupExpiredCards, so the two always agree. It is taken before the request is sent.
            val now = syncTimestamp()

            // IMMEDIATE skips the due check entirely. Every other type compares the cached sync
            // times and last sync time against the interval chosen for that type by
            // getSyncIntervalFor.
            if (syncType != SyncType.IMMEDIATE && cardFilter.isSyncDue(
                    CardPrefs.getCache(sdkInstance).syncTimes(),
                    getSyncIntervalFor(syncType, getSyncInterval()),
                    getLastSyncTime(),
                    now
                ).not()
            ) {

                sdkInstance.logger.log { "$tag syncCards() : Sync not required." }

                return false
            }

            sdkInstance.logger.log { "$tag syncCards() : Syncing Cards." }

            // The last sync time sent here is still the previous one, because setLastSyncTime runs
            // only after a successful response. The stored card ids are sent along with it.
            val syncRequest = CardSyncRequest(
                getAppContext(),
                newRequestId(),
                getLastSyncTime(),
                getCardIds(),
                uniqueIdentifiers
            )

            return when (val apiResult = sendSyncRequest(syncRequest)) {
                is ApiFailure -> false

                is ApiSuccess -> {

                    // The success result is cast to CardSyncData without a check, so a result of
                    // any other type throws out of syncCards.
                    val cardSyncData = apiResult.result as CardSyncData

                    // Stored only after success, so a failed request is retried next time from the
                    // same last sync time.
                    setLastSyncTime(now)

                    // When the response has no intervals, the stored ones are kept.
                    cardSyncData.syncIntervals?.let { syncInterval ->
                        saveSyncInterval(syncInterval)
                    }

                    // The show-all-tab flag from the response is stored as is.
                    setShowAllTab(cardSyncData.showAllTab)

                    // Set to true if either the deletions or the card merge change stored cards.
                    // Category, accessibility or interval updates alone never set it.
                    var shouldNotify = false

                    // Each deleted campaign id is removed locally one at a time. A non-empty list
                    // alone is enough to make syncCards return true.
                    if (cardSyncData.deletedCampaigns.isNotEmpty()) {
                        cardSyncData.deletedCampaigns.forEach { cardId ->
                            deleteCardById(cardId)
                        }
                        shouldNotify = true
                    }

                    // The category array is passed to storage as received, even when it is empty.
                    saveCategories(cardSyncData.categoriesList)

                    storeAccessibilityData(cardSyncData.accessibilityData)

                    // This runs before new cards are merged. Ids from
                    // getCampaignIdsEligibleForDeletion(now) are queued for flushDeletedCards
                    // before the cards expired by now are removed.
                    cleanupExpiredCards(now)

                    // Read after the deletions and the expiry cleanup, so cards removed in those
                    // steps are not treated as existing during the merge. The copy is mutable
                    // because mergeSyncedCards removes entries from it.
                    val allCardsMap =
                        getAllCardsMap().toMutableMap()

                    // An empty card list skips the merge, and the result then depends only on the
                    // deletions.
                    if (cardSyncData.cardList.isNotEmpty()) {
                        mergeSyncedCards(
                            allCardsMap, cardSyncData.cardList, syncRequest
                        )
                        shouldNotify = true
                    }

                    shouldNotify
                }
            }
        }
    }

    /**
     * Splits the payloads into updates of stored cards and brand-new cards, then saves both in one
     * saveCards call. With an empty map, every payload goes through toCardModelList as new. On
     * that path no ids are queued for stats.
     */
    fun mergeSyncedCards(
        allCardsMap: MutableMap<String, Any>,
        cardResponseList: List<CardPayload>,
        syncRequest: CardSyncRequest
    ) {
        val cardParser = CardParser(sdkInstance.logger)
        if (allCardsMap.isEmpty()) {
            val newCardsList = cardParser.toCardModelList(
                cardResponseList, syncRequest.uniqueId
            )
            saveCards(newCardsList, listOf())
        } else {

            val newCardsList = mutableListOf<CardEntity>()
            val updatedCardList = mutableListOf<CardEntity>()

            // A stored card with the same id is merged through mergeSavedCard. Otherwise
            // toCardModel builds a new card, and a null result is dropped.
            cardResponseList.forEach { cardResponse ->
                val oldCardEntity =
                    allCardsMap[cardResponse.cardId] as CardEntity?

                oldCardEntity?.let { oldModel ->

                    val cardModel = cardParser.mergeSavedCard(
                        cardResponse, oldModel, syncRequest.uniqueId
                    )

                    // Removing the id means a repeat of the same id later in this response finds
                    // no stored card. For example, if card "a" is stored and appears twice, the
                    // first copy becomes an update and the second goes through toCardModel as new.
                    allCardsMap.remove(cardResponse.cardId)
                    updatedCardList.add(cardModel)

                } ?: run {
                    cardParser.toCardModel(
                        cardResponse, syncRequest.uniqueId
                    )?.let {
                        newCardsList.add(it)
                    }
                }
            }

            // Only cards that are new in this merge are queued. flushCardStats later moves the
            // queued ids into the stored shown ids.
            newCardsList.forEach {
                CardPrefs.getCache(sdkInstance).pendingStatsIds().add(it.cardId)
            }

            saveCards(newCardsList, updatedCardList)
        }
    }

    /**
     * The map is stored as one JSON string, which fetchAccessibilityData parses back.
     */
    fun storeAccessibilityData(accessibilityData: Map<CardCategory, AccessibilityData>) {
        sdkInstance.logger.log { "$tag storeAccessibilityData() : $accessibilityData" }
        setAccessibilityData(AccessibilityJsonMapper.toJson(accessibilityData).toString())
    }

    /**
     * Returns an empty list when sync is not allowed instead of reading storage.
     */
    override fun getCategories(): List<String> {
        val logTag = "$tag getCategories()"
        return if (isSyncAllowed().not()) {

            sdkInstance.logger.log { "$logTag : Account/SDK disabled, returning empty data" }

            listOf()
        } else {
            localRepository.getCategories()
        }
    }

    /**
     * Returns false when sync is not allowed, whatever the last response stored.
     */
    override fun isShowAllTabEnabled(): Boolean {
        val logTag = "$tag isShowAllTabEnabled()"
        return if (isSyncAllowed().not()) {

            sdkInstance.logger.log { "$logTag : Account/SDK disabled, returning false" }

            false
        } else {
            localRepository.isShowAllTabEnabled()
        }
    }

    /**
     * Returns an empty map in three cases: sync is not allowed, nothing is stored, or the stored
     * JSON fails to parse. A parse failure is logged at error level.
     */
    fun fetchAccessibilityData(): Map<CardCategory, AccessibilityData> {
        val logTag = "$tag fetchAccessibilityData()"
        sdkInstance.logger.log { "$logTag : Fetching Cards Accessibility Data" }

        return when {
            isSyncAllowed().not() -> {

                sdkInstance.logger.log { "$logTag : Account/SDK disabled, returning empty data" }

                emptyMap()
            }

            else -> {
                val accessibilityJson = getAccessibilityJson()

                if (accessibilityJson == null) emptyMap()
                else {

                    try {
                        AccessibilityJsonMapper.toMap(JSONObject(accessibilityJson))
                    } catch (t: Throwable) {
                        sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, t) { "$logTag : " }
                        emptyMap()
                    }
                }
            }
        }
    }

    /**
     * Parses the full stored card list and keeps only the cards CardFilter treats as active at the
     * current time. Pinned cards get no special placement here.
     */
    fun getActiveCards(): List<CardEntity2> {
        if (isSyncAllowed().not()) {
            sdkInstance.logger.log { "$tag getActiveCards() : Account/SDK disabled. returning Empty Cards" }
            return listOf()
        }
        val cardParser = CardParser(sdkInstance.logger)
        return CardFilter(sdkInstance.logger).filterActive(
            cardParser.toCardMetaList(getCardList()), now()
        )
    }

    override fun sendSyncRequest(syncRequest: CardSyncRequest) =
        remoteRepository.sendSyncRequest(syncRequest)

    override fun deleteCards(deleteRequest: CardDeleteRequest) =
        remoteRepository.deleteCards(deleteRequest)

    override fun sendStatsRequest(statsRequest: CardStatsRequest) =
        remoteRepository.sendStatsRequest(statsRequest)

    override fun getPinnedCardsForCategory(category: String) =
        localRepository.getPinnedCardsForCategory(category)

    /**
     * Builds the list with at most one pinned card first, followed by the active cards of the
     * category. Any Throwable along the way yields an empty list.
     */
    fun cardsByCategory(category: String): List<CardEntity2> {
        val logTag = tag + " cardsByCategory()"

        return try {
            sdkInstance.logger.log { "$logTag : Fetching for category: $category" }

            when {
                isSyncAllowed().not() -> {

                    sdkInstance.logger.log { "$logTag : Account/SDK disabled, returning empty cards" }

                    listOf()
                }

                else -> {
                    val cardList = mutableListOf<CardEntity2>()

                    // getPinnedCardForCategory already returns only an active card, so the pinned
                    // card is added without filtering again.
                    val pinnedCard = getPinnedCardForCategory(category)
                    pinnedCard?.let { cardList.add(it) }

                    // "All" reads every visible card, and any other value reads only that
                    // category.
                    val allCardsForCategory = when (category == "All") {
                        true -> {
                            getVisibleCards()
                        }

                        false -> {
                            getCardsByCategory(category)
                        }
                    }

                    sdkInstance.logger.log { "$logTag : Cards for category $allCardsForCategory" }

                    val filteredCards = mutableListOf<CardEntity>()

                    // Only the card sharing the chosen pinned card's id is dropped, so it is not
                    // listed twice. When pinnedCard is null, no card is dropped.
                    allCardsForCategory.forEach { card ->
                        if (card.cardId != pinnedCard?.cardId) filteredCards.add(
                            card
                        )
                    }

                    sdkInstance.logger.log { "$logTag : Filtered Cards: $filteredCards" }
                    val cardMetaList = CardParser(sdkInstance.logger).toCardMetaList(filteredCards)
                    val cardFilter = CardFilter(sdkInstance.logger)
                    // Active cards are appended after the pinned card, so the pinned card always
                    // stays at index 0 when present.
                    cardList.addAll(
                        cardFilter.filterActive(
                            cardMetaList, now()
                        )
                    )

                    cardList
                }
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, t) { "$logTag : " }

            listOf()
        }
    }

    override fun getPinnedCards() = localRepository.getPinnedCards()

    /**
     * if category is "All" then will fetch for all cards
     */
    fun getPinnedCardForCategory(category: String): CardEntity2? {
        // Any Throwable while reading or parsing is logged, and the method returns null.
        val logTag = tag + " getPinnedCardForCategory()"

        try {
            // For "All" every pinned card is a candidate. Otherwise only the pinned cards of the
            // given category are candidates.
            val allCardEntity = when (category == "All") {

                true -> localRepository.getPinnedCards()

                false -> localRepository.getPinnedCardsForCategory(category)
            }

            if (allCardEntity.isEmpty()) {
                return null
            }

            val cardList = CardParser(sdkInstance.logger).toCardMetaList(allCardEntity)

            val nowInMillis = now()

            val cardFilter = CardFilter(sdkInstance.logger)

            // The first active card in parsed order wins, and the rest are ignored. The return
            // exits the whole method from inside the forEach lambda.
            cardList.forEach { card ->
                if (cardFilter.isActive(card, nowInMillis)) {
                    return card
                }
            }

            return null

        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, t) { "$logTag : " }

            return null
        }
    }

    override fun getVisibleCards() = localRepository.getVisibleCards()

    override fun getCardsByCategory(category: String) =
        localRepository.getCardsByCategory(category)

    override fun isMigrationComplete() = localRepository.isMigrationComplete()

    override fun isCardsEnabled() = localRepository.isCardsEnabled()

    override fun clearData() = localRepository.clearData()

    override fun deleteCardById(cardId: String) = localRepository.deleteCardById(cardId)

    override fun getAppContext() = localRepository.getAppContext()

    override fun getCardIds() = localRepository.getCardIds()

    override fun getLastSyncTime() = localRepository.getLastSyncTime()

    override fun setLastSyncTime(lastSyncedTime: Long) =
        localRepository.setLastSyncTime(lastSyncedTime)

    override fun setLastStatsSyncTime(lastSyncedTime: Long) =
        localRepository.setLastStatsSyncTime(lastSyncedTime)

    override fun setAccessibilityData(json: String) =
        localRepository.setAccessibilityData(json)

    override fun getAllCardsMap() = localRepository.getAllCardsMap()

    override fun getAccessibilityJson() = localRepository.getAccessibilityJson()

    override fun setShowAllTab(showAllTab: Boolean) = localRepository.setShowAllTab(showAllTab)

    /**
     * Counts the new cards that are both unclicked and active at the current time. It returns 0
     * when sync is not allowed, when there are no new cards, or when anything throws.
     */
    fun getUnClickedCount(): Long {
        val logTag = tag + " getUnClickedCount()"

        val count = try {
            sdkInstance.logger.log { "$logTag : Will fetch un-clicked count" }

            when {

                isSyncAllowed().not() -> 0

                else -> {
                    // An empty list returns 0 from the method at once, skipping the parse and
                    // filter steps.
                    val newCards = getNewCards().takeIf { it.isNotEmpty() } ?: return 0
                    val cardList = CardParser(sdkInstance.logger).toCardMetaList(newCards)

                    val cardFilter = CardFilter(sdkInstance.logger)

                    val nowInMillis = now()

                    // For example, with three new cards where one is clicked and one is expired,
                    // only one passes both checks and the count is 1.
                    cardList.filter {
                        it.stats().isClicked().not() && cardFilter.isActive(it, nowInMillis)
                    }.size
                }
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, t) { "$logTag : " }

            0
        }
        return count.toLong()
    }

    override fun updateNewCardState(cardId: String, isNew: Boolean) =
        localRepository.updateNewCardState(cardId, isNew)

    /**
     * Counts the active cards from getCardsToCount. Unlike getUnClickedCount, it does not check
     * whether a card was clicked.
     */
    fun getNewCardCount(): Long {
        val logTag = "${tag} getNewCardCount()"

        val count = try {

            sdkInstance.logger.log { "$logTag : Will fetch new cards." }

            when {

                isSyncAllowed().not() -> 0

                else -> {
                    // An empty list returns 0 from the method directly.
                    val cardsToCount = getCardsToCount().takeIf { it.isNotEmpty() } ?: return 0
                    val cardList = CardParser(sdkInstance.logger).toCardMetaList(cardsToCount)

                    val cardFilter = CardFilter(sdkInstance.logger)

                    val nowInMillis = now()

                    cardList.filter {
                        cardFilter.isActive(it, nowInMillis)
                    }.size
                }
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, t) { "$logTag : " }

            0
        }

        return count.toLong()
    }

    override fun getCardsToCount() = localRepository.getCardsToCount()

    override fun getNewCards() = localRepository.getNewCards()

    override fun saveCards(
        newCardList: List<CardEntity>, updateCardList: List<CardEntity>
    ) = localRepository.saveCards(newCardList, updateCardList)

    override fun onDeletedCardsSynced() = localRepository.onDeletedCardsSynced()

    override fun getCardById(cardId: String) = localRepository.getCardById(cardId)

    override fun updateCardState(
        cardId: String,
        state: CampaignState,
        isPinned: Boolean,
        expiry: Long,
    ) = localRepository.updateCardState(cardId, state, isPinned, expiry)

    /**
     * will to get sync type qualified sync interval
     */
    fun getSyncIntervalFor(syncType: SyncType, syncInterval: SyncInterval): Long =
        when (syncType) {

            SyncType.APP_OPEN -> syncInterval.appOpen()

            SyncType.INBOX_OPEN -> syncInterval.inboxOpen()

            SyncType.PULL_TO_REFRESH -> syncInterval.pullToRefresh()

            SyncType.IMMEDIATE -> syncInterval.immediate()

            // GENERIC_SYNC reuses the app-open interval.
            SyncType.GENERIC_SYNC -> syncInterval.appOpen()
        }

    override fun getDeletedCardIds() = localRepository.getDeletedCardIds()

    override fun removeExpiredCards(deletionThreshold: Long) =
        localRepository.removeExpiredCards(deletionThreshold)

    override fun getCampaignIdsEligibleForDeletion(deletionThresholdTime: Long) =
        localRepository.getCampaignIdsEligibleForDeletion(deletionThresholdTime)

    override fun getIdentifiers() = localRepository.getIdentifiers()

    override fun getLastStatsSyncTime() = localRepository.getLastStatsSyncTime()

    override fun getShownCardIds() = localRepository.getShownCardIds()

    /**
     * Maps displayTime to viewed, viewTime to impression and clickTime to openTime. A time of zero
     * or less becomes null, and clicked is sent only as true or null. For example, displayTime 0
     * and viewTime 1500 give viewed = null and impression = 1500.
     */
    fun buildCardStats(card: CardEntity): CardStatsUpdate {
        return CardStatsUpdate(
            campaignId = card.cardId,
            viewed = card.stats().displayTime().takeIf { t -> t > 0 },
            impression = card.stats().viewTime().takeIf { t -> t > 0 },
            openTime = card.stats().clickTime().takeIf { t -> t > 0 },
            clicked = if (card.stats().isClicked()) true else null
        )
    }

    override fun clearShownCardIds() = localRepository.clearShownCardIds()

    override fun saveCategories(categories: JSONArray) =
        localRepository.saveCategories(categories)

    override fun saveSyncInterval(syncInterval: SyncInterval) =
        localRepository.saveSyncInterval(syncInterval)

    /**
     * Sends stats for the stored shown card ids when sync is allowed. Ids whose card is no longer
     * stored are skipped. If none remain, nothing is sent and the shown ids are left in place.
     */
    fun syncCardStats() {
        sdkInstance.logger.log { "$tag syncCardStats() : Will sync stats now" }
        if (isSyncAllowed()) {
            val cardIds = getShownCardIds()

            sdkInstance.logger.log { "$tag syncCardStats() : Will sync stats for ids: $cardIds" }

            if (cardIds.isNotEmpty()) {
                val stats = mutableListOf<CardStatsUpdate>()
                cardIds.forEach { cardId ->
                    val card = getCardById(cardId) ?: return@forEach
                    stats.add(buildCardStats(card))
                }
                if (stats.isEmpty()) {
                    sdkInstance.logger.log { "$tag syncCardStats() : No stats to sync" }
                    return
                }
                // The payload takes its unique id from the app context, its identifiers from
                // storage, and the account id as query params.
                val statPayload = StatsPayload(
                    requestId = newRequestId(),
                    uniqueId = getAppContext().uniqueId,
                    identifiers = getIdentifiers(),
                    data = stats,
                    queryParams = getAccountDetails().accountId()
                )
                when (sendStatsRequest(CardStatsRequest(getAppContext(), statPayload))) {
                    is ApiSuccess -> {
                        // Shown ids are cleared and the stats time advanced only on success. After
                        // a failure the same stats are sent again next time.
                        clearShownCardIds()
                        setLastStatsSyncTime(syncTimestamp())
                    }

                    is ApiFailure -> {}
                }
            }
        }
    }

    /**
     * The ids are read with the same threshold that removeExpiredCards then uses, so the queued
     * ids match the cards being removed.
     */
    fun cleanupExpiredCards(now: Long) {
        val expiredCardIds = getCampaignIdsEligibleForDeletion(now)

        // Queue the card ids for deletion
        if (expiredCardIds.isNotEmpty()) {
            CardPrefs.getCache(sdkInstance).pendingDeletedIds().addAll(expiredCardIds)
        }

        // Remove the expired cards
        removeExpiredCards(now)
    }

    /**
     * Order matters here. The queued shown card ids are stored first, then the queue
     * is cleared, then stats are sent. The queue is cleared even when it was empty.
     */
    fun flushCardStats() {
        // Queued ids are added to the stored shown ids only when there are any, so an empty set is
        // never passed to addShownCardIds.
        val ids = CardPrefs.getCache(sdkInstance).pendingStatsIds()
        if (ids.isNotEmpty()) {
            addShownCardIds(ids)
        }
        CardPrefs.getCache(sdkInstance).pendingStatsIds().clear()
        syncCardStats()
    }

    /**
     * The move from queue to storage happens even when sync is not allowed. Only syncDeletedCards
     * checks isSyncAllowed, and it then returns without sending.
     */
    fun flushDeletedCards() {
        // Queued deleted ids are stored and the queue cleared before the server
        // delete, whose failure is only logged.
        addDeletedCardIds(CardPrefs.getCache(sdkInstance).pendingDeletedIds())
        CardPrefs.getCache(sdkInstance).pendingDeletedIds().clear()
        syncDeletedCards()
    }

    override fun addShownCardIds(cardIds: Set<String>) =
        localRepository.addShownCardIds(cardIds)

    override fun addDeletedCardIds(cardIds: Set<String>) =
        localRepository.addDeletedCardIds(cardIds)

    override fun getSyncInterval() = localRepository.getSyncInterval()

    override fun getCardList() = localRepository.getCardList()

    /**
     * Sends every stored deleted id in one request. Only a success calls onDeletedCardsSynced, so
     * after a failure the ids stay stored and are sent again on the next call. Exceptions are
     * logged and not rethrown.
     */
    fun syncDeletedCards() {
        val logTag = tag + " syncDeletedCards()"
        try {
            sdkInstance.logger.log { "$logTag : Will sync deleted cards." }
            if (this.isSyncAllowed().not()) {
                return
            }

            val deletedIds = getDeletedCardIds()
            if (deletedIds.isEmpty()) {
                sdkInstance.logger.log { "$logTag : No cards to delete." }
                return
            }

            sdkInstance.logger.log { "$logTag : Deleting cards: $deletedIds" }

            when (
                deleteCards(
                    CardDeleteRequest(
                        appContext = getAppContext(), deletedIds = deletedIds, requestId = newRequestId()
                    )
                )
            ) {
                is ApiSuccess -> {
                    onDeletedCardsSynced()
                }

                is ApiFailure -> {
                    //no-op
                }
            }

        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, t) { "$logTag : " }
        }
    }

    /**
     * Checked at the start of nearly every public operation here. syncCards throws when it is
     * false, while the read methods return empty results instead.
     */
    fun isSyncAllowed(): Boolean {
        // All four flags must be true. && short-circuits, so later checks, including
        // isCardsEnabled, are not read once one is false.
        val isEnabled =
            isMigrationComplete() && sdkInstance.settings.isSdkEnabled && sdkInstance.settings.accountSettings.enabled() && isCardsEnabled()

        // The log label reads isModuleEnabled, although the method is isSyncAllowed.
        sdkInstance.logger.log { "$tag isModuleEnabled() : isEnabled? $isEnabled" }

        return isEnabled
    }
}
