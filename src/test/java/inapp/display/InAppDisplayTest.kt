/*
 * Tests how in-app campaigns reach the screen, covering HTML in-apps with downloaded assets,
 * nudges sized and placed from percentages, context filtering, self-handled listeners, module
 * reset and campaigns synced from the backend. A Robolectric activity is resumed before each test
 * and destroyed after it. The tracker's per-screen nudge positions are then cleared, so one test's
 * claims don't carry into the next. idle() drains both the SDK worker and the main looper so views
 * added from background work are in place before assertions, and views are found in the content
 * frame by container id.
 */
package inapp.display

import android.app.Activity
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import assets.AssetDownloader
import backend.InAppEndpoints
import com.moengage.inapp.internal.InAppHelper as ActivityTracker
import configuration.ConfigurationObserver
import core.ModuleManager
import core.SdkInstanceManager
import core.query.QueryParams
import core.storage.EntityMapper
import core.storage.StorageProvider
import core.tables.DataPointsTable
import inapp.InAppCampaignManager
import inapp.InAppHelper
import inapp.data.CampaignData
import inapp.engine.HtmlNudgeViewEngine
import inapp.listener.InAppDataRequest
import inapp.model.InAppMessageData
import inapp.model.InAppPosition
import inapp.model.NativeCampaignPayload
import inapp.model.Container
import inapp.util.InAppModuleManager
import inapp.util.getContainerIdFromCampaignPayload
import inapp.util.getNavigationBarHeight
import inapp.util.getScreenSize
import inapp.util.getStatusBarHeight
import inapp.util.isCampaignValidInContext
import model.HtmlAssets
import model.HtmlPayload
import model.InAppMargin
import model.InAppSpacing
import model.NudgePayload
import model.ViewCreationMeta
import core.model.Size
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import style.LayoutSize
import java.io.File
import testing.BackendTest

