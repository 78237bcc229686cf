/*
 * Shared base for in-app view builders, holding the context, campaign payload and view creation
 * meta they are built from. It gives subclasses two helpers. One works only in landscape: it keeps
 * a container's margins in step with the side the navigation bar is on, by listening for window
 * insets on the current activity's decor view. The other records a campaign failure with the
 * delivery logger of an SDK instance.
 */
package inapp.engine

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.moengage.inapp.internal.InAppHelper
import core.logger.Logger
import core.model.SdkInstance
import inapp.model.CampaignPayload
import inapp.util.InAppModuleManager
import model.InAppSpacing
import model.ViewCreationMeta
import utils.JsonUtils

/**
 * @suppress
 */
internal abstract class BaseViewEngine(
    val context: Context,
    val campaignPayload: CampaignPayload,
    val viewCreationMeta: ViewCreationMeta
) {
    private val baseLogTag = "InApp_9.4.0_BaseViewEngine"

    /**
     * Expects a container whose layout params are margin params; otherwise the listener still
     * runs, but the `as?` cast yields null and no margin is set. Nothing here sets margins right
     * away. They change only when the decor view next dispatches insets, and again on each later
     * dispatch until the container detaches. Any throwable is caught and logged, so callers go on
     * with the margins they set themselves.
     */
    fun setContainerMargin(sdkInstance: SdkInstance, containerLayout: RelativeLayout) {
        try {
            sdkInstance.logger.log { "$baseLogTag setContainerMargin(): ViewCreationMeta : $viewCreationMeta" }
            if (!JsonUtils.isLandscape(context)) {
                sdkInstance.logger.log { "$baseLogTag setContainerMargin(): Setting Margin not required in Portrait Mode" }
                return
            }
            // Insets are read from the activity's decor view, so without a current activity the
            // container keeps its existing margins.
            val activity = InAppHelper.getCurrentActivity()
            if (activity == null) {
                sdkInstance.logger.log { "$baseLogTag setContainerMargin() : Activity is null, returning" }
                return
            }
            ViewCompat.setOnApplyWindowInsetsListener(activity.window.decorView) { view, insets ->
                val edgeToEdgeSpacing =
                    insets.getInsets(WindowInsetsCompat.Type.navigationBars())
                // A navigation bar on the right gives a right margin of navigationBarHeight, one on
                // the left gives a left margin, and top is always statusBarHeight. E.g. right
                // inset 48, navigationBarHeight 56, statusBarHeight 24 gives (left 0, top 24, right
                // 56, bottom 0).
                when {
                    // Only whether a side's inset is non-zero matters; its size is not used, and
                    // navigationBarHeight from the meta supplies the margin. When both sides are
                    // non-zero, the right-hand branch wins because it is checked first.
                    edgeToEdgeSpacing.right > 0 -> {
                        InAppSpacing(
                            left = 0,
                            right = viewCreationMeta.navigationBarHeight,
                            top = viewCreationMeta.statusBarHeight,
                            bottom = 0
                        )
                    }
                    edgeToEdgeSpacing.left > 0 -> {
                        InAppSpacing(
                            left = viewCreationMeta.navigationBarHeight,
                            right = 0,
                            top = viewCreationMeta.statusBarHeight,
                            bottom = 0
                        )
                    }
                    else -> {
                        InAppSpacing(
                            left = 0,
                            right = 0,
                            top = viewCreationMeta.statusBarHeight,
                            bottom = 0
                        )
                    }
                }.also { margin ->
                    (containerLayout.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                        params.setMargins(
                            margin.left,
                            margin.top,
                            margin.right,
                            margin.bottom
                        )
                    }

                    sdkInstance.logger.log { "$baseLogTag setContainerMargin(): Updated InApp Container Margin dimensions : $margin" }
                }
                // Passing the insets on lets the decor view still apply its own default inset
                // handling after the margins are updated.
                return@setOnApplyWindowInsetsListener ViewCompat.onApplyWindowInsets(view, insets)
            }
            // The listener leaves the decor view with the container, so a dismissed in-app's
            // container and instance are not held on to.
            containerLayout.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) {}

                override fun onViewDetachedFromWindow(view: View) =
                    ViewCompat.setOnApplyWindowInsetsListener(activity.window.decorView, null)
            })
        } catch (e: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, e, message = {
                return@log "$baseLogTag setContainerMargin(): "
            })
        }
    }

    /**
     * Failures are recorded per SDK instance, with a reason code chosen by the caller.
     */
    fun reportFailure(payload: CampaignPayload, reason: String, sdkInstance: SdkInstance) {
        InAppModuleManager.getDeliveryLoggerForInstance(sdkInstance)
            .logFailure(payload, reason)
    }
}
