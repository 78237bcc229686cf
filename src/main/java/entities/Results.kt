package entities

import inapp.model.CampaignPayload

/** A failed payload fetch: the status and body, and whether a 200 body failed to parse. */
internal data class CampaignErrorInfo(val code: Int, val body: String, val hasParsingException: Boolean)

internal class SyncResponseData(val campaigns: List<CampaignPayload>, val syncInterval: Long, val minDelayBetweenInApps: Long)
