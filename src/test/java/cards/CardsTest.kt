/*
 * Exercises the cards feature against the test backend: syncs at app start and on demand, list and
 * count queries of the repository, stat and deletion reports, logout, the move into encrypted
 * storage, and the parser and filter rules for merging, expiry and activity. The SDK instance and
 * repository are looked up on every access, so each test uses the instance the application set up.
 * Work runs on the SDK task handler, so tests call idle before reading results. Tests that edit
 * the server's cards restore them in finally blocks.
 */
package cards

import android.content.ContentValues
import app.cards.parser.CardFilter
import app.cards.parser.CardParser
import backend.CardsEndpoints
import cards.model.enums.CardCategory
import cards.state.CampaignState
import com.moengage.plugin.base.cards.internal.CardsPluginHandlerImpl
import config.DataCenterConfig
import config.InitConfig
import config.StorageEncryptionConfig
import config.StorageSecurityConfig
import core.CoreInstanceProvider
import core.SdkInstanceManager
import core.model.SdkInstance
import core.query.QueryParams
import core.query.WhereClause
import core.storage.StorageProvider
import exceptions.SyncDisabledException
import model.DisplayControls
import model.ShowTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import plugin.SyncRequest
import sync.SyncType
import utils.now
import java.util.Calendar
import testing.BackendTest

