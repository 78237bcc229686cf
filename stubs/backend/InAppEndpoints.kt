/*
 * Stand-in for the engagement SDK's in-app API (v3/campaigns/inapp/...): campaign metas and
 * payloads come from data/inapp.json; stats (live/stats, live/v2/stats) and test events are
 * recorded by batch id. A user's impressions count against a campaign's display_control.max_times
 * in later meta answers, and a test_data campaign id adds that test campaign to them. Unknown
 * campaigns get a 404 with a description, held campaigns without a payload a 500.
 */
package backend

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class InAppEndpoints(private val server: BackendServer) : Endpoints {

    private val data: JsonObject by lazy { Json.parseToJsonElement(server.readData("inapp.json")).jsonObject }
    private val live by lazy { campaigns("campaigns") }
    private val test by lazy { campaigns("test_campaigns") }

    /** Stat batches by batch id, as sent: version and stats. */
    val stats: MutableMap<String, Pair<Int, JsonElement>> = LinkedHashMap()

    /** Test event batches by batch id, as sent. */
    val testEvents: MutableMap<String, JsonObject> = LinkedHashMap()

    override fun handle(call: Call): Reply? {
        if (call.method != "POST" || !call.path.startsWith(PREFIX)) return null
        val path = call.path.removePrefix(PREFIX)
        val body = if (call.body.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(call.body).jsonObject
        return synchronized(this) {
            when {
                path == "test/events" -> record(call) { testEvents[it] = body; testEvents.size }
                missing(call) != null -> Reply(400, description("missing query parameter ${missing(call)}"))
                path == "live/stats" || path == "live/v2/stats" ->
                    record(call) { stats[it] = (if (path == "live/stats") 1 else 2) to body.getValue("stats"); stats.size }
                path == "live" -> meta(call, body)
                path == "live/templates" -> templates(body)
                path.startsWith("live/") -> payload(live, path.removePrefix("live/"))
                path.startsWith("test/") -> payload(test, path.removePrefix("test/"))
                else -> null
            }
        }
    }

    private fun meta(call: Call, body: JsonObject): Reply {
        val uniqueId = call.query.getValue("unique_id")
        val testId = (body["test_data"] as? JsonObject)?.get("campaign_id")?.jsonPrimitive?.content
        val metas = live.values.map { it.getValue("meta").jsonObject }.filter { meta ->
            val maxTimes = (meta["display_control"] as? JsonObject)?.get("max_times")?.jsonPrimitive?.longOrNull ?: 0
            maxTimes == 0L || impressions(uniqueId, meta.string("campaign_id")) < maxTimes
        } + listOfNotNull(testId?.let { test[it]?.get("meta")?.jsonObject })
        return Reply(200, JsonObject(mapOf(
            "campaigns" to JsonArray(metas),
            "sync_interval" to data.getValue("sync_interval"),
            "min_delay_btw_inapps" to data.getValue("min_delay_btw_inapps")
        )).toString())
    }

    private fun templates(body: JsonObject): Reply {
        val ids = (body["campaigns"] as? JsonArray).orEmpty().map { it.jsonObject.string("campaign_id") }
        val payloads = ids.mapNotNull { id -> live[id]?.get("payload")?.takeIf { it is JsonObject } }
        if (payloads.isEmpty()) return Reply(404, description("none of the campaigns $ids is held"))
        return Reply(200, JsonObject(mapOf("campaigns" to JsonArray(payloads))).toString())
    }

    private fun payload(campaigns: Map<String, JsonObject>, id: String): Reply {
        val campaign = campaigns[id] ?: return Reply(404, description("Campaign $id not found."))
        val payload = campaign["payload"] as? JsonObject ?: return Reply(500, description("no payload held for $id"))
        return Reply(200, payload.toString())
    }

    /** A batch needs its MOE-INAPP-BATCH-ID header; a batch id sent again is kept once. */
    private fun record(call: Call, store: (String) -> Int): Reply {
        val batchId = call.headers["moe-inapp-batch-id"] ?: return Reply(400, description("MOE-INAPP-BATCH-ID header missing"))
        return Reply(200, """{"status":"success","batches":${store(batchId)}}""")
    }

    private fun impressions(uniqueId: String, campaignId: String): Int = calls()
        .filter { it.path == PREFIX + "live/stats" && it.query["unique_id"] == uniqueId }
        .mapNotNull { it.headers["moe-inapp-batch-id"] }
        .distinct()
        .mapNotNull { stats[it]?.second as? JsonObject }
        .sumOf { stat -> (stat["impressions"] as? JsonArray).orEmpty().count { it.jsonObject.string("campaign_id") == campaignId } }

    private fun calls() = synchronized(server.calls) { server.calls.toList() }

    private fun campaigns(key: String): Map<String, JsonObject> =
        (data[key] as? JsonArray).orEmpty().map { it.jsonObject }.associateBy { it.getValue("meta").jsonObject.string("campaign_id") }

    private fun missing(call: Call) = listOf("unique_id", "sdk_ver", "os", "inapp_ver").firstOrNull { call.query[it].isNullOrBlank() }

    private fun description(text: String) = JsonObject(mapOf("description" to JsonPrimitive(text))).toString()

    private fun JsonObject.string(key: String) = getValue(key).jsonPrimitive.content

    private companion object {
        const val PREFIX = "v3/campaigns/inapp/"
    }
}
