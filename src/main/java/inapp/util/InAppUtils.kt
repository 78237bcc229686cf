/*
 * Provides shared helpers for the in-app module: deciding whether a campaign may be shown (module
 * switch, controller readiness, context tags, validator result, orientation, timestamp), passing
 * self-handled campaign data to listener callbacks, reading screen and system bar sizes, loading
 * bitmaps and GIFs into image views through Glide, and keeping nudge bookkeeping in step. The
 * functions hold no state of their own beyond two constant lookup tables; they fetch the
 * per-instance cache, repository, controller and delivery logger from InAppModuleManager for the
 * given SdkInstance on each call. Listener callbacks and image loading are handed to the main
 * thread, while eligibility checks read state on the caller's thread. Removing a nudge clears both
 * the position records in InAppHelper and the campaign ids in the cache, so the two records agree.
 */
package inapp.util

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Build
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.moengage.inapp.internal.InAppHelper
import core.analytics.EventProperties
import core.debug.DebugUtils
import core.exceptions.MissingDependencyException
import core.global.GlobalResources
import core.logger.Logger
import core.model.SdkInstance
import core.model.Size
import core.utils.ClassAvailabilityChecker
import inapp.configmeta.ConfigMetaPayload
import inapp.configmeta.InAppConfigMeta
import inapp.configmeta.TestInAppConfigMeta
import inapp.data.CampaignContext
import inapp.data.CampaignData
import inapp.data.CampaignPath
import inapp.data.CampaignsAvailable
import inapp.data.SelfHandledData
import inapp.glide.GlideTransformation
import inapp.listener.SelfHandledInAppsListener
import inapp.listener.SelfHandledListener
import inapp.meta.CampaignMeta
import inapp.meta.InAppContext
import inapp.model.BorderRadius
import inapp.model.CampaignPayload
import inapp.model.DeviceDimensions
import inapp.model.InAppPosition
import inapp.model.NativeCampaignPayload
import inapp.model.SelfHandledCampaignPayload
import inapp.model.campaign.Campaign
import inapp.model.enums.CampaignType
import inapp.model.enums.Orientation
import inapp.model.enums.ValidationResult
import inapp.repository.CampaignMapper
import inapp.repository.CampaignRepository
import inapp.repository.InAppCache
import java.io.File
import java.util.Collections
import java.util.Locale
import org.json.JSONArray
import utils.JsonUtils
import utils.TimeUtils

/**
 * Maps Android Configuration orientation ints to the module's Orientation enum; only portrait and
 * landscape are present, so any other value looks up as null and can never match in
 * isSupportedOrientation.
 */
internal val orientationMap = mapOf(
    Configuration.ORIENTATION_PORTRAIT to Orientation.PORTRAIT,
    Configuration.ORIENTATION_LANDSCAPE to Orientation.LANDSCAPE
)

/**
 * Extra Glide class names that hasGifSupport adds to the base list, so support is reported only
 * when these transformation classes are on the classpath too.
 */
internal val glideTransformClasses = arrayOf(
    "com.bumptech.glide.load.MultiTransformation",
    "com.bumptech.glide.load.resource.bitmap.RoundedCorners"
)

/**
 * A campaign with no context tags (null or empty) matches every screen; otherwise it needs at
 * least one tag in common with the current contexts. Example: current {"home","cart"} with
 * campaign {"cart"} gives true, with campaign {"checkout"} gives false. Any exception is logged
 * and treated as invalid.
 */
