package model

/**
 * Where a navigation action leads: an activity of the app by class name, or a URI to view.
 */
enum class NavigationType { SCREEN, DEEP_LINK }
