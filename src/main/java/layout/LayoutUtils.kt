package layout

import core.model.Size
import model.InAppMargin
import model.InAppSpacing

/** Percent-of-screen values to pixels. */
object LayoutUtils {

    fun calculateDimension(percent: Double, total: Int): Int = (percent * total / 100).toInt()

    /** Left and right margins are percent of the width, top and bottom of the height. */
    fun calculateSpacing(size: Size, margin: InAppMargin): InAppSpacing = InAppSpacing(
        left = calculateDimension(margin.left, size.width),
        right = calculateDimension(margin.right, size.width),
        top = calculateDimension(margin.top, size.height),
        bottom = calculateDimension(margin.bottom, size.height)
    )
}
