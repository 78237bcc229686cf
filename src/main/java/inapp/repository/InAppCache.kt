package inapp.repository

import inapp.model.CampaignPayload
import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory in-app state of one instance.
 */
internal class InAppCache {

    @Volatile
    var inAppContext: Set<String> = emptySet()

    /** Nudge campaigns being built for display. */
    val processingNudgeCampaigns: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Screen name -> nudge campaigns visible on it. */
    val visibleNudgeCampaigns: MutableMap<String, MutableSet<String>> = ConcurrentHashMap()

    /** Campaign id -> payload of every in-app or nudge whose view is on screen. */
    val shownCampaigns: MutableMap<String, CampaignPayload> = ConcurrentHashMap()

    fun addProcessingNudge(campaignId: String) {
        processingNudgeCampaigns.add(campaignId)
    }

    fun removeProcessingNudge(campaignId: String?) {
        campaignId?.let { processingNudgeCampaigns.remove(it) }
    }

    fun addVisibleNudge(campaignId: String, screenName: String) {
        visibleNudgeCampaigns.getOrPut(screenName) { ConcurrentHashMap.newKeySet() }.add(campaignId)
    }

    fun removeVisibleNudge(campaignId: String?, screenName: String?) {
        if (campaignId == null || screenName == null) return
        visibleNudgeCampaigns[screenName]?.remove(campaignId)
        shownCampaigns.remove(campaignId)
    }
}
