/*
 * Routes in-app requests from callers to the matching SDK instance. Each public method first
 * resolves an SdkInstance by app id, by workspace id or as the default instance. It then hands the
 * work to that instance's controller, self-handled manager, displayer or tracker, all obtained
 * through InAppModuleManager. When no instance is found, most methods return quietly, some log,
 * and the self-handled fetches still answer their listener with null. Display paths check
 * isModuleEnabled before acting. Context changes update the controller first and then record a
 * tracking event.
 */
package inapp

import android.content.Context
import core.SdkInstanceManager
import core.event.InAppEvent
import core.logger.Logger
import core.model.SdkInstance
import inapp.listener.InAppDataRequest
import inapp.listener.InAppListener
import inapp.listener.SelfHandledInAppsListener
import inapp.listener.SelfHandledListener
import inapp.model.InAppMessageData
import inapp.model.InAppPosition
import inapp.tracker.InAppTracker
import inapp.util.InAppDisplayer
import inapp.util.InAppModuleManager
import inapp.util.createActivityContext
import inapp.util.isModuleEnabled
import utils.JsonUtils

/**
 * Class to help in in-app functionality
 */
internal class InAppHelper private constructor() {
    /**
     * Creates the helper lazily with double-checked locking. The outer null check skips the lock
     * once the helper exists. The inner check stops two threads that both saw null from each
     * building a helper.
     */
    companion object {
        private var instance: InAppHelper? = null

        fun getInstance(): InAppHelper =
            instance ?: synchronized(InAppHelper::class.java) {
                instance ?: InAppHelper().also { instance = it }
            }
    }

    private val tag: String = "InApp_9.4.0_MoEInAppHelper"

    /**
     * Dismisses the nudge being shown
     * @param context
     * @param appId
     */
    fun dismissNudge(context: Context, appId: String) {
        // With no instance for this app id the call only logs and returns, so no nudge is
        // dismissed.
        val instance = SdkInstanceManager.getInstanceForApp(appId)
        if (instance == null) {
            Logger.print { "$tag showInApp() : Instance not initialised, cannot process further" }
            return
        }
        dismissNudge(instance, context)
    }

    private fun dismissNudge(instance: SdkInstance, context: Context) {
        InAppModuleManager.getInAppController(instance).dismissNudge(context)
    }

    /**
     * Returns without any log or event when the app id has no instance.
     */
    internal fun setContextsForApp(contexts: Set<String>, appId: String) {
        val instance = SdkInstanceManager.getInstanceForApp(appId) ?: return
        setContexts(instance, contexts)
    }

    /**
     * Contexts are stored on the controller before CONTEXT_SET is tracked, so the activity-context
     * attributes are captured after the new contexts are in place.
     */
    private fun setContexts(instance: SdkInstance, contexts: Set<String>) {
        InAppModuleManager.getInAppController(instance).setContexts(contexts)
        InAppTracker.trackEvent(
            instance,
            InAppEvent(
                "CONTEXT_SET",
                attributes = createActivityContext(instance)
            )
        )
    }

    internal fun resetContexts(appId: String) {
        val instance = SdkInstanceManager.getInstanceForApp(appId) ?: return
        resetContextsInternal(instance)
    }

    /**
     * A reset goes through the same setContexts call with an empty set rather than a separate
     * clear path, then tracks CONTEXT_RESET instead of CONTEXT_SET.
     */
    private fun resetContextsInternal(sdkInstance: SdkInstance) {
        InAppModuleManager.getInAppController(sdkInstance).setContexts(setOf())
        InAppTracker.trackEvent(
            sdkInstance,
            InAppEvent(
                "CONTEXT_RESET",
                attributes = createActivityContext(sdkInstance)
            )
        )
    }

    /**
     * Always uses the default instance, not an app id, and does nothing when there is none.
     */
    internal fun showNudge(context: Context, data: InAppMessageData) {
        val instance = SdkInstanceManager.getDefaultInstance() ?: return
        showNudgeInternal(context, instance, data)
    }

