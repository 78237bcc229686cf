/*
 * Robolectric tests of the in-app module against the fake backend from BackendTest, which records
 * every HTTP call and holds the in-app endpoint state. Most tests first run a campaign sync
 * through the registered in-app campaign manager. They then drain the SDK task handler and the
 * main looper, and read the results from three places: the repository, the helper callbacks and
 * the recorded calls. Recorded calls are filtered by exact path and by this instance's unique_id.
 * A sync must come before any self-handled lookup, because lookups read the campaigns and the
 * global delay that the sync stored. The remaining tests call ResponseParser, ApiManager,
 * CampaignValidator and the self-handled result helpers directly, and need no sync.
 */
package inapp.network

import android.os.Looper
import backend.InAppEndpoints
import core.CoreInstanceProvider
import core.ModuleManager
import core.SdkInstanceManager
import core.api.ApiRequestFactory
import core.api.AppContext
import core.api.PlatformInfo
import core.model.ApiFailure
import core.model.ApiSuccess
import core.model.DeviceType
import core.rest.ErrorResponse
import core.rest.SuccessResponse
import core.storage.StorageProvider
import entities.CampaignErrorInfo
import entities.CampaignRequest
import inapp.InAppCampaignManager
import inapp.InAppHelper
import inapp.data.CampaignData
import inapp.data.CampaignsAvailable
import inapp.listener.InAppDataRequest
import inapp.model.InAppMessageData
import inapp.model.SelfHandledCampaignPayload
import inapp.model.campaign.Campaign
import inapp.model.campaign.CampaignState
import inapp.model.enums.CampaignType
import inapp.model.enums.ValidationResult
import inapp.repository.CampaignMapper
import inapp.repository.GlobalState
import inapp.util.CampaignValidator
import inapp.util.InAppModuleManager
import inapp.util.getTestInAppCampaign
import inapp.util.onSelfHandledAvailable
import inapp.util.onSelfHandledCampaignsAvailable
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import parsers.CampaignItemParser
import utils.isMainThread
import testing.BackendTest

