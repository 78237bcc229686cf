package inapp.meta

/** The screen in front and the in-app contexts set by the app. */
data class InAppContext(val activityName: String, val contexts: Set<String>)
