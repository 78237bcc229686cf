/*
 * Exercises the core controller end to end against the in-process test backend. Tests call the
 * controller, wait for the SDK task queue to drain, and then check several things: stored data
 * points, the attribute cache, user state, what the backend endpoint received and which module
 * callbacks fired. A recording module is registered once for the class and captures those
 * callbacks. The @Before hook drains leftover work before clearing the recorded list. Backend-side
 * maps are read and changed under a lock on the endpoint object, and tests that change them
 * restore them in a finally block so later tests see the default backend.
 */
package core.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import app.account.AccountMeta
import app.userdeletion.UserDeletionData
import backend.CoreEndpoints
import com.moengage.inapp.internal.InAppHelper
import com.moengage.pushbase.internal.PushActionActivity
import core.CoreInstanceProvider
import core.DataManager
import core.ModuleManager
import core.SdkInfoFactory
import core.SdkInstanceManager
import core.adapter.DbAdapter
import core.analytics.EventProperties
import core.api.ApiRequestFactory
import core.model.Attribute
import core.model.AttributeType
import core.model.SdkInstance
import core.query.QueryParams
import core.storage.EntityMapper
import core.storage.StorageProvider
import core.tables.AttributeCacheTable
import core.tables.DataPointsTable
import install.InstallUpdateStatus
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import messaging.CampaignManager
import model.BatchSource
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.BackendTest

/**
 * Concrete activity whose class name gives screen tracking and current-activity checks a known
 * value to match.
 */
class TrackedActivity : Activity()

/** Records what core tells the modules. */
class RecordingCampaignManager : CampaignManager {
    /**
     * Synchronized because module callbacks may arrive from the SDK's worker thread while the test
     * thread reads or clears the list. Only the sync, reset, clear and foreground callbacks add
     * entries.
     */
    val calls = java.util.Collections.synchronizedList(ArrayList<String>())
    override fun onDatabaseMigration(c: Context, a: SdkInstance, b: SdkInstance, d: DbAdapter, e: DbAdapter) {}
    override fun syncCampaigns(context: Context, sdkInstance: SdkInstance) { calls.add("syncCampaigns") }
    override fun syncAndResetData(context: Context, sdkInstance: SdkInstance) { calls.add("syncAndResetData") }
    override fun clearData(context: Context, sdkInstance: SdkInstance) { calls.add("clearData") }
    override fun setupOnAppForeground(context: Context) { calls.add("setupOnAppForeground") }
    override fun initialise(context: Context, sdkInstance: SdkInstance) {}
}