@RunWith(RobolectricTestRunner::class)
class CardsTest : BackendTest() {
    companion object {
        private const val APP = "CALSARO_APP_1"
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Looked up on each use rather than stored, so a test always gets the instance currently
     * registered for APP.
     */
    private val sdk get() = SdkInstanceManager.getInstanceForApp(APP)!!
    private val repo get() = CardsController.getRepositoryForInstance(app, sdk)
    /**
     * The single cards endpoint of the test backend; its cards map is what syncs return.
     */
    private val server get() = backend.endpoints.filterIsInstance<CardsEndpoints>().single()

    /**
     * Waits for the task handler to go idle twice, so work queued during the first wait is also
     * done; each wait must succeed or the test fails.
     */
    private fun idle() = repeat(2) { assertTrue(sdk.taskHandler.awaitIdle()) }
    /**
     * Backend calls to path whose body contains this user's unique id, leaving out calls made for
     * anyone else.
     */
    private fun calls(path: String) = repo.getAppContext().uniqueId.let { uid -> backend.calls.filter { it.path == path && uid in it.body } }
    /**
     * Immediate sync through the controller, followed by a wait for its tasks.
     */
    private fun syncNow() = CardsController.syncCards(APP, SyncRequest(APP, SyncType.IMMEDIATE)).also { idle() }
    private fun ids(cards: List<cards.model.CardEntity2>) = cards.map { it.cardId }

    @Test
    fun appStartSyncsOnceWithinIntervalImmediateAlwaysAndDisabledSdkRaises() {
        // The application's own start makes the first fetch, sending no previous card ids, the
        // android platform and the app id.
        idle()
        val first = JSONObject(calls("v1/cards/get").single().body)
        assertEquals(0, first.getJSONArray("prev_sync_card_ids").length())
        assertEquals("android", first.getJSONArray("platforms").getString(0))
        assertEquals(APP, first.getJSONObject("query_params").getString("app_id"))
        assertEquals(setOf("card_welcome", "card_sale", "card_news", "card_expired", "card_hidden"), repo.getCardIds().toSet())
        // The app-open interval is 900000 ms, 15 minutes, so plugin initialization right
        // afterwards does not fetch again.
        assertEquals(900000L, repo.getSyncInterval().appOpen())
        CardsPluginHandlerImpl().onPluginInitialized(APP)
        idle()
        assertEquals(1, calls("v1/cards/get").size)
        // An immediate sync ignores that interval; its request lists all five stored ids and a
        // positive last update time.
        syncNow()
        val second = JSONObject(calls("v1/cards/get")[1].body)
        assertEquals(5, second.getJSONArray("prev_sync_card_ids").length())
        assertTrue(second.getLong("last_updated_time") > 0)
        // With the SDK disabled, the repository throws, while the controller only logs sync
        // disabled and makes no request.
        sdk.settings.isSdkEnabled = false
        assertThrows(SyncDisabledException::class.java) { repo.syncCards(SyncType.IMMEDIATE, null) }
        syncNow()
        assertEquals(2, calls("v1/cards/get").size)
        assertTrue(ShadowLog.getLogsForTag("MoE_$APP").any { it.msg.contains("sync disabled") })
    }

    @Test
    fun listsPutActivePinnedCardFirstAndLeaveOutInactiveOnes() {
        idle()
        // Lists keep only active cards and put the pinned welcome card first; the expired and
        // hidden cards never appear.
        assertEquals(listOf("card_welcome", "card_sale", "card_news"), ids(repo.cardsByCategory("All")))
        assertEquals(listOf("card_welcome", "card_news"), ids(repo.cardsByCategory("Updates")))
        assertEquals(listOf("card_sale"), ids(repo.cardsByCategory("Offers")))
        assertEquals(listOf("card_welcome", "card_sale", "card_news"), ids(repo.getActiveCards()))
        assertEquals("card_welcome", repo.getPinnedCardForCategory("All")?.cardId)
        // Offers has no pinned card, so the lookup returns null.
        assertNull(repo.getPinnedCardForCategory("Offers"))
        // Parsed templates keep the template type and the campaign meta, with the version as a
        // Long.
        val models = CardParser(sdk.logger).toCardTemplateList(repo.getActiveCards())
        assertEquals("illustration", models.single { it.cardId == "card_sale" }.template.templateType)
        assertEquals(mapOf("campaign_version" to 1L), models.single { it.cardId == "card_welcome" }.meta.metaData)
    }

    @Test
    fun categoriesAndShowAllTabAreStoredAndHiddenWhileDisabled() {
        idle()
        assertEquals(listOf("Offers", "Updates"), repo.getCategories())
        assertTrue(repo.isShowAllTabEnabled())
        // With the account disabled, categories read as empty and the show-all tab as off.
        sdk.settings.accountSettings.isAccountEnabled = false
        assertEquals(emptyList<String>(), repo.getCategories())
        assertFalse(repo.isShowAllTabEnabled())
    }

    @Test
    fun countsTakeActiveCardsAndUnclickedNewOnes() {
        idle()
        // Both counts start at 3, the number of active cards.
        assertEquals(3L, repo.getNewCardCount())
        assertEquals(3L, repo.getUnClickedCount())
        repo.updateNewCardState("card_news", false)
        // Clearing the new flag of card_news leaves the new count at 3, but together with marking
        // card_sale clicked it drops the unclicked count from 3 to 1, leaving only card_welcome.
        repo.updateCardState("card_sale", CampaignState(1, true, now(), now(), 3), false, -1)
        assertEquals(3L, repo.getNewCardCount())
        assertEquals(1L, repo.getUnClickedCount())
    }

    @Test
    fun accessibilityTextsByCategoryAndEmptyWhenUnreadable() {
        idle()
        val texts = repo.fetchAccessibilityData()
        assertEquals("Pinned card", texts[CardCategory.PIN_CARD]?.contentDescription)
        assertEquals("Loading cards", texts[CardCategory.LOADING_PLACE_HOLDER]?.contentDescription)
        // Unparsable stored text yields an empty map rather than an error.
        repo.setAccessibilityData("not json")
        assertTrue(repo.fetchAccessibilityData().isEmpty())
    }

    @Test
    fun syncSendsStatsOfNewCardsFailuresStayClickTimeIsKeptAndStatsComeBackInLaterSyncs() {
        idle()
        // card_flash is a copy of card_news under a new id, so the next sync sees a new card; the
        // finally block removes it again.
        val flash = JSONObject(server.cards["card_news"].toString()).put("id", "card_flash")
        server.cards["card_flash"] = flash
        try {
            syncNow()
            // The first stats report of a new card has no clicked value, and the shown set stays
            // empty.
            val sent = JSONObject(calls("v1/cards/user").single().body).getJSONArray("data").getJSONObject(0)
            assertEquals("card_flash", sent.getString("campaign_id"))
            assertTrue(sent.isNull("clicked") && repo.getShownCardIds().isEmpty())
            val seen = now() - 1000
            // The report below maps this state to viewed seen - 500, impression seen and open_time
            // seen + 200.
            repo.updateCardState("card_flash", CampaignState(1, true, seen, seen - 500, 1, seen + 200), false, -1)
            repo.addShownCardIds(setOf("card_flash"))
            // While the server lacks the card the flush fails and the shown id stays queued; once
            // the card is back the flush sends it and empties the set.
            server.cards.remove("card_flash")
            repo.flushCardStats()
            assertEquals(setOf("card_flash"), repo.getShownCardIds())
            server.cards["card_flash"] = flash
            repo.flushCardStats()
            val item = JSONObject(calls("v1/cards/user").last().body).getJSONArray("data").getJSONObject(0)
            assertEquals(listOf(seen - 500, seen, seen + 200), listOf("viewed", "impression", "open_time").map { item.getLong(it) })
            assertTrue(item.getBoolean("clicked") && repo.getShownCardIds().isEmpty())
            // This sync makes the third stats call, and the stored click time is kept rather than
            // replaced.
            syncNow()
            assertEquals(3, calls("v1/cards/user").size)
            assertEquals(seen + 200, repo.getCardById("card_flash")!!.campaignState.clickTime)
            // After local data is cleared, a sync rebuilds the card from the server, which still
            // reports it clicked with the same first-seen time.
            repo.clearData()
            syncNow()
            val state = repo.getCardById("card_flash")!!.campaignState
            assertTrue(state.isClicked)
            assertEquals(seen, state.firstSeen)
        } finally {
            server.cards.remove("card_flash")
        }
    }

    @Test
    fun expiredCardsAreReportedDeletedBySyncOnceAndLeftOutAfterwards() {
        idle()
        // Removing the card from the server makes the next sync drop it locally and queue its id
        // as deleted; finally puts it back on the server.
        val expired = server.cards.remove("card_expired")!!
        try {
            syncNow()
            assertNull(repo.getCardById("card_expired"))
            assertEquals(setOf("card_expired"), repo.getDeletedCardIds())
        } finally {
            server.cards["card_expired"] = expired
        }
        // The next sync reports the queued id with this user's unique id and empties the queue.
        syncNow()
        val entry = JSONObject(calls("v1/cards/user/delete").last().body).getJSONArray("data").getJSONObject(0)
        assertEquals("card_expired", entry.getJSONArray("card_ids").getString(0))
        assertEquals(repo.getAppContext().uniqueId, entry.getJSONArray("unique_ids").getString(0))
        assertTrue(repo.getDeletedCardIds().isEmpty())
        // Another sync leaves the delete count at two and keeps the expired card out while other
        // cards remain.
        syncNow()
        assertEquals(2, calls("v1/cards/user/delete").size)
        assertNull(repo.getCardById("card_expired"))
        assertTrue(repo.getCardById("card_welcome") != null)
    }

    @Test
    fun interactionChangesPinsShowLimitAndExpiry() {
        idle()
        // This update makes card_sale the Offers pin, a later state with higher counts leaves
        // Offers empty, and a deletion time in the past hides card_news from Updates.
        repo.updateCardState("card_sale", CampaignState(1, false, now(), now(), 3), true, -1)
        assertEquals("card_sale", repo.getPinnedCardForCategory("Offers")?.cardId)
        repo.updateCardState("card_sale", CampaignState(3, false, now(), now(), 5), true, -1)
        assertEquals(emptyList<String>(), ids(repo.cardsByCategory("Offers")))
        repo.updateCardState("card_news", CampaignState(0, false, -1, now(), 0), false, now() - 1)
        assertEquals(listOf("card_welcome"), ids(repo.cardsByCategory("Updates")))
    }

    @Test
    fun logoutClearsCardsAndPendingQueues() {
        idle()
        // Expiry cleanup may queue deletions; the count taken before logout must not grow when
        // flushing afterwards, so logout leaves nothing to send.
        repo.cleanupExpiredCards(now())
        val deletes = backend.calls.count { it.path == "v1/cards/user/delete" }
        CoreInstanceProvider.getControllerForInstance(sdk).logoutUser(app, false)
        idle()
        repo.flushDeletedCards()
        assertEquals(deletes, backend.calls.count { it.path == "v1/cards/user/delete" })
        assertTrue(repo.getActiveCards().isEmpty())
        assertEquals(emptyList<String>(), repo.getCategories())
        assertEquals(0L, repo.getLastSyncTime())
    }

    @Test
    fun cardsMoveIntoEncryptedStorage() {
        idle()
        // A second instance for the same app with storage encryption on; migration copies the
        // stored data into its storage.
        val encrypted = SdkInstance(InitConfig(appId = APP, dataCenterConfig = DataCenterConfig(backend.url),
            storageSecurityConfig = StorageSecurityConfig(StorageEncryptionConfig(true))))
        // The first stored card cannot be read; the cards after it still move.
        StorageProvider.getDbAdapter(app, sdk).update("CARDS", ContentValues().apply { put("visibility_status", "BROKEN") },
            WhereClause("card_id = ?", arrayOf("card_welcome")))
        StorageProvider.migrateIfRequired(app, encrypted)
        val moved = CardsController.getRepositoryForInstance(app, encrypted)
        assertEquals(listOf("card_sale", "card_news"), ids(moved.getActiveCards()))
        // The migrated payload no longer starts with a brace, so it is not kept as plain JSON
        // text.
        StorageProvider.getDbAdapter(app, encrypted).query("CARDS", QueryParams(arrayOf("campaign_payload"), null))!!.use {
            assertTrue(it.moveToFirst() && !it.getString(0).startsWith("{"))
        }
    }

    @Test
    fun mergeKeepsSavedCountsStickyClickAndEarliestTimes() {
        val parser = CardParser(sdk.logger)
        // Server payload: show count 9 for me and 2 for other, not clicked, first seen 400, first
        // delivered 200, pinned.
        val payload = parser.parseCardData(JSONObject("""{"id":"c","status":"show","updated_at":9,"display_controls":{"is_pin":true},
            "user_activity":{"show_count":{"me":9,"other":2},"is_clicked":false,"first_seen":400,"first_delivered":200}}"""))!!
        val saved = parser.toCardModel(payload, "me")!!.copy(id = 7, isNewCard = false,
            campaignState = CampaignState(3, true, 500, 100, 3))
        // The merge keeps the saved count 3 and the sticky click, takes the earlier times min(500,
        // 400) = 400 and min(100, 200) = 100 and sets the total to 5; it keeps id 7 and the
        // not-new flag, and isPin comes out false despite is_pin.
        val merged = parser.mergeSavedCard(payload, saved, "me")
        assertEquals(CampaignState(3, true, 400, 100, 5), merged.campaignState)
        assertEquals(listOf(7L, false, false), listOf(merged.id, merged.isPin, merged.isNewCard))
    }

    @Test
    fun expiryCountsFromPayloadTimesElseSavedState() {
        val parser = CardParser(sdk.logger)
        // Display controls from an absolute expiry, a duration after first seen and a duration
        // after delivery, with -1 meaning unset.
        fun controls(at: Long, seen: Long, delivered: Long) = DisplayControls(at, seen, delivered, -1, false, ShowTime("", ""))
        val activity = cards.model.UserActivity(emptyMap(), false, -1, 1000)
        val state = CampaignState(0, false, 50, 70, 0)
        // All unset gives -1; absolute 9 wins; else delivery 1000 + 3600 = 4600, or the saved 70 +
        // 3600 = 3670 when the payload lacks first delivered; else saved first seen 50 + 10 = 60,
        // and -1 when no first seen is saved.
        assertEquals(-1L, parser.computeExpireTime(controls(-1, -1, -1), activity, state))
        assertEquals(9L, parser.computeExpireTime(controls(9, 5, 5), activity, state))
        assertEquals(4600L, parser.computeExpireTime(controls(-1, -1, 3600), activity, state))
        assertEquals(3670L, parser.computeExpireTime(controls(-1, -1, 3600), activity.copy(firstDelivered = -1), state))
        assertEquals(60L, parser.computeExpireTime(controls(-1, 10, -1), activity, state))
        assertEquals(-1L, parser.computeExpireTime(controls(-1, 10, -1), activity, CampaignState(0, false, -1, 70, 0)))
    }

    @Test
    fun activeFilterAndDueCheck() {
        idle()
        val filter = CardFilter(sdk.logger)
        // Noon local time, the reference time for every isActive check below.
        val noon = Calendar.getInstance().apply { set(2024, 0, 1, 12, 0) }.timeInMillis
        val card = CardParser(sdk.logger).toCardMeta(repo.getCardById("card_sale")!!)!!
        fun with(deletion: Long = -1, total: Long = 0, start: String = "", end: String = "") = card.copy(deletionTime = deletion,
            campaignState = card.campaignState.copy(totalShowCount = total),
            displayControls = card.displayControls.copy(maxTimesToShow = 5, showTime = ShowTime(start, end)))
        // Active with deletion 1 ms later, 4 of 5 shows and a window of 11:00 to 12:30; inactive
        // at deletion time itself, at 5 of 5 shows, or with a window starting after noon; a window
        // from 22:00 to 12:00 wraps past midnight and includes noon.
        assertTrue(filter.isActive(with(deletion = noon + 1, total = 4, start = "11:00", end = "12:30"), noon))
        assertFalse(filter.isActive(with(deletion = noon), noon))
        assertFalse(filter.isActive(with(total = 5), noon))
        assertFalse(filter.isActive(with(start = "13:00", end = "18:00"), noon))
        assertTrue(filter.isActive(with(start = "22:00", end = "12:00"), noon))
        val times = mutableListOf<Long>()
        // With 5000 + 1000 = 6000 as the due point, 5999 is not due and 6000 is, and only the due
        // check records its time in the list.
        assertFalse(filter.isSyncDue(times, 1000, 5000, 5999))
        assertTrue(filter.isSyncDue(times, 1000, 5000, 6000))
        assertEquals(listOf(6000L), times)
    }
}