@RunWith(RobolectricTestRunner::class)
class InAppDisplayTest : BackendTest() {
    companion object {
        private const val APP = "CALSARO_APP_1"
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Looked up on each access, so it follows whichever instance is registered for the app.
     */
    private val sdk get() = SdkInstanceManager.getInstanceForApp(APP)!!
    private val helper get() = InAppHelper.getInstance()
    /**
     * Per-instance cache with the shown, visible and processing campaigns and the app's contexts.
     */
    private val cache get() = InAppModuleManager.getCacheForInstance(sdk)
    /**
     * A var so a test can swap in a new activity; the After hook destroys whichever one is
     * current.
     */
    private var activityController = Robolectric.buildActivity(Activity::class.java)
    private val activity get() = activityController.get()
    private fun view(id: Int): View? = activity.findViewById<FrameLayout>(android.R.id.content)!!.findViewById(id)
    /**
     * Nudge visibility and positions are keyed by this class name, so a new activity of the same
     * class counts as the same screen.
     */
    private val screen get() = activity.javaClass.name
    /**
     * Base URL of the asset files served by the test backend.
     */
    private val assets get() = "${backend.url}/inapp/assets"

    @Before
    fun resumeActivity() {
        activityController.setup()
        idle()
    }

    @After
    fun destroyActivity() {
        activityController.pause().stop().destroy()
        // Frees positions claimed by nudges so the next test starts with every position open.
        ActivityTracker.clearNudgePositions()
    }

    /**
     * Each round waits for the worker, failing if awaitIdle reports false, then runs queued
     * main-thread work; three rounds cover work handed back and forth between the two.
     */
    private fun idle() = repeat(3) { assertTrue(sdk.taskHandler.awaitIdle()); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * The id serves as campaign id and name; assets map a path inside the campaign folder to its
     * URL.
     */
    private fun html(id: String, assets: Map<String, String>? = null) = HtmlPayload(id, id, 0, null, "<html><body>$id</body></html>", HtmlAssets(assets))
    /**
     * LayoutSize(10.0, 50.0, …) makes the nudge 10% of the screen high and 50% wide.
     * InAppMargin(2.0, 4.0, 1.0, 3.0) gives left 2% and right 4% of the width, and top 1% and
     * bottom 3% of the height.
     */
    private fun nudge(id: String, containerId: Int, position: InAppPosition) =
        NudgePayload(id, id, 0, null, "<p>$id</p>", null, containerId, LayoutSize(10.0, 50.0, InAppMargin(2.0, 4.0, 1.0, 3.0)), position)
    /**
     * Margins in left, top, right, bottom order.
     */
    private fun margins(view: View) = (view.layoutParams as ViewGroup.MarginLayoutParams).run { listOf(leftMargin, topMargin, rightMargin, bottomMargin) }
    /**
     * Runs the sync of the one registered in-app campaign manager directly, then drains the
     * queues.
     */
    private fun sync() = ModuleManager.campaignManagers().filterIsInstance<InAppCampaignManager>().single().syncCampaigns(app, sdk).also { idle() }

    /**
     * An HTML in-app downloads its assets into a per-campaign folder keeping subpaths, loads its
     * markup with that folder as base URL and sits below the status bar; back removes it. A failed
     * asset download blocks display and is reported in the next stats sync, and nothing shows
     * while the SDK is disabled.
     */
    @Test
    fun htmlInAppShowsWithAssetsAndBackDismissesIt() {
        helper.showInApp(app, InAppMessageData(html("sale", mapOf("sale.css" to "$assets/sale.css", "js/sale.js" to "$assets/sale.js"))), 1)
        idle()
        // HTML in-apps use container id 20001.
        val container = view(20001) as ViewGroup
        val path = AssetDownloader(app, sdk).getAssetsPath("sale")
        assertTrue(File(path, "js/sale.js").readText().contains("moengageInternal.dismissMessage"))
        val web = shadowOf(container.getChildAt(0) as WebView)
        // The file base URL lets relative paths in the markup resolve to the downloaded files.
        assertEquals("file://$path/", web.lastLoadDataWithBaseURL.baseUrl)
        assertEquals("<html><body>sale</body></html>", web.lastLoadDataWithBaseURL.data)
        assertNotNull(web.getJavascriptInterface("moengageInternal"))
        // Only the top margin is set, equal to the status bar height.
        assertEquals(listOf(0, getStatusBarHeight(app), 0, 0), margins(container))
        // true means the container consumed the back key.
        assertTrue(container.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        idle()
        assertNull(view(20001))
        // Dismissal also removes the campaign from the shown set.
        assertFalse(cache.shownCampaigns.containsKey("sale"))

        // A failed download shows nothing and is reported with the next stats upload.
        helper.showInApp(app, InAppMessageData(html("broken", mapOf("a.png" to "$assets/missing.png"))), 1)
        idle()
        // The missing file fails to download, so no container is added.
        assertNull(view(20001))
        sync()
        val stats = backend.endpoints.filterIsInstance<InAppEndpoints>().single().stats.values.map { it.second.toString() }
        // The failure reaches the backend with the stats upload triggered by the sync.
        assertTrue(stats.any { it.contains("broken") && it.contains("IMP_FILE_DWNLD_FLR") })

        // Disabled settings block display even for a payload without assets.
        sdk.settings.isSdkEnabled = false
        helper.showInApp(app, InAppMessageData(html("sale")), 1)
        idle()
        assertNull(view(20001))
    }

    /**
     * In landscape the HTML container's side margin moves to whichever side holds the navigation
     * bar insets. The margin is the navigation bar height, not the inset value of 30.
     */
    @Test
    fun landscapeInAppTakesItsSideMarginFromTheNavigationBarInsets() {
        RuntimeEnvironment.setQualifiers("+land")
        helper.showInApp(app, InAppMessageData(html("land")), 1)
        idle()
        val container = view(20001)!!
        val (status, nav) = getStatusBarHeight(app) to getNavigationBarHeight(app)
        // Dispatches left/right navigation bar insets to the decor view.
        fun insets(left: Int, right: Int) = ViewCompat.dispatchApplyWindowInsets(activity.window.decorView,
            WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(left, 0, right, 0)).build())
        insets(0, 30)
        // Insets on the right put the navigation bar height in the right margin.
        assertEquals(listOf(0, status, nav, 0), margins(container))
        insets(30, 0)
        // Insets on the left move it to the left margin.
        assertEquals(listOf(nav, status, 0, 0), margins(container))
    }

    /**
     * A bottom-right nudge is sized and placed from its percentages, with the navigation bar added
     * to the bottom margin, and a second nudge for the same position stays hidden. Dismissal
     * removes the view, its visible record and its position claim.
     */
    @Test
    fun nudgeIsSizedPlacedAndRecordedThenDismissed() {
        helper.showNudge(app, InAppMessageData(nudge("bar", 30001, InAppPosition.BOTTOM_RIGHT)))
        helper.showNudge(app, InAppMessageData(nudge("other", 30002, InAppPosition.BOTTOM_RIGHT)))
        idle()
        val view = view(30001)!!
        val size = getScreenSize(app)
        val params = view.layoutParams as FrameLayout.LayoutParams
        // 50% width and 10% height: a 1080 × 1920 screen gives 540 × 192.
        assertEquals(listOf(size.width / 2, size.height / 10), listOf(params.width, params.height))
        assertEquals(Gravity.BOTTOM or Gravity.END, params.gravity)
        val nav = getNavigationBarHeight(app)
        // On 1080 × 1920 with a 48 navigation bar this gives 21, 19, 43 and 57 + 48 = 105, since
        // integer division truncates.
        assertEquals(listOf(size.width * 2 / 100, size.height / 100, size.width * 4 / 100, size.height * 3 / 100 + nav), margins(view))
        assertNull("one nudge per position", view(30002))
        assertEquals(setOf("bar"), cache.visibleNudgeCampaigns[screen])
        // An empty processing set means display finished.
        assertTrue(cache.processingNudgeCampaigns.isEmpty())

        helper.dismissNudge(app, APP)
        idle()
        assertNull(view(30001))
        assertTrue(cache.visibleNudgeCampaigns[screen]!!.isEmpty())
        assertTrue(ActivityTracker.isNudgePositionFree(InAppPosition.BOTTOM_RIGHT, screen))
    }

    /**
     * Setting contexts replaces the app's set. A campaign is valid when its contexts overlap the
     * app's or when it names none. Once a reset empties the app's set, a campaign naming contexts
     * is invalid. Each set and reset is also tracked as an event naming the screen.
     */
    @Test
    fun contextsAreReplacedTrackedAndDecideValidity() {
        helper.setContextsForApp(setOf("sale", "cart"), APP)
        assertEquals(setOf("sale", "cart"), cache.inAppContext)
        assertTrue(isCampaignValidInContext(sdk, cache.inAppContext, setOf("cart", "home")))
        assertFalse(isCampaignValidInContext(sdk, cache.inAppContext, setOf("home")))
        // A campaign without contexts is valid whatever the app has set.
        assertTrue(isCampaignValidInContext(sdk, cache.inAppContext, emptySet()))
        helper.resetContexts(APP)
        assertEquals(emptySet<String>(), cache.inAppContext)
        assertFalse(isCampaignValidInContext(sdk, cache.inAppContext, setOf("cart")))
        // Lets the tracked events be written before the table is read.
        idle()
        val events = StorageProvider.getDbAdapter(app, sdk).query("DATAPOINTS", QueryParams(DataPointsTable.projection(), null))!!.use { c ->
            generateSequence { if (c.moveToNext()) EntityMapper(app, sdk).cursorToDataPoint(c).details else null }.toList()
        }
        assertTrue(events.any { it.contains("CONTEXT_SET") && it.contains(screen) && it.contains("cart") })
        assertTrue(events.any { it.contains("CONTEXT_RESET") && it.contains(screen) })
    }

    /**
     * A self-handled listener answers each data request until it is set to null, after which
     * requests get no callback. addListener receives the data passed to showSelfHandledInApp.
     */
    @Test
    fun selfHandledListenersAreKeptAndClearedByNull() {
        val answers = mutableListOf<CampaignData?>()
        helper.setSelfHandledListener(APP) { answers.add(it) }
        helper.getSelfHandledInAppDataForApp(APP, InAppDataRequest(app))
        idle()
        assertEquals(1, answers.size)
        helper.setSelfHandledListener(APP, null)
        helper.getSelfHandledInAppDataForApp(APP, InAppDataRequest(app))
        idle()
        assertEquals(1, answers.size)
        val shown = mutableListOf<InAppMessageData>()
        helper.addListener(APP) { shown.add(it) }
        val data = InAppMessageData(html("self"))
        helper.showSelfHandledInApp(app, data)
        idle()
        assertEquals(listOf(data), shown)
    }

    /**
     * resetInAppModule only marks the module, leaving state in place until the next initialise.
     * That initialise clears contexts and the flag and builds a new controller. A sync after a
     * reset clears the contexts too, without initialise.
     */
    @Test
    fun resetDropsModuleStateOnNextStart() {
        helper.setContextsForApp(setOf("cart"), APP)
        val controller = InAppModuleManager.getInAppController(sdk)
        helper.resetInAppModule()
        assertTrue(InAppModuleManager.isReset)
        // Contexts survive the reset call itself.
        assertEquals(setOf("cart"), cache.inAppContext)
        ModuleManager.campaignManagers().forEach { it.initialise(app, sdk) }
        assertFalse(InAppModuleManager.isReset)
        assertEquals(emptySet<String>(), cache.inAppContext)
        // Identity check: initialise built a new controller instance.
        assertTrue(controller !== InAppModuleManager.getInAppController(sdk))
        // Also when the next app open syncs, without a new process.
        helper.setContextsForApp(setOf("cart"), APP)
        helper.resetInAppModule()
        sync()
        assertEquals(emptySet<String>(), cache.inAppContext)
    }

    /**
     * A synced nudge and an HTML in-app can be shown together; both ids end up among the shown
     * campaigns.
     */
    @Test
    fun syncedNudgeShowsBesideAnHtmlInApp() {
        sync()
        helper.showInAppAt(app, InAppPosition.BOTTOM, null)
        idle()
        helper.showInApp(app, InAppMessageData(html("h")), 1)
        idle()
        assertEquals(setOf("nudge_bottom", "h"), cache.shownCampaigns.keys)
    }

    /**
     * Showing a synced nudge tells the listeners, sets its stored show count to 1 and adds a stats
     * entry naming it.
     */
    @Test
    fun shownSyncedNudgeIsCountedTrackedAndToldToListeners() {
        val shown = mutableListOf<String>()
        helper.addListener(APP) { shown.add(it.campaign.campaignId) }
        sync()
        helper.showInAppAt(app, InAppPosition.BOTTOM, null)
        idle()
        assertEquals(listOf("nudge_bottom"), shown)
        assertEquals(1L, InAppModuleManager.getRepositoryForInstance(app, sdk).getCampaignById("nudge_bottom")!!.state.showCount)
        val stats = backend.endpoints.filterIsInstance<InAppEndpoints>().single().stats.values
        assertTrue(stats.any { it.first == 1 && it.second.toString().contains("nudge_bottom") })
    }

    /**
     * Stopping the screen keeps its nudge position taken; destroying it frees the position. A new
     * activity of the same class, hence the same screen key, can then show the same nudge.
     */
    @Test
    fun destroyedScreenFreesItsNudgePositionForTheReopenedScreen() {
        val bar = InAppMessageData(nudge("bar", 30001, InAppPosition.BOTTOM))
        helper.showNudge(app, bar)
        idle()
        activityController.pause().stop()
        assertFalse("a stopped screen keeps its nudge", ActivityTracker.isNudgePositionFree(InAppPosition.BOTTOM, screen))
        activityController.destroy()
        activityController = Robolectric.buildActivity(Activity::class.java).setup()
        helper.showNudge(app, bar)
        idle()
        assertNotNull(view(30001))
    }

    /**
     * Before a sync there is nothing to show, and TOP has no synced nudge; BOTTOM shows the synced
     * one centred horizontally. A configuration change in portrait keeps it, while after the
     * switch to landscape the change removes it and frees its position.
     */
    @Test
    fun showInAppAtShowsSyncedNudgeForPositionAndRotationRemovesIt() {
        helper.showInAppAt(app, InAppPosition.BOTTOM, null)
        idle()
        assertNull("nothing before the sync", view(30001))
        sync()
        helper.showInAppAt(app, InAppPosition.TOP, null)
        idle()
        // Nothing matched TOP, so nothing was shown.
        assertTrue(cache.shownCampaigns.isEmpty())
        helper.showInAppAt(app, InAppPosition.BOTTOM, null)
        idle()
        val view = view(30001)!!
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, (view.layoutParams as FrameLayout.LayoutParams).gravity)
        assertEquals(setOf("nudge_bottom"), cache.visibleNudgeCampaigns[screen])

        ConfigurationObserver.instance.onConfigurationChanged()
        idle()
        assertNotNull("portrait is supported", view(30001))
        RuntimeEnvironment.setQualifiers("+land")
        ConfigurationObserver.instance.onConfigurationChanged()
        idle()
        // In landscape the nudge is taken down.
        assertNull(view(30001))
        assertTrue(cache.shownCampaigns.isEmpty())
        assertTrue(ActivityTracker.isNudgePositionFree(InAppPosition.BOTTOM, screen))
    }

    /**
     * Margins are percentages of the screen: InAppMargin(1, 2, 3, 4) on 1000 × 2000 gives left 10,
     * right 20, top 60 and bottom 80. Bottom positions add 48 to the bottom, and TOP adds 24 to
     * the top. In landscape, BOTTOM adds 48 to the right, TOP adds 48 to the left and 24 to the
     * top, and ANY throws.
     */
    @Test
    fun marginTransformPerPositionAndOrientation() {
        // Screen 1000 × 2000, with 24 applied at the top and 48 as the navigation bar.
        val meta = ViewCreationMeta(Size(1000, 2000), 24, 48)
        val margin = InAppMargin(1.0, 2.0, 3.0, 4.0)
        fun transform(position: InAppPosition) =
            HtmlNudgeViewEngine(app, sdk, nudge("m", 1, position), meta).transformMarginForPosition(margin, position)
        val bottom = InAppSpacing(left = 10, right = 20, top = 60, bottom = 80 + 48)
        assertEquals(bottom, transform(InAppPosition.BOTTOM))
        assertEquals(bottom, transform(InAppPosition.BOTTOM_LEFT))
        assertEquals(bottom, transform(InAppPosition.BOTTOM_RIGHT))
        assertEquals(InAppSpacing(left = 10, right = 20, top = 60 + 24, bottom = 80), transform(InAppPosition.TOP))
        assertTrue(runCatching { transform(InAppPosition.ANY) }.exceptionOrNull() is exceptions.UnsupportedPositionException)
        RuntimeEnvironment.setQualifiers("+land")
        assertEquals(InAppSpacing(left = 10, right = 20 + 48, top = 60, bottom = 80), transform(InAppPosition.BOTTOM))
        assertEquals(InAppSpacing(left = 10 + 48, right = 20, top = 60 + 24, bottom = 80), transform(InAppPosition.TOP))
    }

    /**
     * A nudge for ANY is refused: not shown, not left processing, and its position stays free.
     * HTML campaigns get container 20001, while a native campaign with container 5 gets 20005.
     */
    @Test
    fun unsupportedNudgePositionIsNotShownAndContainerIdsFollowCampaignType() {
        helper.showNudge(app, InAppMessageData(nudge("any", 30003, InAppPosition.ANY)))
        idle()
        assertNull(view(30003))
        assertTrue(cache.processingNudgeCampaigns.isEmpty())
        assertTrue(ActivityTracker.isNudgePositionFree(InAppPosition.ANY, screen))
        assertEquals(20001, getContainerIdFromCampaignPayload(html("h")))
        assertEquals(20005, getContainerIdFromCampaignPayload(NativeCampaignPayload("n", "n", 0, null, Container(5))))
    }
}