internal fun isCampaignValidInContext(
    sdkInstance: SdkInstance, 
    currentContexts: Set<String>, 
    campaignContext: Set<String>?
): Boolean {
    return try {
        sdkInstance.logger.log {
            "InApp_9.4.0_Utils isCampaignValidInContext() : currentContext=$currentContexts, campaignContexts=$campaignContext "
        }
        
        if (campaignContext.isNullOrEmpty()) {
            sdkInstance.logger.log { "InApp_9.4.0_Utils isCampaignValidInContext() : campaign context is empty" }
            return true
        }
        
        // Collections.disjoint is true when the sets share no element, so an empty current context
        // set always fails here once the campaign has tags.
        if (Collections.disjoint(currentContexts, campaignContext)) {
            sdkInstance.logger.log { "InApp_9.4.0_Utils isCampaignValidInContext() : invalid campaign context" }
            return false
        }
        
        sdkInstance.logger.log { "InApp_9.4.0_Utils isCampaignValidInContext() : campaign context is valid" }
        true
    } catch (e: Throwable) {
        sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, e) { "InApp_9.4.0_Utils isCampaignValidInContext() : " }
        false
    }
}

/**
 * Rejects only the literal strings "undefined" and "null"; a real null or any non-string object
 * compares unequal and returns true.
 */
internal fun isValidObject(data: Any?): Boolean = data != "undefined" && data != "null"

/**
 * Stricter than isValidObject: besides the two literal strings it also rejects null, empty and
 * whitespace-only strings.
 */
internal fun isValidString(data: String?): Boolean = !(data == "undefined" || data == "null" || data.isNullOrBlank())

/**
 * Writes the current activity, the cached context tags and the global delay state, with last show
 * time and current time formatted, to the instance logger.
 */
internal fun logCurrentInAppState(
    context: Context, 
    sdkInstance: SdkInstance
) {
    sdkInstance.logger.log { "InApp_9.4.0_Utils logCurrentInAppState() : Current Activity: ${InAppHelper.getCurrentActivityName()}" }
    sdkInstance.logger.log { "InApp_9.4.0_Utils logCurrentInAppState() : InApp-Context: ${InAppModuleManager.getCacheForInstance(sdkInstance).inAppContext}" }
    val globalDelay = InAppModuleManager.getRepositoryForInstance(context, sdkInstance).getGlobalState()
    sdkInstance.logger.log {
        "InApp_9.4.0_Utils logCurrentInAppState() : \n Global Delay: ${globalDelay.globalDelay}" +
                "\n Last campaign show at: ${TimeUtils.formatTime(globalDelay.lastShowTime)}" +
                "\n Current Time: ${TimeUtils.formatTime(globalDelay.currentTime)}"
    }
}

/**
 * Context attributes are added after the id and name; a null context or null attribute map adds
 * nothing beyond those two.
 */
internal fun addCampaignProperties(properties: EventProperties, campaignId: String, campaignName: String, campaignContext: CampaignContext?) {
    properties.addAttribute("campaign_id", campaignId)
        .addAttribute("campaign_name", campaignName)
    campaignContext?.attributes?.forEach {
        properties.addAttribute(it.key, it.value)
    }
}

internal fun isModuleEnabled(context: Context, sdkInstance: SdkInstance): Boolean {
    // Logs through the static Logger.print rather than the instance logger, so the message is not
    // tied to this instance's log settings.
    return if (!InAppModuleManager.getRepositoryForInstance(context, sdkInstance).isModuleEnabled()){
        Logger.print { "InApp_9.4.0_Utils isModuleEnabled() : InApp Module is disabled." }
        false
    }else {
        true
    }
}

internal fun canShowInApp(context: Context, sdkInstance: SdkInstance): Boolean {
    // The && short-circuits, so controller readiness is queried only when the module is enabled.
    val canShowInApp = isModuleEnabled(context, sdkInstance) && 
        InAppModuleManager.getInAppController(sdkInstance).isInAppReady()
    sdkInstance.logger.log { "InApp_9.4.0_Utils canShowInApp() : Can show InApp? $canShowInApp" }
    return canShowInApp
}

/**
 * Builds one CampaignData for a single self-handled campaign and gives it to the listener. With no
 * listener nothing is delivered; with a listener but a missing payload, custom payload or
 * campaign, the listener is still called, with null, so listeners must accept null.
 */
