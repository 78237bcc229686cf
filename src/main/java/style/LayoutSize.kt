package style

import model.InAppMargin

/** height and width in percent of the screen size. */
data class LayoutSize(val height: Double, val width: Double, val margin: InAppMargin)