@RunWith(RobolectricTestRunner::class)
class CoreDataTest : BackendTest() {
    companion object {
        /**
         * Looked up on each access; exactly one core endpoint must be registered or single()
         * throws.
         */
        private val core get() = backend.endpoints.filterIsInstance<CoreEndpoints>().single()
        /**
         * Registered when the companion is first initialised, so the same recorder serves every
         * test in the class.
         */
        private val modules = RecordingCampaignManager().also { ModuleManager.register(it) }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the instance currently registered for the test app; the !!
     * fails the test if none is registered.
     */
    private val sdk get() = SdkInstanceManager.getInstanceForApp("CALSARO_APP_1")!!
    private val controller get() = CoreInstanceProvider.getControllerForInstance(sdk)
    private val userState get() = DataManager.userState(app, sdk)

    @Before
    fun settle() {
        // Draining first keeps work queued by setup or initialisation out of the calls this test
        // records.
        idle()
        modules.calls.clear()
    }

    /**
     * Awaits the task handler three times, so work that a finished task queues during one wait
     * also runs before assertions.
     */
    private fun idle() = repeat(3) { sdk.taskHandler.awaitIdle() }

    /**
     * Reads every row of the data point table, decodes each through the entity mapper and parses
     * its details as JSON. The sequence ends at the first false moveToNext, and use closes the
     * cursor.
     */
    private fun dataPoints(): List<JSONObject> =
        StorageProvider.getDbAdapter(app, sdk).query("DATAPOINTS", QueryParams(DataPointsTable.projection(), null))!!.use { c ->
            generateSequence { if (c.moveToNext()) JSONObject(EntityMapper(app, sdk).cursorToDataPoint(c).details) else null }.toList()
        }

    /**
     * Batches are held per app and unique id under the key appId/uniqueId, so a batch sent under
     * another user id won't show here. The list is copied inside the lock, and a missing key gives
     * an empty list.
     */
    private fun batches(): List<JsonObject> =
        synchronized(core) { core.batches["CALSARO_APP_1/${userState.getUniqueId()}"]?.toList() ?: emptyList() }

    /**
     * Every attribute built here has the general type, so the unique id and alias calls below use
     * the same attribute model as plain user attributes.
     */
    private fun attribute(name: String, value: Any) = Attribute(name, value, AttributeType.GENERAL)

    /**
     * A plain event is stored as one data point whose attributes keep an integer and a list, with
     * no non-interactive marker.
     */
    @Test
    fun trackEventStoresInteractiveDataPoint() {
        controller.trackEvent(app, "Purchased", EventProperties().addAttribute("amount", 12).addAttribute("items", listOf("a", "b")))
        // No idle() precedes this read, so the point must already be in the table when trackEvent
        // returns.
        val point = dataPoints().single()
        assertEquals("Purchased", point.getString("name"))
        assertEquals(12, point.getJSONObject("attributes").getInt("amount"))
        assertEquals("b", point.getJSONObject("attributes").getJSONArray("items").getString(1))
        assertFalse(point.getJSONObject("attributes").has("moe_non_interactive"))
    }

    /**
     * Setting the same attribute twice gives one cache row and one data point; the unique id and
     * alias calls each add a point, so the count ends at 3.
     */
    @Test
    fun attributesAreCachedTrackedOnceAndUniqueIdBecomesTheUserId() {
        controller.setUserAttribute(app, attribute("plan", "gold"))
        controller.setUserAttribute(app, attribute("plan", "gold"))
        val cached = StorageProvider.getDbAdapter(app, sdk).query("ATTRIBUTE_CACHE", QueryParams(AttributeCacheTable.projection(), null))!!
            .use { it.moveToFirst(); EntityMapper(app, sdk).cursorToAttribute(it) }
        assertEquals("plan" to "gold", cached.name to cached.value)
        // The second identical value is not tracked again.
        assertEquals(1, dataPoints().size)
        controller.setUniqueId(app, attribute("USER_ATTRIBUTE_UNIQUE_ID", "user-1"))
        assertEquals("user-1", SdkInfoFactory(sdk).createDeviceInfo(app).userId)
        // The unique id shows both in device info and in the request context built for API calls.
        assertEquals("user-1", ApiRequestFactory.getAppContext(app, sdk).uniqueId)
        // setAlias replaces the user id seen in device info rather than adding a second one.
        controller.setAlias(app, attribute("USER_ATTRIBUTE_UNIQUE_ID", "user-2"))
        assertEquals("user-2", SdkInfoFactory(sdk).createDeviceInfo(app).userId)
        // One point from the first attribute, one from the unique id and one from the alias.
        assertEquals(3, dataPoints().size)
    }

    /**
     * Identities given to identifyUser go out in the identifiers block of the next batch, which
     * the app close sends.
     */
    @Test
    fun identitiesAreSentWithTheNextBatch() {
        controller.identifyUser(app, mapOf("email" to "a@b.c", "phone" to 123))
        controller.trackEvent(app, "Viewed", EventProperties())
        controller.notifyAppClose(app)
        idle()
        val identities = batches().single().getValue("identifiers").jsonObject.getValue("user_identities").jsonObject
        assertEquals("a@b.c", identities.getValue("email").jsonPrimitive.content)
        // Compared through content, so the check holds whether the number arrives as a JSON number
        // or a string.
        assertEquals("123", identities.getValue("phone").jsonPrimitive.content)
    }

    /**
     * An install and an update reported for the same build yield a single point: the install,
     * marked non-interactive. The update call adds nothing.
     */
    @Test
    fun installIsTrackedOncePerVersionAsNonInteractive() {
        controller.trackInstallUpdate(app, InstallUpdateStatus.INSTALL)
        // Waiting here makes the update run only after the install has been recorded.
        idle()
        controller.trackInstallUpdate(app, InstallUpdateStatus.UPDATE)
        idle()
        val point = dataPoints().single()
        assertEquals("INSTALL", point.getString("name"))
        assertTrue(point.getJSONObject("attributes").getBoolean("moe_non_interactive"))
    }

    /**
     * Repeated app opens share one session, and closing sends all pending events as one batch tied
     * to that session, after which the local points are gone.
     */
    @Test
    fun appOpenStartsSessionAndAppCloseSendsOneBatch() {
        controller.notifyAppOpen(app)
        idle()
        val session = userState.getSession()!!
        // App open reaches the modules with both foreground setup and campaign sync; containsAll
        // allows other calls in any order.
        assertTrue(modules.calls.containsAll(listOf("setupOnAppForeground", "syncCampaigns")))
        controller.notifyAppOpen(app)
        idle()
        // A second open within the session keeps the same session id.
        assertEquals(session.sessionId, userState.getSession()!!.sessionId)
        controller.trackEvent(app, "A", EventProperties())
        controller.trackEvent(app, "B", EventProperties())
        controller.notifyAppClose(app)
        idle()
        val batch = batches().single()
        assertEquals(2, batch.getValue("viewsCount").jsonPrimitive.content.toInt())
        // Events appear in the batch in the order they were tracked.
        assertEquals("B", batch.getValue("viewsInfo").jsonArray[1].jsonObject.getValue("name").jsonPrimitive.content)
        assertEquals(session.sessionId, batch.getValue("meta").jsonObject.getValue("session").jsonObject.getValue("session_id").jsonPrimitive.content)
        // Points are deleted once the backend accepts the batch.
        assertTrue(dataPoints().isEmpty())
    }

    /**
     * Moving the last interaction back 31 minutes (1,860,000 ms) makes the next open treat the
     * stored session as expired and start one with a new id.
     */
    @Test
    fun returningUserAfterTheSessionTimeoutGetsANewSession() {
        controller.notifyAppOpen(app)
        idle()
        val old = userState.getSession()!!
        // copy keeps the session id and changes only the last interaction time.
        userState.storeSession(old.copy(lastInteractionTime = old.lastInteractionTime - 31 * 60 * 1000))
        // The screen event of the returning user is tracked before the app open runs.
        Robolectric.buildActivity(TrackedActivity::class.java).setup()
        controller.notifyAppOpen(app)
        idle()
        assertNotEquals(old.sessionId, userState.getSession()!!.sessionId)
    }

    /**
     * The utm parameters of the opening link fill source, medium and campaign, the full link is
     * kept as the source URL, and the remaining ref=7 goes to extras. After the user state is
     * cleared, an open without a link gives an empty source list.
     */
    @Test
    fun linkThatOpensTheAppBecomesTheSourceOfTheNewSession() {
        val link = "https://app.example/checkouts/55/thank-you?utm_source=newsletter&utm_medium=email&utm_campaign=spring_drop&ref=7"
        Robolectric.buildActivity(TrackedActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        controller.notifyAppOpen(app)
        idle()
        val source = BatchSource("newsletter", "email", "spring_drop", sourceUrl = link, extras = mapOf("ref" to "7"))
        assertEquals(listOf(source), userState.getSession()!!.source)
        // Clearing the state drops the session, so the next open starts a fresh one.
        userState.clear()
        Robolectric.buildActivity(TrackedActivity::class.java).setup()
        controller.notifyAppOpen(app)
        idle()
        assertEquals(emptyList<BatchSource>(), userState.getSession()!!.source)
    }

    /**
     * A refused batch leaves its points stored; on the next close they go out together with the
     * newer event, so the accepted batch counts 2 views.
     */
    @Test
    fun batchIsKeptWhenTheBackendRefusesIt() {
        controller.trackEvent(app, "A", EventProperties())
        // While the app id is in this set the endpoint refuses its batches.
        synchronized(core) { core.refusedAppIds.add("CALSARO_APP_1") }
        try {
            controller.notifyAppClose(app)
            idle()
            assertEquals(1, dataPoints().size)
        } finally {
            // Removing the id in finally keeps a failed assertion from leaving later tests with a
            // refusing backend.
            synchronized(core) { core.refusedAppIds.remove("CALSARO_APP_1") }
        }
        controller.trackEvent(app, "B", EventProperties())
        controller.notifyAppClose(app)
        idle()
        // Two views: event A kept from the refused close plus event B.
        assertEquals(2, batches().single().getValue("viewsCount").jsonPrimitive.content.toInt())
        assertTrue(dataPoints().isEmpty())
    }

    /**
     * Drives the process lifecycle and real activity callbacks by hand. A resumed app activity is
     * tracked as a screen and becomes the current activity for in-app use, and the process ON_STOP
     * closes the app and sends the batch.
     */
    @Test
    fun activityAndProcessCallbacksTrackScreensFeedInAppAndCloseTheApp() {
        // What the process owner sees when the app comes to the foreground and leaves it.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // The registry cast lets the test post process lifecycle events directly.
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        val tracked = Robolectric.buildActivity(TrackedActivity::class.java).setup()
        assertEquals(TrackedActivity::class.java.name, InAppHelper.getCurrentActivityName())
        // The SDK's own push activity is opted out by default.
        Robolectric.buildActivity(PushActionActivity::class.java).setup().pause().stop().destroy()
        // Finishing the tracked activity does not close the app; the session lasts until the
        // process stops.
        tracked.pause().stop().destroy()
        idle()
        assertTrue(userState.getSession() != null)
        // The process ON_STOP is what ends the app and triggers the upload.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        idle()
        val screens = batches().single().getValue("viewsInfo").jsonArray.map { it.jsonObject.getValue("attributes").jsonObject }
            .map { it.getValue("ACTIVITY_NAME").jsonPrimitive.content }
        // Only the tracked activity appears among the screens; the push activity adds no view.
        assertEquals(listOf(TrackedActivity::class.java.name), screens)
    }

    /**
     * syncConfig with 0 fetches and stores the config, and the plain call sends no new request
     * while the stored one is fresh. After a 5 ms sleep, the call with 1 fetches again and picks
     * up the restored values.
     */
    @Test
    fun configIsFetchedStoredAndNotFetchedAgainWhileFresh() {
        val config = synchronized(core) { core.configs.getValue("CALSARO_APP_1") }
        // Serves a config with cards off, so a stored copy can be told apart from the default.
        synchronized(core) { core.configs["CALSARO_APP_1"] = JsonObject(config + ("cards_enabled" to JsonPrimitive(false))) }
        try {
            controller.syncConfig(app, 0)
            idle()
            val state = DataManager.configState(app, sdk)
            assertFalse(state.isCardsEnabled())
            // Only the cards flag differs; in-app and SDK stay enabled.
            assertTrue(state.isInAppEnabled() && state.isSdkEnabled())
            // Restoring the served config before the plain call means a refetch would turn cards
            // back on, so the false below shows no fetch took place.
            synchronized(core) { core.configs["CALSARO_APP_1"] = config }
            val fetches = backend.calls.count { it.path == "core/config" }
            controller.syncConfig(app)
            idle()
            // Comparing request counts before and after shows the plain call sent none.
            assertEquals(fetches, backend.calls.count { it.path == "core/config" })
            assertFalse(state.isCardsEnabled())
            // With 5 ms elapsed, the call with 1 finds the stored config stale.
            Thread.sleep(5)
            controller.syncConfig(app, 1)
            idle()
            assertTrue(state.isCardsEnabled())
        } finally {
            // Puts the default config back whatever the assertions did.
            synchronized(core) { core.configs["CALSARO_APP_1"] = config }
        }
    }

    /**
     * Logout without the flag first uploads pending data under the logged-out user. It then
     * empties data points, the attribute cache, the user session and identifiers, and tells
     * modules to clear. With the flag, modules also get syncAndResetData after clearData.
     */
    @Test
    fun logoutClearsEveryStoreAndTellsEveryModule() {
        controller.notifyAppOpen(app)
        controller.setUniqueId(app, attribute("USER_ATTRIBUTE_UNIQUE_ID", "user-9"))
        controller.identifyUser(app, mapOf("email" to "x@y.z"))
        controller.trackEvent(app, "A", EventProperties())
        controller.logoutUser(app, false)
        idle()
        // The batch under user-9 shows pending events were sent with the old unique id before the
        // wipe.
        assertEquals(1, synchronized(core) { core.batches.getValue("CALSARO_APP_1/user-9").size })
        assertTrue(dataPoints().isEmpty())
        // Null projection and selection read every row, so a count of 0 means the cache is empty.
        assertTrue(StorageProvider.getDbAdapter(app, sdk).query("ATTRIBUTE_CACHE", QueryParams(null, null))!!.use { it.count == 0 })
        assertNull(userState.getUserSession())
        assertNull(userState.getIdentifiers())
        // Filtering drops the calls caused by the app open, leaving only those from logout.
        assertEquals(listOf("clearData"), modules.calls.filter { it != "setupOnAppForeground" && it != "syncCampaigns" })
        modules.calls.clear()
        controller.logoutUser(app, true)
        idle()
        // clearData comes before syncAndResetData.
        assertEquals(listOf("clearData", "syncAndResetData"), modules.calls)
    }

    /**
     * The first delete succeeds once the user's batch reached the backend: the callback reports
     * success for the app, the local user id is gone and the backend holds no batches for user-5.
     * The second delete reports failure and leaves the new event stored.
     */
    @Test
    fun deleteUserClearsLocalDataOnlyWhenTheBackendDeletedIt() {
        val results = java.util.Collections.synchronizedList(ArrayList<UserDeletionData>())
        controller.setUniqueId(app, attribute("USER_ATTRIBUTE_UNIQUE_ID", "user-5"))
        // Closing sends a batch so the backend knows user-5 before the delete.
        controller.notifyAppClose(app)
        idle()
        controller.deleteUser(app) { results.add(it) }
        idle()
        // One result naming the app account and success true.
        assertEquals(UserDeletionData(AccountMeta("CALSARO_APP_1"), true), results.single())
        assertNull(userState.getUserId())
        assertFalse(core.batches.containsKey("CALSARO_APP_1/user-5"))
        controller.trackEvent(app, "A", EventProperties())
        controller.deleteUser(app) { results.add(it) }
        idle()
        assertFalse(results[1].isSuccess)
        // A failed delete clears nothing locally, so event A remains.
        assertEquals(1, dataPoints().size)
    }
}
