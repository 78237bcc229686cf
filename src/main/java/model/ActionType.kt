package model

/** What an action does: lead somewhere, or close the in-app that raised it. */
enum class ActionType { NAVIGATE, DISMISS }
