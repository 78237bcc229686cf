/*
 * Serves self-handled in-apps for one instance. Active campaigns with the SELF_HANDLED template
 * are checked for eligibility, and their payloads are fetched with the current activity and
 * contexts. Lookups run as tasks, and the listener is answered even when nothing was found or a
 * step threw. The single listener that fetchData uses is kept apart from the InAppListener
 * collection that is told about shows.
 */
package inapp

import android.content.Context
import com.moengage.inapp.internal.InAppHelper
import core.logger.Logger
import core.model.ApiSuccess
import core.model.SdkInstance
import executor.Task
import inapp.listener.InAppDataRequest
import inapp.listener.InAppListener
import inapp.listener.SelfHandledInAppsListener
import inapp.listener.SelfHandledListener
import inapp.model.CampaignPayload
import inapp.model.InAppMessageData
import inapp.model.SelfHandledCampaignPayload
import inapp.model.campaign.Campaign
import inapp.util.InAppModuleManager
import inapp.util.canShowInApp
import inapp.util.isCampaignEligibleForDisplay
import inapp.util.onSelfHandledAvailable
import inapp.util.onSelfHandledCampaignsAvailable
import java.util.concurrent.CopyOnWriteArrayList
import utils.TimeUtils
import utils.runOnMainThread

/**
 * Self-handled in-apps of one instance: picks the eligible campaigns, fetches their payloads and
 * hands them to the app; keeps the app's self-handled listeners.
 */
internal class SelfHandledManager(private val sdkInstance: SdkInstance) {

    private val tag = "InApp_9.4.0_SelfHandledManager"

    /**
     * Volatile so that a listener set on one thread is seen by fetchData on another; setting it to
     * null makes fetchData log and return.
     */
    @Volatile
    private var listener: SelfHandledListener? = null

    /** Told when an in-app is shown. */
    val listeners: MutableCollection<InAppListener> = CopyOnWriteArrayList()

    fun setListener(listener: SelfHandledListener?) {
        this.listener = listener
    }

    /** Answers the listener set with setListener; a null request has nothing to evaluate and answers null. */
    fun fetchData(request: InAppDataRequest?) {
        // Read once into a local, so a concurrent setListener cannot swap the listener between the
        // check and the call.
        val listener = listener ?: return sdkInstance.logger.log(Logger.LOG_LEVEL_WARN) { "$tag fetchData() : no listener set" }
        // A null request is answered on the main thread without queuing anything.
        if (request == null) return runOnMainThread { listener.onCampaignAvailable(null) }
        getSelfHandledInApp(request.context, listener)
    }

    /** The first eligible self-handled campaign, highest priority first; null when none. */
    fun getSelfHandledInApp(context: Context, listener: SelfHandledListener) {
        // The task is not synchronous, so repeated calls each queue a lookup of their own.
        sdkInstance.taskHandler.submit(Task("INAPP_SELF_HANDLED", false) {
            var campaign: Campaign? = null
            var payload: SelfHandledCampaignPayload? = null
            try {
                if (canShowInApp(context, sdkInstance)) {
                    campaign = selfHandledCampaigns(context).firstOrNull { isCampaignEligibleForDisplay(context, sdkInstance, it, it) }
                    payload = campaign?.let { fetchPayload(context, it) }
                }
            } catch (t: Throwable) {
                sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, t) { "$tag getSelfHandledInApp() : " }
            }
            // Placed after the try so the listener is always answered. Both values are null when
            // display is not allowed, nothing is eligible or the lookup threw; a failed fetch
            // keeps the campaign with a null payload.
            onSelfHandledAvailable(sdkInstance, payload, campaign, listener)
        })
    }

    /** Every eligible self-handled campaign, their payloads fetched in one call. */
    fun getSelfHandledInApps(context: Context, listener: SelfHandledInAppsListener) {
        sdkInstance.taskHandler.submit(Task("INAPP_SELF_HANDLED_ALL", false) {
            var campaigns = emptyList<Campaign>()
            var payloads = emptyList<CampaignPayload>()
            try {
                if (canShowInApp(context, sdkInstance)) {
                    campaigns = selfHandledCampaigns(context).filter { isCampaignEligibleForDisplay(context, sdkInstance, it, it) }
                    // An empty eligible list skips the network call, so the listener receives two
                    // empty lists.
                    if (campaigns.isNotEmpty()) {
                        val result = InAppModuleManager.getRepositoryForInstance(context, sdkInstance)
                            .fetchCampaignsPayload(campaigns, InAppHelper.getCurrentActivityName().orEmpty(), currentContexts())
                        // On a failed fetch, payloads stays empty while campaigns still lists the
                        // eligible ones.
                        @Suppress("UNCHECKED_CAST")
                        if (result is ApiSuccess) payloads = result.result as List<CampaignPayload>
                    }
                }
            } catch (t: Throwable) {
                sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, t) { "$tag getSelfHandledInApps() : " }
            }
            onSelfHandledCampaignsAvailable(sdkInstance, payloads, campaigns, listener)
        })
    }

    /** Counts the show (campaign and global delay) and tells the listeners added with addListener. */
    fun onSelfHandledShown(context: Context, data: InAppMessageData) {
        // The time is taken before queuing, so tasks ahead in the queue do not delay the recorded
        // show time.
        val time = TimeUtils.now()
        sdkInstance.taskHandler.submit(Task("INAPP_SELF_HANDLED_SHOWN", false) {
            InAppModuleManager.getRepositoryForInstance(context, sdkInstance).updateCampaignShown(data.campaign.campaignId, time)
        })
        // Listeners are notified immediately on the main thread without waiting for the show to be
        // saved; the copy-on-write list tolerates additions during iteration.
        listeners.forEach { runOnMainThread { it.onShown(data) } }
    }

    private fun selfHandledCampaigns(context: Context): List<Campaign> =
        InAppModuleManager.getRepositoryForInstance(context, sdkInstance).getActiveCampaigns()
            .filter { it.campaignMeta.templateType == "SELF_HANDLED" }

    /**
     * The activity name may be null here, whereas the multi-campaign path passes an empty string
     * instead.
     */
    private fun fetchPayload(context: Context, campaign: Campaign): SelfHandledCampaignPayload? {
        val result = InAppModuleManager.getRepositoryForInstance(context, sdkInstance)
            .fetchCampaignPayload(campaign, InAppHelper.getCurrentActivityName(), currentContexts())
        sdkInstance.logger.log { "$tag fetchPayload() : ${campaign.campaignId} -> $result" }
        return (result as? ApiSuccess)?.result as? SelfHandledCampaignPayload
    }

    /**
     * Read fresh on every fetch, so contexts set through the controller apply to the next request.
     */
    private fun currentContexts() = InAppModuleManager.getCacheForInstance(sdkInstance).inAppContext
}
