/*
 * Stand-in for the cards endpoints of the engagement SDK's backend: v1/cards/get (sync),
 * v1/cards/user/delete (a user deletes cards) and v1/cards/user (card stats). Cards are seeded
 * from data/cards.json; per user (unique_id) it keeps the deleted card ids, which later syncs leave
 * out and report as deleted, and the stats sent, which later syncs return in the card's user_activity.
 */
package backend

import org.json.JSONArray
import org.json.JSONObject

class CardsEndpoints(private val server: BackendServer) : Endpoints {

    private val seed by lazy { JSONObject(server.readData("cards.json")) }

    /** The published cards by id; a card put here is served like a seeded one. */
    val cards: MutableMap<String, JSONObject> by lazy {
        val array = seed.getJSONArray("cards")
        (0 until array.length()).map { array.getJSONObject(it) }.associateByTo(LinkedHashMap()) { it.getString("id") }
    }
    private val deletedIds = HashMap<String, MutableSet<String>>()
    private val stats = HashMap<String, MutableMap<String, JSONObject>>()

    override fun handle(call: Call): Reply? = synchronized(this) {
        when (call.path) {
            "v1/cards/get" -> sync(JSONObject(call.body))
            "v1/cards/user/delete" -> delete(JSONObject(call.body))
            "v1/cards/user" -> recordStats(JSONObject(call.body))
            else -> null
        }
    }

    /**
     * Cards the user has not deleted that are new to the device, updated, or have stats newer than
     * the device's last sync.
     */
    private fun sync(body: JSONObject): Reply {
        val uniqueId = body.optString("unique_id").ifEmpty { return error(400, "unique_id missing") }
        val lastUpdated = body.optLong("last_updated_time", 0)
        val previous = body.optJSONArray("prev_sync_card_ids").strings()
        val deleted = deletedIds[uniqueId].orEmpty()
        val userStats = stats[uniqueId].orEmpty()
        val answer = JSONArray()
        cards.values.filter { card ->
            val id = card.getString("id")
            id !in deleted && (id !in previous || card.getLong("updated_at") > lastUpdated ||
                (userStats[id]?.getLong("recorded_at") ?: 0) > lastUpdated)
        }.forEach { answer.put(withActivity(it, userStats[it.getString("id")])) }
        val data = JSONObject()
            .put("card_categories", seed.getJSONArray("card_categories"))
            .put("sync_intervals", seed.getJSONObject("sync_intervals"))
            .put("deleted_card_ids", JSONArray(deleted.toList()))
            .put("cards", answer)
            .put("show_all_tab", seed.optBoolean("show_all_tab"))
            .put("accessibility", seed.optJSONObject("accessibility"))
        return Reply(200, JSONObject().put("data", data).toString())
    }

    private fun withActivity(card: JSONObject, stat: JSONObject?): JSONObject {
        if (stat == null) return card
        val activity = JSONObject(card.optJSONObject("user_activity")?.toString() ?: "{}")
        if (stat.optBoolean("clicked")) activity.put("is_clicked", true)
        if (stat.has("impression")) activity.put("first_seen", stat.getLong("impression"))
        if (stat.has("viewed")) activity.put("first_delivered", stat.getLong("viewed"))
        return JSONObject(card.toString()).put("user_activity", activity)
    }

    private fun delete(body: JSONObject): Reply {
        val entries = body.optJSONArray("data") ?: return error(400, "data missing")
        val requested = (0 until entries.length()).map { entries.getJSONObject(it) }
        requested.flatMap { it.optJSONArray("card_ids").strings() }.firstOrNull { it !in cards }
            ?.let { return error(404, "unknown card $it") }
        var count = 0
        requested.forEach { entry ->
            val cardIds = entry.optJSONArray("card_ids").strings()
            entry.optJSONArray("unique_ids").strings().forEach { uniqueId ->
                deletedIds.getOrPut(uniqueId) { LinkedHashSet() }.addAll(cardIds)
                count += cardIds.size
            }
        }
        return Reply(200, JSONObject().put("result", "success").put("deleted", count).toString())
    }

    private fun recordStats(body: JSONObject): Reply {
        val uniqueId = body.optString("unique_id").ifEmpty { return error(400, "unique_id missing") }
        val updates = body.optJSONArray("data") ?: return error(400, "data missing")
        val items = (0 until updates.length()).map { updates.getJSONObject(it) }
        items.firstOrNull { it.optString("campaign_id") !in cards }?.let { return error(404, "unknown card ${it.optString("campaign_id")}") }
        val userStats = stats.getOrPut(uniqueId) { HashMap() }
        items.forEach { item ->
            val stat = userStats.getOrPut(item.getString("campaign_id")) { JSONObject() }
            listOf("viewed", "impression", "open_time", "clicked").filter { item.has(it) && !item.isNull(it) }
                .forEach { stat.put(it, item.get(it)) }
            stat.put("recorded_at", System.currentTimeMillis())
        }
        return Reply(200, JSONObject().put("result", "success").put("recorded", items.size).toString())
    }

    private fun JSONArray?.strings(): Set<String> =
        if (this == null) emptySet() else (0 until length()).mapTo(LinkedHashSet()) { getString(it) }

    private fun error(status: Int, description: String) = Reply(status, JSONObject().put("description", description).toString())
}