internal fun onSelfHandledAvailable(
    sdkInstance: SdkInstance,
    payload: SelfHandledCampaignPayload?,
    campaign: Campaign?,
    listener: SelfHandledListener?
) {
    sdkInstance.logger.log { "InApp_9.4.0_Utils onSelfHandledAvailable() : Payload: $payload" }

    if (listener == null) {
        sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR) {
            "InApp_9.4.0_Utils onSelfHandledAvailable() : Listener is null, cannot pass callback"
        }
        return
    }

    // Both parts are needed: the payload supplies id, name, context, custom content and dismiss
    // interval, while the campaign supplies the display rules.
    val campaignData = if (payload?.customPayload != null && campaign != null) {
        CampaignData(
            CampaignPath(
                payload.campaignId,
                payload.campaignName,
                payload.campaignContext
            ),
            JsonUtils.getAccountMeta(sdkInstance),
            SelfHandledData(
                payload.customPayload,
                payload.dismissInterval,
                campaign.campaignMeta.displayControl.displayRules
            )
        )
    } else {
        sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR) { "InApp_9.4.0_Utils onSelfHandledAvailable() : Payload is null" }
        null
    }

    sdkInstance.logger.log { "InApp_9.4.0_Utils onSelfHandledAvailable() : Notifying listener, data: $campaignData" }
    // The listener is invoked inside JsonUtils.runOnMainThread rather than directly on the calling
    // thread.
    JsonUtils.runOnMainThread {
        listener.onCampaignAvailable(campaignData)
    }
}

/**
 * Returns the current activity name, or an empty string when there is none, paired with the cached
 * context tags at the moment of the call.
 */
fun createActivityContext(sdkInstance: SdkInstance): InAppContext {
    val activityName = InAppHelper.getCurrentActivityName() ?: ""
    val currentContexts = InAppModuleManager.getCacheForInstance(sdkInstance).inAppContext
    return InAppContext(activityName, currentContexts)
}

internal fun isCampaignEligibleForDisplay(
    context: Context,
    sdkInstance: SdkInstance,
    campaign: Campaign,
    payload: CampaignPayload
): Boolean {
    // A new validator is built on every call; all inputs below are read fresh, so the result
    // reflects device and cache state at this moment.
    val campaignValidator = CampaignValidator(sdkInstance)
    val currentContexts = InAppModuleManager.getCacheForInstance(sdkInstance).inAppContext
    val currentActivity = InAppHelper.getCurrentActivityName().orEmpty()
    val globalDelay = InAppModuleManager.getRepositoryForInstance(context, sdkInstance).getGlobalState()
    val deviceOrientation = getDeviceOrientation(context)
    val deviceType = JsonUtils.getDeviceType(context)

    val validationResult = campaignValidator.evaluateCampaign(
        campaign,
        currentContexts,
        currentActivity,
        globalDelay,
        deviceOrientation,
        deviceType,
        context
    )

    // Any result other than SUCCESS is recorded against the payload by the delivery logger before
    // returning false, so each rejected evaluation is logged.
    if (validationResult != ValidationResult.SUCCESS) {
        sdkInstance.logger.log(Logger.LOG_LEVEL_INFO) {
            "InApp_9.4.0_Utils isCampaignEligibleForDisplay() : Cannot show in-app, conditions don't satisfy."
        }
        InAppModuleManager.getDeliveryLoggerForInstance(sdkInstance).logEvaluationFailure(payload, validationResult)
        return false
    }
    return true
}

/**
 * For each payload that is a SelfHandledCampaignPayload, finds the Campaign with the same id and
 * builds CampaignData from both; other payload types are skipped. If the listener is non-null it
 * is always called, with an empty list when selfHandledAvailableCampaigns is null or nothing
 * matched.
 */
