/*
 * Builds an HTML nudge: a container sized from the payload's layout size relative to the device
 * dimensions, holding a web view and placed inside a FrameLayout parent by gravity and margins.
 * buildInAppLayout sizes the container, asks the base class to add the web view, then sets margins
 * and gravity on the same params object. transformMarginForPosition turns the payload margin into
 * spacing and adds status or navigation bar height depending on position and orientation.
 */
package inapp.engine

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import assets.AssetDownloader
import com.moengage.inapp.internal.InAppHelper
import core.logger.Logger
import core.model.SdkInstance
import core.model.Size
import exceptions.InAppViewException
import exceptions.UnsupportedPositionException
import inapp.model.InAppPosition
import layout.LayoutUtils
import model.InAppMargin
import model.InAppSpacing
import model.NudgePayload
import model.ViewCreationMeta
import style.LayoutSize
import utils.JsonUtils

/**
 * @suppress
 */
internal class HtmlNudgeViewEngine(
    context: Context,
    sdkInstance: SdkInstance,
    private val nudgePayload: NudgePayload,
    viewCreationMeta: ViewCreationMeta
) : HtmlViewEngine(context, sdkInstance, nudgePayload, viewCreationMeta) {
    private val nudgeLogTag = "InApp_9.4.0_HtmlNudgeViewEngine"

    @Throws(InAppViewException::class, UnsupportedPositionException::class)
    override fun buildInAppLayout(): View {
        sdkInstance.logger.log { "$nudgeLogTag createPrimaryContainer(): $viewCreationMeta" }
        val containerLayout = RelativeLayout(InAppHelper.getNotNullCurrentActivity()).apply {
            this.id = nudgePayload.containerId
        }

        // Size comes from the payload's layout size and the device dimensions, not from the
        // container's parent.
        val containerSize = calculateContainerSize(nudgePayload.layoutSize, viewCreationMeta)

        sdkInstance.logger.log { "$nudgeLogTag createPrimaryContainer(): Height: ${containerSize.height} - Width: ${containerSize.width}" }

        val params = FrameLayout.LayoutParams(containerSize.width, containerSize.height)
        containerLayout.layoutParams = params
        showWebViewOnUiThread(
            containerLayout = containerLayout,
            assetsPath = AssetDownloader(
                context = context,
                sdkInstance = sdkInstance
            ).getAssetsPath(payload.campaignId)
        )
        // Margins and gravity are set after the params were assigned to the container, but on the
        // same object, so they take effect without reassigning.
        applyMarginToParams(sdkInstance, params)
        params.gravity = GravityUtils.getGravity(sdkInstance, nudgePayload.position)
        containerLayout.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        return containerLayout
    }

    /**
     * Height is derived from the layout height against the device height, and width from the
     * layout width against the device width; Size takes width first.
     */
    private fun calculateContainerSize(
        layoutSize: LayoutSize,
        meta: ViewCreationMeta
    ): Size {
        val calculatedHeight =
            LayoutUtils.calculateDimension(layoutSize.height, meta.deviceDimensions.height)
        val calculatedWidth =
            LayoutUtils.calculateDimension(layoutSize.width, meta.deviceDimensions.width)
        return Size(calculatedWidth, calculatedHeight)
    }

    private fun applyMarginToParams(
        sdkInstance: SdkInstance,
        params: FrameLayout.LayoutParams
    ) {
        // Any throwable is caught and logged, including UnsupportedPositionException for a
        // position other than the four handled. In that case the params keep their zero margins
        // and buildInAppLayout continues.
        try {
            sdkInstance.logger.log { "$nudgeLogTag setContainerMargin(): ViewCreationMeta : $viewCreationMeta" }
            val transformedMargin = transformMarginForPosition(nudgePayload.layoutSize.margin, nudgePayload.position)
            sdkInstance.logger.log { "$nudgeLogTag setContainerMargin(): Transformed Margin Spacing : $transformedMargin" }
            params.apply {
                setMargins(
                    transformedMargin.left,
                    transformedMargin.top,
                    transformedMargin.right,
                    transformedMargin.bottom
                )
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, e, message = {
                return@log "$nudgeLogTag setContainerMargin(): "
            })
        }
    }

    /**
     * Throws UnsupportedPositionException for any position besides BOTTOM, BOTTOM_LEFT,
     * BOTTOM_RIGHT and TOP. The spacing computed from the payload margin is the base on every
     * side; only bar heights are added to it.
     */
    @Suppress("MagicNumber")
    @Throws(UnsupportedPositionException::class)
    fun transformMarginForPosition(margin: InAppMargin, position: InAppPosition): InAppSpacing {
        val spacing = LayoutUtils.calculateSpacing(viewCreationMeta.deviceDimensions, margin)
        sdkInstance.logger.log { "$nudgeLogTag transformMarginForInAppPosition() : Position: $position, Margin: $margin" }
        sdkInstance.logger.log { "$nudgeLogTag transformMarginForInAppPosition() : widgetBuilderMeta.viewCreationMeta: $viewCreationMeta" }

        // In landscape navigationBarHeight goes to a side margin, in portrait to the bottom. E.g.
        // BOTTOM with spacing bottom 16, right 8 and navigationBarHeight 56: portrait gives bottom 72,
        // right 8; landscape gives bottom 16, right 64.
        val systemWindowTopHeight =
            if (JsonUtils.isLandscape(context)) viewCreationMeta.navigationBarHeight else 0
        val systemWindowBottomHeight =
            if (JsonUtils.isLandscape(context)) 0 else viewCreationMeta.navigationBarHeight

        // The three bottom positions share one formula, so their left margin never gets a bar
        // height. E.g. TOP in landscape with spacing left 5, top 10, statusBarHeight 24 and
        // navigationBarHeight 56 gives left 61, top 34; in portrait it gives left 5, top 34.
        return when (position) {
            InAppPosition.BOTTOM -> InAppSpacing(
                left = spacing.left,
                right = spacing.right + systemWindowTopHeight,
                top = spacing.top,
                bottom = spacing.bottom + systemWindowBottomHeight
            )
            InAppPosition.BOTTOM_LEFT -> InAppSpacing(
                left = spacing.left,
                right = spacing.right + systemWindowTopHeight,
                top = spacing.top,
                bottom = spacing.bottom + systemWindowBottomHeight
            )
            InAppPosition.BOTTOM_RIGHT -> InAppSpacing(
                left = spacing.left,
                right = spacing.right + systemWindowTopHeight,
                top = spacing.top,
                bottom = spacing.bottom + systemWindowBottomHeight
            )
            // TOP adds statusBarHeight to the top margin in both orientations, and in landscape
            // navigationBarHeight to the left.
            InAppPosition.TOP -> InAppSpacing(
                left = spacing.left + systemWindowTopHeight,
                right = spacing.right,
                top = spacing.top + viewCreationMeta.statusBarHeight,
                bottom = spacing.bottom
            )
            else -> throw UnsupportedPositionException("Unsupported InApp position: $position")
        }
    }
}