    private fun showNudgeInternal(
        context: Context,
        sdkInstance: SdkInstance,
        inAppData: InAppMessageData
    ) {
        // The try block covers both the enabled check and the display, so any Exception from
        // either is logged at error level and never reaches the caller. showInAppInternal below
        // has no such guard.
        try {
            if (!isModuleEnabled(context, sdkInstance)) {
                return
            }
            InAppDisplayer.showNudge(context, sdkInstance, inAppData.campaign)
        } catch (e: Exception) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, e) { "$tag selfHandledDismissed() : " }
        }
    }

    fun showInApp(context: Context, data: InAppMessageData, trigger: Int) {
        val instance = SdkInstanceManager.getDefaultInstance() ?: return
        showInAppInternal(context, instance, data, trigger)
    }

    private fun showInAppInternal(
        context: Context,
        sdkInstance: SdkInstance,
        inAppData: InAppMessageData,
        trigger: Int
    ) {
        // When the module is disabled for this instance, nothing is shown and the trigger value is
        // ignored.
        if (!isModuleEnabled(context, sdkInstance)) {
            return
        }

        InAppDisplayer.showInApp(context, sdkInstance, inAppData.campaign, trigger)
    }

    /**
     * Method to set an instance of [SelfHandledListener] to listen to lifecycle events of an
     * in-app message.
     *
     * @param appId
     * @param selfHandledListener An instance of [SelfHandledListener]
     */
    fun setSelfHandledListener(appId: String, selfHandledListener: SelfHandledListener?) {
        val instance = SdkInstanceManager.getInstanceForApp(appId) ?: return
        setSelfHandledListenerInternal(instance, selfHandledListener)
    }

    /**
     * A null listener is passed to the self-handled manager unchanged.
     */
    private fun setSelfHandledListenerInternal(
        sdkInstance: SdkInstance,
        selfHandledListener: SelfHandledListener?
    ) {
        sdkInstance.logger.log { "$tag setSelfHandledListener() : Setting self handled listener" }
        InAppModuleManager.getSelfHandledManager(sdkInstance).setListener(selfHandledListener)
    }

    /**
     * Method to add a listener for lifecycle events of a self handled in-app message.
     *
     * @param appId
     * @param listener An instance of [InAppListener]
     */
    fun addListener(appId: String, listener: InAppListener) {
        val instance = SdkInstanceManager.getInstanceForApp(appId) ?: return
        addListenerInternal(instance, listener)
    }

    private fun addListenerInternal(instance: SdkInstance, inAppListener: InAppListener) {
        // The listener is added straight to the manager's listeners collection, with no check for
        // whether it is already present.
        InAppModuleManager.getSelfHandledManager(instance).listeners.add(inAppListener)
    }

    /**
     * Method to get a self handled in-app message through an instance of [SelfHandledListener].
     *
     * @param context
     * @param appId
     * @param listener An instance of [SelfHandledListener]
     */
    fun getSelfHandledInApp(
        context: Context,
        appId: String,
        listener: SelfHandledListener
    ) {
        // A missing instance still produces exactly one callback, onCampaignAvailable(null), run
        // through JsonUtils.execute, so the caller is always answered.
        val instance = SdkInstanceManager.getInstanceForApp(appId)
        if (instance == null) {
            Logger.print(Logger.LOG_LEVEL_ERROR) { "$tag getSelfHandledInApp() : Instance not found" }
            JsonUtils.execute { listener.onCampaignAvailable(null) }
            return
        }
        getSelfHandledInAppInternal(instance, context, listener)
    }

    internal fun getSelfHandledInAppData(
        sdkInstance: SdkInstance,
        request: InAppDataRequest?
    ) {
        InAppModuleManager.getSelfHandledManager(sdkInstance).fetchData(request)
    }

    /**
     * Resolves the instance by app id and returns silently if none exists. A null request is
     * forwarded as-is to fetchData.
     */
    internal fun getSelfHandledInAppDataForApp(
        appId: String,
        request: InAppDataRequest?
    ) {
        val instance = SdkInstanceManager.getInstanceForApp(appId) ?: return
        getSelfHandledInAppData(instance, request)
    }

    private fun getSelfHandledInAppInternal(
        sdkInstance: SdkInstance,
        context: Context,
        selfHandledListener: SelfHandledListener
    ) {
        sdkInstance.logger.log { "$tag getSelfHandledInApp() : " }
        InAppModuleManager.getInAppController(sdkInstance).getSelfHandledInApp(context, selfHandledListener)
    }

    /**
     * Method to get self handled in-app messages through an instance of
     * [SelfHandledInAppsListener].
     *
     * @param context
     * @param workspaceId
     * @param listener An instance of [SelfHandledInAppsListener]
     */
    fun getSelfHandledInApps(
        context: Context,
        workspaceId: String,
        listener: SelfHandledInAppsListener
    ) {
        // Follows the same pattern as getSelfHandledInApp, but the fallback answer is
        // onCampaignsAvailable(null) on the plural listener.
        val instance = SdkInstanceManager.getInstanceForApp(workspaceId)
        if (instance == null) {
            Logger.print(Logger.LOG_LEVEL_ERROR) { "$tag getSelfHandledInApps() : Instance not found" }
            JsonUtils.execute { listener.onCampaignsAvailable(null) }
            return
        }
        getSelfHandledInAppsInternal(instance, context, listener)
    }

    private fun getSelfHandledInAppsInternal(
        sdkInstance: SdkInstance,
        context: Context,
        selfHandledListener: SelfHandledInAppsListener
    ) {
        sdkInstance.logger.log { "$tag getSelfHandledInApps() : " }
        InAppModuleManager.getInAppController(sdkInstance).getSelfHandledInApps(context, selfHandledListener)
    }

    fun showSelfHandledInApp(context: Context, data: InAppMessageData) {
        val instance = SdkInstanceManager.getDefaultInstance() ?: return
        showSelfHandledInAppInternal(context, instance, data)
    }

    private fun showSelfHandledInAppInternal(
        context: Context,
        sdkInstance: SdkInstance,
        inAppData: InAppMessageData
    ) {
        // A disabled module means the campaign is neither shown nor tracked. The shown event is
        // recorded only after the controller call returns, keyed by the campaign's id.
        if (!isModuleEnabled(context, sdkInstance)) {
            return
        }
        InAppModuleManager.getInAppController(sdkInstance)
            .showSelfHandledInApp(context, inAppData)
        InAppTracker.trackShown(sdkInstance, inAppData.campaign.campaignId)
    }

    fun resetInAppModule() {
        // Only raises the registry's reset flag; the module drops its state when it next starts.
        InAppModuleManager.isReset = true
    }

    /**
     * A null workspaceId is passed straight to getInstanceForWorkspace. A null result is logged
     * and the call returns without showing anything.
     */
    fun showInAppAt(context: Context, inAppPosition: InAppPosition, workspaceId: String?) {
        val instance = SdkInstanceManager.getInstanceForWorkspace(workspaceId)
        if (instance == null) {
            Logger.print {
                "$tag showNudge() : Instance not initialised, cannot process further"
            }
            return
        }

        showInAppInternalAt(instance, context, inAppPosition)
    }

    private fun showInAppInternalAt(
        instance: SdkInstance,
        context: Context,
        position: InAppPosition
    ) {
        // Which campaign to show at this position is decided entirely by the controller.
        InAppModuleManager.getInAppController(instance).showInAppAt(context, position)
    }
}