internal fun onSelfHandledCampaignsAvailable(
    sdkInstance: SdkInstance,
    campaigns: List<CampaignPayload>,
    selfHandledAvailableCampaigns: List<Campaign>?,
    listener: SelfHandledInAppsListener?
) {
    sdkInstance.logger.log { "InApp_9.4.0_Utils onSelfHandledCampaignsAvailable() : Payload: $campaigns" }

    if (listener == null) {
        sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR) {
            "InApp_9.4.0_Utils onSelfHandledCampaignsAvailable() : Listener is null, cannot pass callback"
        }
        return
    }

    val campaignData = mutableListOf<CampaignData>()

    if (selfHandledAvailableCampaigns != null) {
        val accountMeta = JsonUtils.getAccountMeta(sdkInstance)
        for (campaignPayload in campaigns) {
            try {
                if (campaignPayload is SelfHandledCampaignPayload) {
                    // first throws NoSuchElementException when no campaign has this id; the catch
                    // below logs it and drops only that payload, so the remaining ones are still
                    // delivered.
                    val campaign = selfHandledAvailableCampaigns.first {
                        it.campaignMeta.campaignId == campaignPayload.campaignId
                    }
                    campaignData.add(
                        CampaignData(
                            CampaignPath(
                                campaignPayload.campaignId,
                                campaignPayload.campaignName,
                                campaignPayload.campaignContext
                            ),
                            accountMeta,
                            SelfHandledData(
                                campaignPayload.customPayload,
                                campaignPayload.dismissInterval,
                                campaign.campaignMeta.displayControl.displayRules
                            )
                        )
                    )
                }
            } catch (e: Throwable) {
                sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, e) {
                    "InApp_9.4.0_Utils onSelfHandledCampaignsAvailable(): "
                }
            }
        }
    }

    JsonUtils.runOnMainThread {
        // Account meta is read again here for the wrapper, separate from the copy used in the
        // loop.
        listener.onCampaignsAvailable(CampaignsAvailable(JsonUtils.getAccountMeta(sdkInstance), campaignData))
    }
}

/**
 * Bundles full display size with status and navigation bar heights; each bar height is 0 when its
 * system dimension resource is missing.
 */
fun getDeviceDimensions(context: Context): DeviceDimensions {
    return DeviceDimensions(
        getScreenSize(context),
        getStatusBarHeight(context),
        getNavigationBarHeight(context)
    )
}

internal fun getScreenSize(context: Context): Size {
    // Display metrics are in pixels and swap width and height with the current orientation.
    val displayMetrics = context.resources.displayMetrics
    return Size(displayMetrics.widthPixels, displayMetrics.heightPixels)
}

internal fun getStatusBarHeight(context: Context): Int {
    // getIdentifier returns 0 when the framework has no such resource, hence the check before
    // reading the size.
    val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (resourceId > 0) {
        context.resources.getDimensionPixelSize(resourceId)
    } else {
        0
    }
}

internal fun getNavigationBarHeight(context: Context): Int {
    val resourceId = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
    return if (resourceId > 0) {
        context.resources.getDimensionPixelSize(resourceId)
    } else {
        0
    }
}

/**
 * Returns the raw Configuration.ORIENTATION_* int; callers compare it through orientationMap.
 */
internal fun getDeviceOrientation(context: Context) = context.resources.configuration.orientation

/**
 * Loads a Bitmap as a bitmap, or any other source as a GIF when isGif is set; any other
 * combination throws inside the posted block, is logged, and nothing is loaded. The border radius
 * transformation is applied in both cases. All work runs in a block posted to the main thread
 * handler, so errors never reach the caller and the image appears after this function returns.
 */
