/*
 * Shows and removes HTML in-apps and nudges for an SDK instance. showInApp and showNudge check the
 * payload type and the block flag, then build the view in a background task. On the main thread,
 * addToActivity attaches the view to the content FrameLayout, records the campaign in the cache's
 * shownCampaigns, notifies the self-handled manager and tracks the show. For nudges, the position
 * and campaign are reserved as processing before the task starts. Afterwards they are marked
 * visible only if the view was added, and the processing marks are released in every case.
 * removeInApp, dismissNudges and onConfigurationChanged undo this: the view is detached on the
 * main thread and the cache entries are dropped.
 */
package inapp.util

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.moengage.inapp.internal.InAppHelper
import core.logger.Logger
import core.model.SdkInstance
import executor.Task
import inapp.engine.HtmlInAppViewEngine
import inapp.engine.HtmlNudgeViewEngine
import inapp.model.CampaignPayload
import inapp.model.InAppMessageData
import inapp.repository.CampaignMapper
import inapp.tracker.InAppTracker
import model.HtmlPayload
import model.NudgePayload
import model.ViewCreationMeta
import utils.runOnMainThread

/**
 * Builds an in-app's view off the main thread and adds it to the activity in front; removes it
 * again on dismissal or when the screen turns to an orientation its campaign does not support.
 */
internal object InAppDisplayer {

    private const val tag = "InApp_9.4.0_InAppDisplayer"

