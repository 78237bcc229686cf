/*
 * Holds one instance's in-app switches and routes display requests. The meta-synced and blocked
 * flags are volatile fields that are read across threads. Contexts go into the module cache, where
 * payload fetches read them. showInAppAt runs as a task: it picks the synced campaigns at the
 * position, skips those whose group is already in use, and fetches and shows the first eligible
 * payload. The self-handled calls forward to the instance's SelfHandledManager.
 */
package inapp

import android.content.Context
import com.moengage.inapp.internal.InAppHelper
import core.logger.Logger
import core.model.ApiSuccess
import core.model.SdkInstance
import executor.Task
import inapp.listener.SelfHandledInAppsListener
import inapp.listener.SelfHandledListener
import inapp.model.CampaignPayload
import inapp.model.InAppMessageData
import inapp.model.InAppPosition
import inapp.model.campaign.Campaign
import inapp.util.InAppDisplayer
import inapp.util.InAppModuleManager
import inapp.util.canShowInApp
import inapp.util.groupNonIntrusiveNudges
import inapp.util.isCampaignEligibleForDisplay
import inapp.util.isCampaignInActivity
import inapp.util.isCampaignInCache

/**
 * Per-instance in-app state: sync readiness, blocking, contexts and nudge display.
 */
internal class InAppController(private val sdkInstance: SdkInstance) {

    private val tag = "InApp_9.4.0_InAppController"

    /** Set by the campaign meta sync once the campaigns are stored. */
    @Volatile
    var isMetaSynced = false

    @Volatile
    private var isInAppBlocked = false

    /**
     * True only once a meta sync has stored the campaigns; writes to isMetaSynced from outside,
     * such as a data clear, reset it.
     */
    fun isInAppReady(): Boolean = isMetaSynced

    fun isInAppBlocked(): Boolean = isInAppBlocked

    fun setInAppBlocked(blocked: Boolean) {
        sdkInstance.logger.log { "$tag setInAppBlocked() : $blocked" }
        isInAppBlocked = blocked
    }

    fun setContexts(contexts: Set<String>) {
        sdkInstance.logger.log { "$tag setContexts() : $contexts" }
        // Replaces the previous set outright; later payload fetches read the value the cache holds
        // at request time.
        InAppModuleManager.getCacheForInstance(sdkInstance).inAppContext = contexts
    }

    fun dismissNudge(context: Context) {
        sdkInstance.logger.log { "$tag dismissNudge() : " }
        // Without a current activity there is nothing to dismiss, so the call returns quietly.
        val activityName = InAppHelper.getCurrentActivityName() ?: return
        InAppDisplayer.dismissNudges(sdkInstance, activityName)
    }

    /**
     * Shows the first eligible synced nudge for the position on the current screen; a group
     * shows one of its nudges at a time.
     */
    fun showInAppAt(context: Context, position: InAppPosition) {
        sdkInstance.taskHandler.submit(Task("INAPP_SHOW_AT_POSITION", false) {
            sdkInstance.logger.log { "$tag showInAppAt() : $position" }
            // return@Task leaves only this task's block; the worker moves on to the next queued
            // task.
            val screenName = InAppHelper.getCurrentActivityName() ?: return@Task
            // Checks the general display rules first, then that no nudge already occupies this
            // position on the current screen.
            if (!canShowInApp(context, sdkInstance) || !InAppHelper.isNudgePositionFree(position, screenName)) return@Task
            val cache = InAppModuleManager.getCacheForInstance(sdkInstance)
            val repository = InAppModuleManager.getRepositoryForInstance(context, sdkInstance)
            val nudges = repository.getActiveCampaigns().filter { it.campaignMeta.position == position }
            val groups = groupNonIntrusiveNudges(nudges)
            val inUse = { campaign: Campaign ->
                isCampaignInActivity(cache, screenName, campaign.campaignId) || isCampaignInCache(cache, campaign.campaignId)
            }
            // A nudge in a group qualifies only if no member of its group is in this activity or
            // in the cache. Without a group entry, only its own state counts. For example, if A in
            // group g is showing, B in g is skipped even though B itself is free.
            val campaign = nudges.firstOrNull { nudge ->
                (groups[nudge.campaignMeta.groupId]?.none(inUse) ?: !inUse(nudge)) &&
                    isCampaignEligibleForDisplay(context, sdkInstance, nudge, nudge)
            } ?: return@Task
            // Fetched with the cache's current contexts. A failed result, or a payload of another
            // type, goes to the error log instead.
            val result = repository.fetchCampaignPayload(campaign, screenName, cache.inAppContext)
            val payload = (result as? ApiSuccess)?.result as? CampaignPayload
            if (payload != null) {
                InAppDisplayer.showNudge(context, sdkInstance, payload)
            } else {
                sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR) { "$tag showInAppAt() : no payload for ${campaign.campaignId}" }
            }
        })
    }

    fun getSelfHandledInApp(context: Context, listener: SelfHandledListener) =
        InAppModuleManager.getSelfHandledManager(sdkInstance).getSelfHandledInApp(context, listener)

    fun getSelfHandledInApps(context: Context, listener: SelfHandledInAppsListener) =
        InAppModuleManager.getSelfHandledManager(sdkInstance).getSelfHandledInApps(context, listener)

    fun showSelfHandledInApp(context: Context, data: InAppMessageData) =
        InAppModuleManager.getSelfHandledManager(sdkInstance).onSelfHandledShown(context, data)
}
