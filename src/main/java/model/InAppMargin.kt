package model

/** Margins in percent of the screen size. */
data class InAppMargin(val left: Double, val right: Double, val top: Double, val bottom: Double)
