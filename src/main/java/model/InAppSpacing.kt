package model

/** Spacing in pixels. */
data class InAppSpacing(val left: Int, val right: Int, val top: Int, val bottom: Int)