@RunWith(RobolectricTestRunner::class)
class InAppNetworkTest : BackendTest() {
    companion object {
        private const val APP = "CALSARO_APP_1"
        private const val LIVE = "v3/campaigns/inapp/live"
        /**
         * Both a -100 code and a 302 status are turned into this message by the parser.
         */
        private const val NO_NET = "No Internet Connection.\n Please connect to internet and try again."
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Re-read on every access, and `!!` throws if no instance is registered for APP.
     */
    private val sdk get() = SdkInstanceManager.getInstanceForApp(APP)!!
    private val repo get() = InAppModuleManager.getRepositoryForInstance(app, sdk)
    private val helper get() = InAppHelper.getInstance()
    /**
     * single() fails unless exactly one InAppEndpoints is registered, and its stats and testEvents
     * maps are keyed by the batch-id header.
     */
    private val server get() = backend.endpoints.filterIsInstance<InAppEndpoints>().single()
    /**
     * Calls are filtered on this id so that requests from other SDK instances don't count.
     */
    private val uid get() = ApiRequestFactory.getAppContext(app, sdk).uniqueId

    /**
     * Two rounds are needed because task-handler work can post to the main looper, and main-looper
     * callbacks can queue more tasks. awaitIdle must return true each time.
     */
    private fun idle() = repeat(2) { assertTrue(sdk.taskHandler.awaitIdle()); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * The path match is exact, so LIVE does not match LIVE/sh_welcome.
     */
    private fun calls(path: String) = backend.calls.filter { it.path == path && it.query["unique_id"] == uid }
    private fun sync() {
        ModuleManager.campaignManagers().filterIsInstance<InAppCampaignManager>().single().syncCampaigns(app, sdk)
        idle()
    }
    /**
     * Collects every callback and asserts that each runs on the main thread. single() fails unless
     * the callback fired exactly once, and a null answer still counts as one.
     */
    private fun selfHandled(appId: String = APP): CampaignData? {
        val got = mutableListOf<CampaignData?>()
        helper.getSelfHandledInApp(app, appId) { got.add(it); assertTrue(isMainThread()) }
        idle()
        return got.single()
    }
    /**
     * meta is spliced in after a comma, so it must hold one or more JSON members. A fixed
     * expiry_time is added only when meta has none, so a test can pass "expiry_time":1 to force
     * EXPIRED. The parsed campaign is rebuilt with the given state.
     */
    private fun campaign(meta: String, state: CampaignState = CampaignState(0, 0)) = CampaignItemParser().campaignFromJson(JSONObject(
        """{"campaign_id":"c","campaign_name":"n","template_type":"SELF_HANDLED","inapp_type":"HTML",$meta}"""
    ).apply { if (!has("expiry_time")) put("expiry_time", 4102444800000) }).let { Campaign(it.status, it.campaignMeta, state, it.json) }

    @Test
    fun metaSyncStoresCampaignsIntervalAndDelayAndReadiesController() {
        sync()
        assertTrue(InAppModuleManager.getInAppController(sdk).isInAppReady())
        assertEquals(listOf("sh_welcome", "sh_expired", "sh_cart", "popup_html", "nudge_bottom", "sh_broken", "sh_unpublished"),
            repo.getActiveCampaigns().map { it.campaignId })
        assertEquals(900L, repo.getGlobalState().globalDelay)
        // The key-value store holds the sync interval as the string "900".
        assertEquals("900", StorageProvider.getKeyValueStore(app, sdk).get("inapp_sync_interval")!!.value)
        val call = calls(LIVE).last()
        // The keys are compared as a list, so their order in the query matters too.
        assertEquals(listOf("unique_id", "sdk_ver", "os", "inapp_ver", "push_opt_in_status", "device_type"), call.query.keys.toList())
        assertEquals("MOBILE", call.query["device_type"])
        val body = JSONObject(call.body)
        assertEquals(APP, body.getJSONObject("query_params").getString("app_id"))
        assertEquals(0, body.getJSONObject("user_session_attributes").length())
        assertFalse(body.has("identifiers") || body.has("test_data"))
    }

    @Test
    fun selfHandledInAppIsFirstEligibleWithItsPayloadOrNull() {
        // Identifying before the fetch puts the email into the identifiers object of the payload
        // request.
        CoreInstanceProvider.getControllerForInstance(sdk).identifyUser(app, mapOf("email" to "a@b.c"))
        sync()
        val data = selfHandled()!!
        assertEquals("sh_welcome", data.campaignPath.campaignId)
        assertEquals("sh_welcome_ctx", data.campaignPath.campaignContext!!.payload.getString("cid"))
        assertEquals("""{"title":"Welcome","cta":"Shop now"}""", data.selfHandledData.payload)
        assertEquals(30L, data.selfHandledData.dismissInterval)
        assertEquals(APP, data.accountMeta.appId)
        val body = JSONObject(calls("$LIVE/sh_welcome").single().body)
        assertEquals("in-app", body.getJSONObject("campaign_context").getString("channel"))
        assertFalse(body.has("contexts") || body.has("event"))
        assertEquals("""{"user_identities":{"email":"a@b.c"}}""", body.getJSONObject("identifiers").toString())
        // An unknown app id still fires the callback once, with null, on the main thread.
        assertNull(selfHandled("UNKNOWN_APP"))
    }

    @Test
    fun selfHandledInAppsComeFromOneCallAndSkipMalformedPayloads() {
        sync()
        // Contexts set after the sync and before the request end up in the templates request body.
        helper.setContextsForApp(setOf("cart"), APP)
        var got: CampaignsAvailable? = null
        helper.getSelfHandledInApps(app, APP) { got = it }
        idle()
        assertEquals(listOf("sh_welcome", "sh_cart"), got!!.campaigns.map { it.campaignPath.campaignId })
        val body = JSONObject(calls("$LIVE/templates").single().body)
        assertEquals("[\"cart\"]", body.getJSONArray("contexts").toString())
        // Four campaigns are sent in the request, but only two come back, because the other two
        // are dropped on their payloads.
        assertEquals(listOf("sh_welcome", "sh_cart", "sh_broken", "sh_unpublished"),
            (0 until body.getJSONArray("campaigns").length()).map { body.getJSONArray("campaigns").getJSONObject(it).getString("campaign_id") })
    }

    @Test
    fun selfHandledDataRequestAnswersTheSetListener() {
        sync()
        val answers = mutableListOf<CampaignData?>()
        helper.setSelfHandledListener(APP) { answers.add(it) }
        // A null request still reaches the listener, with a null answer.
        helper.getSelfHandledInAppData(sdk, null)
        helper.getSelfHandledInAppDataForApp(APP, InAppDataRequest(app))
        idle()
        assertEquals(listOf(null, "sh_welcome"), answers.map { it?.campaignPath?.campaignId })
        // After the listener is cleared, the next request adds nothing, so the count stays at 2.
        helper.setSelfHandledListener(APP, null)
        helper.getSelfHandledInAppDataForApp(APP, InAppDataRequest(app))
        idle()
        assertEquals(2, answers.size)
    }

    @Test
    fun shownSelfHandledCountsTellsListenersAndSendsStats() {
        sync()
        val shown = mutableListOf<String>()
        helper.addListener(APP) { shown.add(it.campaign.campaignId) }
        // Showing the campaign raises its showCount, stamps lastShowTime and notifies listeners
        // added for APP.
        helper.showSelfHandledInApp(app, InAppMessageData(SelfHandledCampaignPayload("sh_welcome", "Welcome offer", 30, null, CampaignType.HTML, "{}")))
        idle()
        assertEquals(listOf("sh_welcome"), shown)
        assertEquals(1L, repo.getCampaignById("sh_welcome")!!.state.showCount)
        assertTrue(repo.getGlobalState().lastShowTime > 0)
        // After a show, the 900 global delay from the sync blocks every self-handled campaign. The
        // blocked check is later reported as EVL_GLOBAL_DELAY.
        assertNull(selfHandled())
        // The second sync uploads both the impression stats and the failure stats collected so
        // far.
        sync()
        val impression = calls("$LIVE/stats").single()
        val batch = server.stats.getValue(impression.headers.getValue("moe-inapp-batch-id"))
        // The server keeps each impression batch under its batch-id header, and the first element
        // of the stored pair is 1.
        assertEquals(1, batch.first)
        assertTrue(batch.second.toString().contains("\"campaign_id\":\"sh_welcome\""))
        val failures = JSONObject(JSONObject(calls("$LIVE/v2/stats").single().body).getJSONObject("stats").toString())
        assertTrue(failures.getJSONObject("sh_welcome").has("EVL_GLOBAL_DELAY"))
    }

    @Test
    fun testCampaignTextsSessionAndEvents() {
        sync()
        val payload = (repo.fetchTestCampaign("test_sh") as ApiSuccess).result as SelfHandledCampaignPayload
        assertEquals("""{"test":true}""", payload.customPayload)
        // Unknown ids and campaigns that can't be built give different failure texts.
        assertEquals("Campaign nope not found.", (repo.fetchTestCampaign("nope") as ApiFailure).data)
        assertEquals("Could not reach Contoso Server.\n Please try again or contact Contoso Support.", (repo.fetchTestCampaign("test_unbuilt") as ApiFailure).data)
        // The test campaign meta stored by the fetch above goes out as test_data on the next sync.
        sync()
        assertEquals("test_sh", JSONObject(calls(LIVE).last().body).getJSONObject("test_data").getString("campaign_id"))
        assertEquals("test_sh", getTestInAppCampaign(repo, repo.getTestInAppMeta(), CampaignMapper())!!.campaignId)
        assertTrue(repo.uploadTestInAppEvents(mapOf("events" to JsonPrimitive("opened")), JsonObject(emptyMap())) is ApiSuccess)
        val call = backend.calls.last { it.path == "v3/campaigns/inapp/test/events" }
        assertEquals("opened", JSONObject(call.body).getString("events"))
        // The server stores uploaded test events under the batch-id header of the call.
        assertTrue(server.testEvents.containsKey(call.headers.getValue("moe-inapp-batch-id")))
    }

    @Test
    fun queryStringLeavesOutTvDeviceTypeAndUnknownOsType() {
        val base = ApiRequestFactory.getAppContext(app, sdk)
        // Builds an AppContext with the chosen device type and OS type, and asserts that each
        // fetch returns SuccessResponse.
        fun fetch(type: DeviceType, osType: String?) = ApiManager(sdk, emptyMap()).fetchCampaignPayload(CampaignRequest(
            AppContext(base.uniqueId, base.sdkVersion, PlatformInfo("ANDROID", osType), type, null, base.queryParams),
            "sh_cart", null, " ", emptyList(), null, JsonObject(emptyMap()))).also { assertTrue(it is SuccessResponse) }
        fetch(DeviceType.TV, "tv")
        fetch(DeviceType.TABLET, null)
        // Destructuring takes the two calls in the order they were sent, TV first.
        val (tv, tablet) = calls("$LIVE/sh_cart").map { it.query }
        assertEquals("tv", tv["moe_os_type"])
        // TV is left out of device_type but still sends moe_os_type. A null OS type leaves
        // moe_os_type out.
        assertFalse(tv.containsKey("device_type") || tablet.containsKey("moe_os_type"))
        assertEquals("TABLET", tablet["device_type"])
    }

    @Test
    fun parserMapsErrorsAndSkipsMalformedCampaigns() {
        val parser = ResponseParser(sdk)
        assertEquals(NO_NET, (parser.parseCampaignPayloadResponse(ErrorResponse(-100, "")) as ApiFailure).data)
        assertEquals(NO_NET, (parser.parseCampaignPayloadResponse(ErrorResponse(302, "")) as ApiFailure).data)
        // For other error codes, the description in the JSON body becomes the failure text.
        assertEquals("gone", (parser.parseCampaignPayloadResponse(ErrorResponse(410, """{"description":"gone"}""")) as ApiFailure).data)
        assertEquals(CampaignErrorInfo(503, "x", false), (parser.parseCampaignResponse(ErrorResponse(503, "x")) as ApiFailure).data)
        val web = """{"inapp_type":"WEB"}"""
        // A 200 body with inapp_type WEB is still a failure. It keeps the code and the body, and
        // its flag is true.
        assertEquals(CampaignErrorInfo(200, web, true), (parser.parseCampaignResponse(SuccessResponse(web)) as ApiFailure).data)
        val item = """{"campaign_id":"a","campaign_name":"A","template_type":"POP_UP","inapp_type":"HTML","expiry_time":1}"""
        val sync = JSONObject("""{"campaigns":[$item,{"campaign_id":"b"},$item],"min_delay_btw_inapps":5}""")
        // Of the three items, the middle one lacks required fields and is dropped. The two
        // identical copies are both kept, so the count is 2.
        assertEquals(2, parser.parseSyncResponse(sync).campaigns.size)
        // The response has no sync interval key, so the interval comes out as -1.
        assertEquals(-1L, parser.parseSyncResponse(sync).syncInterval)
        // An empty body throws instead of returning an empty result.
        assertTrue(runCatching { parser.parseSyncResponseBody(SuccessResponse("{}")) }.isFailure)
    }

    @Test
    fun validatorAppliesRulesInOrder() {
        val validator = CampaignValidator(sdk)
        // now is 10,000,000 ms. GlobalState takes its two delay values first and the current time
        // last.
        val now = 10_000_000L
        fun check(meta: String, contexts: Set<String> = emptySet(), global: GlobalState = GlobalState(0, 0, now), orientation: Int = 1) =
            validator.evaluateCampaign(campaign(meta), contexts, "Home", global, orientation, DeviceType.MOBILE, app)
        // Expiry is checked first, so an expired campaign fails on that even when other fields
        // would pass.
        assertEquals(ValidationResult.EXPIRED, check(""""priority":1,"expiry_time":1"""))
        // Orientation 1 fails a landscape-only campaign, and orientation 2 passes it.
        assertEquals(ValidationResult.INVALID_ORIENTATION, check(""""orientations":["landscape"]"""))
        assertEquals(ValidationResult.SUCCESS, check(""""orientations":["landscape"]""", orientation = 2))
        assertEquals(ValidationResult.INVALID_SCREEN, check(""""display_control":{"rules":{"screen_name":"Cart"}}"""))
        // None of the active contexts match the required "cart", so the campaign is rejected.
        assertEquals(ValidationResult.INVALID_CONTEXT, check(""""display_control":{"rules":{"contexts":["cart"]}}""", setOf("home")))
        assertEquals(ValidationResult.SUCCESS, check(""""display_control":{"rules":{"screen_name":"Home","contexts":["cart"]}}""", setOf("cart")))
        // Last show 59,000 ms ago is 59 s, which is under the 60 s delay, so GLOBAL_DELAY. At
        // exactly 60,000 ms it passes, so the limit is inclusive.
        assertEquals(ValidationResult.GLOBAL_DELAY, check(""""priority":1""", global = GlobalState(60, now - 59_000, now)))
        assertEquals(ValidationResult.SUCCESS, check(""""priority":1""", global = GlobalState(60, now - 60_000, now)))
        // The campaign was shown once, 59 s ago, and has a 60 s minimum delay.
        fun shown(maxTimes: Int) = validator.evaluateCampaign(
            campaign(""""display_control":{"max_times":$maxTimes,"min_delay":60}""", CampaignState(1, now - 59_000)),
            emptySet(), "Home", GlobalState(0, 0, now), 1, DeviceType.MOBILE, app)
        assertEquals(ValidationResult.MAX_COUNT, shown(1))
        // With max_times 1 the count limit trips before the delay check. With max_times 2 the 59 s
        // gap fails the 60 s min_delay.
        assertEquals(ValidationResult.CAMPAIGN_DELAY, shown(2))
    }

    @Test
    fun selfHandledResultShapes() {
        val payload = SelfHandledCampaignPayload("c", "n", 5, null, CampaignType.HTML, "{}")
        val other = SelfHandledCampaignPayload("x", "n", 5, null, CampaignType.NATIVE, "{}")
        val single = mutableListOf<CampaignData?>()
        // A null second argument gives the callback a null answer.
        onSelfHandledAvailable(sdk, payload, null, { single.add(it) })
        assertNull(single.single())
        val answers = mutableListOf<CampaignsAvailable?>()
        onSelfHandledCampaignsAvailable(sdk, listOf(payload, other, campaign("\"priority\":1")), listOf(campaign("\"priority\":1")), { answers.add(it) })
        onSelfHandledCampaignsAvailable(sdk, listOf(payload), null, { answers.add(it) })
        // The first call keeps only the answer with id "c". A null list gives an empty campaigns
        // list, not a null answer.
        assertEquals(listOf(listOf("c"), emptyList()), answers.map { a -> a!!.campaigns.map { it.campaignPath.campaignId } })
    }
}
