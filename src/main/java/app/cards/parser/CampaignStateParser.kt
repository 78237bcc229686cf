/*
 * Converts a card's CampaignState to and from JSON, and does the same for SyncInterval.
 * SyncInterval's four values are keyed by KEYS, in an order that the reader and the writer share.
 */
package app.cards.parser

import cards.model.SyncInterval
import cards.state.CampaignState
import org.json.JSONObject

/**
 * JSON forms of a card's campaign state and of the sync intervals (the server's sync_intervals and
 * the stored copy share one form, in milliseconds).
 */
internal object CampaignStateParser {

    /**
     * All fields but click_time are required, and getLong or getBoolean throws JSONException when
     * one is absent. A missing click_time reads as -1, the not-clicked value.
     */
    fun fromJson(json: JSONObject) = CampaignState(
        json.getLong("show_count"),
        json.getBoolean("is_clicked"),
        json.getLong("first_seen"),
        json.getLong("first_delivered"),
        json.getLong("total_show_count"),
        json.optLong("click_time", -1L)
    )

    fun toJson(state: CampaignState): JSONObject = JSONObject()
        .put("show_count", state.showCount)
        .put("is_clicked", state.isClicked)
        .put("first_seen", state.firstSeen)
        .put("first_delivered", state.firstDelivered)
        .put("total_show_count", state.totalShowCount)
        .put("click_time", state.clickTime)

    /**
     * App open and inbox open get 15 minutes (900000 ms), pull to refresh gets 1 minute (60000
     * ms), and immediate gets 0.
     */
    fun defaultSyncInterval() = SyncInterval(15 * 60_000L, 15 * 60_000L, 60_000L, 0L)

    /**
     * Null when a key is missing.
     */
    fun parseSyncInterval(json: JSONObject): SyncInterval? {
        // Checking every key first means a partial object yields null rather than a JSONException.
        // A key that is present but not numeric still throws.
        if (KEYS.any { !json.has(it) }) return null
        return SyncInterval(json.getLong(KEYS[0]), json.getLong(KEYS[1]), json.getLong(KEYS[2]), json.getLong(KEYS[3]))
    }

    fun syncIntervalToJson(syncInterval: SyncInterval): JSONObject = JSONObject()
        .put(KEYS[0], syncInterval.appOpen())
        .put(KEYS[1], syncInterval.inboxOpen())
        .put(KEYS[2], syncInterval.pullToRefresh())
        .put(KEYS[3], syncInterval.immediate())

    /**
     * The index order must match the SyncInterval constructor: app open, inbox open, pull to
     * refresh, immediate.
     */
    private val KEYS = arrayOf("app_open", "inbox_open", "pull_to_refresh", "immediate")
}
