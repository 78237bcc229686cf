/*
 * Request value types for campaign fetches, the meta sync, stats and test events. Most of them
 * pass the caller's AppContext to their superclass and add the fields that each call sends.
 */
package entities

import core.api.AppContext
import core.model.Event
import inapp.data.CampaignContext
import inapp.model.campaign.Campaign
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import testdata.TestData

/** One campaign's payload (live/<id>) or a test campaign (test/<id>). */
internal class CampaignRequest(
    appContext: AppContext,
    val campaignId: String,
    val event: Event?,
    val screenName: String?,
    val contexts: Collection<String>?,
    val campaignContext: CampaignContext?,
    val identifiers: JsonObject
) : AppContext(appContext)

/** Several campaigns' payloads in one call (live/templates). */
internal class CampaignsRequest(
    appContext: AppContext,
    val screenName: String,
    val contexts: Collection<String>,
    val identifiers: JsonObject,
    val campaigns: List<Campaign>
) : AppContext(appContext)

/** The campaign meta sync (live). */
internal class RequestMeta(
    appContext: AppContext,
    val inAppVersion: String,
    val pushOptInStatus: Boolean,
    val testData: TestData?,
    val userSessionAttributes: JsonElement,
    val identifiers: JsonObject
) : AppContext(appContext)

/** One batch of stats; version 2 goes to live/v2/stats. */
internal class CampaignStats(val version: Int, val batchId: String, val stats: JsonElement)

/**
 * Pairs one batch of campaign stats with the in-app version sent along with it.
 */
internal class StatsRequest(appContext: AppContext, val stat: CampaignStats, val inAppVersion: String) : AppContext(appContext)

/**
 * Unlike the other types, this one carries no AppContext; the auth code may be absent, and events
 * are keyed by name.
 */
internal class TestEventsRequest(
    val authCode: String?,
    val batchId: String,
    val events: Map<String, JsonElement>,
    val queryParamsJson: JsonElement,
    val meta: JsonElement
)