internal fun loadImage(
    context: Context,
    sdkInstance: SdkInstance,
    imageView: ImageView,
    src: Any,
    borderRadius: BorderRadius?,
    borderRadiusValue: Float,
    isGif: Boolean,
) {
    sdkInstance.logger.log { "InApp_9.4.0_Utils loadImage () : will load bitmap. borderRadius: $borderRadius" }
    GlobalResources.mainThreadHandler.post {
        try {
            val glide = Glide.with(context)
            (when (src) {
                is Bitmap -> {
                    sdkInstance.logger.log { "InApp_9.4.0_Utils loadImage () : src is Bitmap" }
                    glide.asBitmap()
                }
                else -> {
                    if (isGif) {
                        sdkInstance.logger.log { "InApp_9.4.0_Utils loadImage () : src is Gif" }
                        glide.asGif()
                    } else {
                        throw Exception("loadImage(): src type is not supported")
                    }
                }
            }).transform(
                GlideTransformation(borderRadius, borderRadiusValue)).load(src).into(imageView)
            sdkInstance.logger.log { "InApp_9.4.0_Utils loadImage () : completed" }
        } catch (e: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, e) { "InApp_9.4.0_Utils loadImage () : " }
        }
    }
}

/**
 * Returns true only when every base Glide class plus glideTransformClasses is available; any
 * throwable during the check is logged and gives false.
 */
internal fun hasGifSupport(): Boolean {
    try {
        val classesNeeded = JsonUtils.getGlideClassNames().toMutableList()
        classesNeeded.addAll(glideTransformClasses)
        val hasSupport = ClassAvailabilityChecker().areClassesAvailable(classesNeeded.toTypedArray())
        // requireCondition receives the exception to use when hasSupport is false; if it throws,
        // the catch below turns that into false.
        DebugUtils.requireCondition(
            MissingDependencyException("Glide Library is required for using InApp with image")
        ) { hasSupport }
        return hasSupport
    } catch (t: Throwable) {
        Logger.print(Logger.LOG_LEVEL_ERROR) {
            "InApp_9.4.0_Utils hasGifSupport() Glide library not found"
        }
    }
    return false
}

/**
 * Measures with no parent constraint, so the result is the view's desired size, which may exceed
 * the screen; isViewWiderThanScreen depends on this. Calling measure also updates the view's
 * measured width and height.
 */
internal fun measureView(view: View): Size {
    val specs = View.MeasureSpec.makeMeasureSpec(
        View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED
    )
    view.measure(specs, specs)
    return Size(view.measuredWidth, view.measuredHeight)
}

internal fun getTestInAppCampaign(
    repository: CampaignRepository, 
    campaignMeta: CampaignMeta?, 
    mapper: CampaignMapper
): Campaign? {
    Logger.print { "InApp_9.4.0_Utils getTestInAppCampaign() :" }
    // The return inside let leaves the whole function, so the final return null runs only when the
    // meta or its campaign id is null.
    campaignMeta?.campaignId?.let { campaignId ->
        return repository.getCampaignById(campaignId)?.let { campaignEntity ->
            mapper.toCampaign(campaignEntity)
        } ?: run {
            Logger.print(Logger.LOG_LEVEL_ERROR) { "InApp_9.4.0_Utils updateTestInAppCampaignIfExists() : Test Campaign not found in Meta Response" }
            return null
        }
    }
    return null
}

internal fun getTestInAppMeta(repository: CampaignRepository): CampaignMeta? {
    Logger.print { "InApp_9.4.0_Utils getTestInAppMeta() :" }
    // Reads the stored test campaign meta straight from the repository with no further checks.
    return repository.getTestInAppMeta()
}

internal fun makeViewAccessible(view: View) {
    // isScreenReaderFocusable exists only from API 28 (P), so older versions get only the
    // importantForAccessibility flag.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        view.isScreenReaderFocusable = true
    }
    view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
}

internal fun isCampaignInCache(inAppCache: InAppCache, campaignId: String): Boolean {
    // Looks only at campaigns still being processed, not those already visible.
    return inAppCache.processingNudgeCampaigns.contains(campaignId)
}

/**
 * Compares natural content width to screen width in pixels; e.g. screen 1080 and content 1200
 * gives true, content 1000 gives false.
 */