    fun showInApp(context: Context, sdkInstance: SdkInstance, campaign: CampaignPayload, trigger: Int) {
        sdkInstance.logger.log { "$tag showInApp() : ${campaign.campaignId}, trigger: $trigger" }
        // Anything other than an HtmlPayload is logged and ignored.
        val payload = campaign as? HtmlPayload
        if (payload == null) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR) { "$tag showInApp() : only HTML in-apps have a view, not $campaign" }
            return
        }
        if (isBlocked(sdkInstance)) return
        sdkInstance.taskHandler.submit(Task("INAPP_SHOW_INAPP", false) {
            val view = HtmlInAppViewEngine(context, sdkInstance, payload, getViewCreationMeta(context)).createInAppView()
            // For a full in-app no reservation was made, so a null view just means nothing is
            // shown.
            if (view != null) runOnMainThread { addToActivity(sdkInstance, view, payload) }
        })
    }

    fun showNudge(context: Context, sdkInstance: SdkInstance, campaign: CampaignPayload) {
        sdkInstance.logger.log { "$tag showNudge() : ${campaign.campaignId}" }
        val payload = campaign as? NudgePayload
        if (payload == null) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR) { "$tag showNudge() : not a nudge: $campaign" }
            return
        }
        val screenName = InAppHelper.getCurrentActivityName()
        // A null screen name means there is no activity in front, so the nudge is dropped without
        // logging.
        if (screenName == null || isBlocked(sdkInstance)) return
        val cache = InAppModuleManager.getCacheForInstance(sdkInstance)
        val campaignId = payload.campaignId
        // One nudge per position and screen, and a campaign only once.
        if (!InAppHelper.isNudgePositionFree(payload.position, screenName) || isCampaignInCache(cache, campaignId) ||
            isCampaignInActivity(cache, screenName, campaignId)
        ) {
            sdkInstance.logger.log { "$tag showNudge() : ${payload.position} or $campaignId already in use on $screenName" }
            return
        }
        // Reserved before the background task, so a second showNudge for the same position, screen
        // or campaign fails the checks above while this view is still being built.
        InAppHelper.addProcessingNudgePosition(payload.position, screenName)
        cache.addProcessingNudge(campaignId)
        sdkInstance.taskHandler.submit(Task("INAPP_SHOW_NUDGE", false) {
            // A failed build is treated like a null view, so the reservations below are still
            // released.
            val view = try {
                HtmlNudgeViewEngine(context, sdkInstance, payload, getViewCreationMeta(context)).createInAppView()
            } catch (t: Throwable) {
                sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, t) { "$tag showNudge() : " }
                null
            }
            // The processing marks are released whether or not the view was attached. If the view
            // was added, the visible marks replace them; otherwise the position and campaign are
            // free again.
            runOnMainThread {
                if (view != null && addToActivity(sdkInstance, view, payload)) {
                    InAppHelper.addVisibleNudgePosition(payload.position, screenName)
                    cache.addVisibleNudge(campaignId, screenName)
                }
                InAppHelper.removeProcessingNudgePosition(payload.position, screenName)
                cache.removeProcessingNudge(campaignId)
            }
        })
    }

    /** Removes every nudge visible on the screen (by default the activity in front's). */
    fun dismissNudges(sdkInstance: SdkInstance, screenName: String, screen: Activity? = InAppHelper.getCurrentActivity()) {
        // Without an activity there is no view to detach, and the cache is left untouched.
        val activity = screen ?: return
        val cache = InAppModuleManager.getCacheForInstance(sdkInstance)
        // A copy of the screen's set is iterated because removeInApp updates the nudge cache. A
        // visible campaign missing from shownCampaigns is skipped.
        cache.visibleNudgeCampaigns[screenName]?.toList()?.forEach { campaignId ->
            cache.shownCampaigns[campaignId]?.let { removeInApp(sdkInstance, activity, null, it) }
        }
    }

    /** Takes the in-app's view (found by its container id when null) off the screen and out of the cache. */
    fun removeInApp(sdkInstance: SdkInstance, activity: Activity, view: View?, payload: CampaignPayload) {
        sdkInstance.logger.log { "$tag removeInApp() : ${payload.campaignId}" }
        runOnMainThread {
            // With no view given, the view is looked up by containerIdOf. If nothing is found,
            // nothing is removed.
            val inAppView = view ?: activity.findViewById(containerIdOf(payload))
            (inAppView?.parent as? ViewGroup)?.removeView(inAppView)
        }
        if (payload is NudgePayload) {
            // Nudges are tracked per screen under the activity's class name. The cache is updated
            // at once on the caller's thread, while the view removal above is posted to the main
            // thread.
            removeProcessingAndVisibleNudgeFromCache(sdkInstance, payload.position, payload.campaignId, activity.javaClass.name)
        } else {
            InAppModuleManager.getCacheForInstance(sdkInstance).shownCampaigns.remove(payload.campaignId)
        }
    }

    /** Removes each shown in-app whose campaign does not support the screen's new orientation. */
    fun onConfigurationChanged(sdkInstance: SdkInstance) {
        val activity = InAppHelper.getCurrentActivity() ?: return
        val orientation = getDeviceOrientation(activity)
        val repository = InAppModuleManager.getRepositoryForInstance(activity, sdkInstance)
        // A snapshot is taken because removeInApp deletes entries from shownCampaigns during the
        // loop.
        InAppModuleManager.getCacheForInstance(sdkInstance).shownCampaigns.values.toList().forEach { payload ->
            val campaign = repository.getCampaignById(payload.campaignId)?.let { CampaignMapper().toCampaign(it) }
            // A campaign no longer in the repository is kept on screen, since its orientations
            // cannot be checked.
            if (campaign != null && !isSupportedOrientation(orientation, campaign.campaignMeta.supportedOrientations)) {
                sdkInstance.logger.log { "$tag onConfigurationChanged() : ${payload.campaignId} not shown in $orientation" }
                removeInApp(sdkInstance, activity, null, payload)
            }
        }
    }

    /**
     * A nudge carries its own container id; for other payloads the id is derived by the helper.
     */
    fun containerIdOf(payload: CampaignPayload): Int =
        if (payload is NudgePayload) payload.containerId else getContainerIdFromCampaignPayload(payload)

    private fun addToActivity(sdkInstance: SdkInstance, view: View, payload: CampaignPayload): Boolean {
        val activity = InAppHelper.getCurrentActivity() ?: return false
        val root = activity.findViewById<FrameLayout>(android.R.id.content) ?: return false
        // A view with the same id already under the content root stops the add. The method returns
        // false, so a nudge is not marked visible.
        if (root.findViewById<View>(view.id) != null) {
            sdkInstance.logger.log { "$tag addToActivity() : a view with id ${view.id} is already shown" }
            return false
        }
        root.addView(view)
        // Keyed by campaign id, so showing the same campaign again replaces its entry.
        InAppModuleManager.getCacheForInstance(sdkInstance).shownCampaigns[payload.campaignId] = payload
        InAppModuleManager.getSelfHandledManager(sdkInstance).onSelfHandledShown(activity, InAppMessageData(payload))
        InAppTracker.trackShown(sdkInstance, payload.campaignId)
        requestAccessibilityFocus(view, payload)
        sdkInstance.logger.log { "$tag addToActivity() : ${payload.campaignId} shown on ${activity.javaClass.name}" }
        return true
    }

    /**
     * also() returns the flag unchanged; the block only logs when in-apps are blocked.
     */
    private fun isBlocked(sdkInstance: SdkInstance): Boolean =
        InAppModuleManager.getInAppController(sdkInstance).isInAppBlocked().also { blocked ->
            if (blocked) sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR) { "$tag isBlocked() : in-apps are blocked" }
        }

    private fun getViewCreationMeta(context: Context): ViewCreationMeta {
        val dimensions = getDeviceDimensions(context)
        return ViewCreationMeta(dimensions.screenSize, dimensions.statusBarHeight, dimensions.navigationBarHeight)
    }
}
