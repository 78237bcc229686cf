package inapp.model

/** Corner radii in pixels. */
data class BorderRadius(val topLeft: Float, val topRight: Float, val bottomRight: Float, val bottomLeft: Float)