internal fun isViewWiderThanScreen(context: Context, view: View): Boolean {
    val screenSize = getScreenSize(context)
    val contentSize = measureView(view)
    return screenSize.width < contentSize.width
}

/**
 * Groups campaigns by group id, keeping input order within each group; campaigns with a null group
 * id are left out. Example: A(g1), B(null), C(g1) gives {g1: [A, C]}.
 */
internal fun groupNonIntrusiveNudges(nonIntrusiveNudgeCampaigns: List<Campaign>): Map<String, List<Campaign>> {
    val grouped = mutableMapOf<String, MutableList<Campaign>>()
    for (campaign in nonIntrusiveNudgeCampaigns) {
        campaign.campaignMeta.groupId?.let {
            if (grouped.containsKey(it)) {
                grouped[it]?.add(campaign)
            } else {
                grouped[it] = mutableListOf(campaign)
            }
        }
    }
    return grouped
}

internal fun handleInAppConfigMeta(
    sdkInstance: SdkInstance, 
    inAppConfigMeta: InAppConfigMeta, 
    activityName: String
) {
    // Only these two config meta types carry a position; any other type returns early and leaves
    // the cache untouched.
    val position = when(inAppConfigMeta) {
        is TestInAppConfigMeta -> inAppConfigMeta.position
        is ConfigMetaPayload -> inAppConfigMeta.position
        else -> return
    }

    sdkInstance.logger.log {
        "InApp_9.4.0_Utils removeProcessingAndVisibleNudgeFromCache() : $inAppConfigMeta"
    }
    removeProcessingAndVisibleNudgeFromCache(sdkInstance, position, inAppConfigMeta.campaignId, activityName)
}

/**
 * Clears the visible and processing position records for the given screen in InAppHelper, then
 * removes the campaign id from the cache's processing and visible sets. An exception is logged and
 * swallowed, so steps after the failing one are skipped.
 */
internal fun removeProcessingAndVisibleNudgeFromCache(
    sdkInstance: SdkInstance,
    position: InAppPosition,
    campaignId: String?,
    screenName: String?
) {
    try {
        sdkInstance.logger.log {
            "InApp_9.4.0_Utils removeProcessingAndVisibleNudgeFromCache() : position: $position campaignId: $campaignId"
        }
        InAppHelper.removeVisibleNudgePosition(position, screenName)
        InAppHelper.removeProcessingNudgePosition(position, screenName)
        InAppModuleManager.getCacheForInstance(sdkInstance).apply {
            removeProcessingNudge(campaignId)
            removeVisibleNudge(campaignId,screenName)
        }
    } catch (e: Throwable) {
        sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR) {
            "InApp_9.4.0_Utils removeProcessingAndVisibleNudgeFromCache() : "
        }
    }
}

/**
 * Clears only processing state, using whichever activity is current when called rather than a
 * passed screen name, so the position is removed for that activity.
 */
internal fun removeProcessingNudgeFromCache(
    sdkInstance: SdkInstance,
    position: InAppPosition,
    campaignId: String
) {
    try {
        sdkInstance.logger.log {
            "InApp_9.4.0_Utils removeProcessingNudgeFromCache() : position: $position campaignId: $campaignId"
        }
        InAppHelper.removeProcessingNudgePosition(position, InAppHelper.getNotNullCurrentActivityName())
        InAppModuleManager.getCacheForInstance(sdkInstance).apply {
            removeProcessingNudge(campaignId)
        }
    } catch (e: Throwable) {
        sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR) {
            "InApp_9.4.0_Utils removeProcessingNudgeFromCache() : "
        }
    }
}

/**
 * Forwards to loadImage with isGif set; loadImage posts again to the main thread handler, so the
 * actual load runs in a later message.
 */
internal fun loadGifOnMainThread(
    sdkInstance: SdkInstance,
    context: Context,
    imageView: ImageView,
    gifFile: File,
    borderRadius: BorderRadius?,
    borderRadiusValue: Float
) {
    JsonUtils.runOnMainThread {
        sdkInstance.logger.log { "InApp_9.4.0_Utils loadGifOnMainThread() : loading GIF" }
        loadImage(context, sdkInstance, imageView, gifFile, borderRadius, borderRadiusValue, true)
    }
}

/**
 * The announcement is made at once on the calling thread; the focus request and event follow in a
 * main-thread block.
 */
internal fun requestAccessibilityFocus(inAppView: View, payload: CampaignPayload) {
    inAppView.announceForAccessibility("Popup has appeared")
    JsonUtils.runOnMainThread {
        Logger.print {
            "InApp_9.4.0_Utils requestAccessibilityFocus() : Requesting accessibility focus for " +
                    "InApp: ${payload.campaignId}"
        }
        makeViewAccessible(inAppView)
        // Send accessibility event
        Logger.print {
            "${inAppView.tag} requestAccessibilityFocus() : Sending accessibility event"
        }
        // The view is made screen-reader focusable first, so this focus action can target it; the
        // selection event is sent afterwards.
        inAppView.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
        inAppView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
    }
}

/**
 * Native campaigns give 20000 plus the primary container id, e.g. id 7 gives 20007; every other
 * campaign type gives 20001. If the cast or any access throws, the payload is logged and -1 is
 * returned.
 */
fun getContainerIdFromCampaignPayload(campaignPayload: CampaignPayload): Int {
    return try {
        // Native campaigns derive the id from their primary container
        if (campaignPayload.inAppType == CampaignType.NATIVE) {
            20000 + (campaignPayload as NativeCampaignPayload).primaryContainer.id
        } else {
            20001
        }
    } catch (e: Throwable) {
        Logger.print { "getContainerIdFromCampaignPayload() : $campaignPayload" }
        -1
    }
}

/**
 * Logs a failure while building an in-app's view against its campaign.
 */
internal fun logException(throwable: Throwable, payload: CampaignPayload, sdkInstance: SdkInstance) {
    sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, throwable) { "InApp_9.4.0_Utils logException() : campaign ${payload.campaignId}" }
}

internal fun isSameCampaignPath(campaignPath1: CampaignPath, campaignPath2: CampaignPath): Boolean {
    // Equality is whatever CampaignPath.equals defines.
    return campaignPath1 == campaignPath2
}

internal fun isCampaignInActivity(
    inAppCache: InAppCache, 
    currentActivity: String, 
    campaignId: String
): Boolean {
    // Visible nudge ids are kept per activity name; an activity with no entry gives false.
    return inAppCache.visibleNudgeCampaigns[currentActivity]?.contains(campaignId) ?: false
}

internal fun isSupportedOrientation(
    orientation: Int,
    supportedOrientations: Set<Orientation>
): Boolean {
    // An orientation int absent from orientationMap looks up as null, which the set of Orientation
    // never contains, so the result is false.
    return supportedOrientations.contains(orientationMap[orientation])
}

internal fun parseOrientations(jsonArray: JSONArray): Set<Orientation> {
    val supportedOrientations = mutableSetOf<Orientation>()
    for (i in 0 until jsonArray.length()) {
        val orientationString = jsonArray.getString(i)
        // Locale.ROOT keeps the uppercase independent of device language; valueOf throws
        // IllegalArgumentException for an unknown name, which leaves this function, and duplicates
        // collapse in the set.
        supportedOrientations.add(Orientation.valueOf(orientationString.uppercase(Locale.ROOT)))
    }
    return supportedOrientations
}

internal fun hasValidTimestamp(campaign: Campaign): Boolean {
    val lastUpdatedTime =campaign.campaignMeta.displayControl.lastUpdatedTime
    // -1 marks a missing last updated time; any other value, including 0, counts as valid.
    return if (lastUpdatedTime != -1L) {
        true
    } else {
        false
    }
}
